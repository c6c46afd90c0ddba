/*
 * Holds the input of a comparison card: a title, a type, the change and change rate as strings, a
 * sort value, a Formatter for the rate and a list of labelled values. Each DataItem has its own
 * Formatter, so the values and the rate can be shown with different precision, prefix or suffix.
 * All formatters reuse CosmicBi.BiFormat through the empty nested subclass.
 */
package kd.ai.chatbi.sdk.dto.chart.in;

import kd.ai.chatbi.sdk.dto.chart.out.CosmicBi;

import java.io.Serializable;
import java.util.List;

/**
 * Card comparing a metric between a base and an observed period.
 */
public class CompareCardData extends BaseData {

    private String title;
    private String type;
    /**
     * Change and rate arrive as text; this class does no arithmetic and does not compute them from
     * the values in data.
     */
    private String change;
    private String changeRate;
    private String sort;
    /**
     * Applies to changeRate only; each DataItem carries its own formatter.
     */
    private Formatter changeRateFormatter;
    /**
     * The base and observed values appear as items here; the class does not fix their count or
     * order.
     */
    private List<DataItem> data;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getChange() {
        return change;
    }

    public void setChange(String change) {
        this.change = change;
    }

    public String getChangeRate() {
        return changeRate;
    }

    public void setChangeRate(String changeRate) {
        this.changeRate = changeRate;
    }

    public String getSort() {
        return sort;
    }

    public void setSort(String sort) {
        this.sort = sort;
    }

    public Formatter getChangeRateFormatter() {
        return changeRateFormatter;
    }

    public void setChangeRateFormatter(Formatter changeRateFormatter) {
        this.changeRateFormatter = changeRateFormatter;
    }

    public List<DataItem> getData() {
        return data;
    }

    public void setData(List<DataItem> data) {
        this.data = data;
    }

    /**
     * One value of the card with its label.
     */
    public static class DataItem implements Serializable {

        /**
         * desc is the label paired with value.
         */
        private String desc;
        private String value;
        private Formatter formatter;

        public String getDesc() {
            return desc;
        }

        public void setDesc(String desc) {
            this.desc = desc;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public Formatter getFormatter() {
            return formatter;
        }

        public void setFormatter(Formatter formatter) {
            this.formatter = formatter;
        }
    }

    /** Number display of a value, as the BI charts have it. */
    public static class Formatter extends CosmicBi.BiFormat {
    }
}
