package kd.ai.chatbi.sdk.dto.chart.in;

import java.io.Serializable;
import java.util.List;

/**
 * Contribution of dimension members to a change, one tab per dimension.
 */
public class VolatilityAnalyzeData extends BaseData {

    private List<TabsData> tabs;

    public List<TabsData> getTabs() {
        return tabs;
    }

    public void setTabs(List<TabsData> tabs) {
        this.tabs = tabs;
    }

    /**
     * One dimension: data[0] holds the rows of positive, data[1] of negative contributions.
     */
    public static class TabsData implements Serializable {

        private String tab;
        private String type;
        private List<ColumnData> columns;
        private List<List<List<String>>> data;

        public String getTab() {
            return tab;
        }

        public void setTab(String tab) {
            this.tab = tab;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public List<ColumnData> getColumns() {
            return columns;
        }

        public void setColumns(List<ColumnData> columns) {
            this.columns = columns;
        }

        public List<List<List<String>>> getData() {
            return data;
        }

        public void setData(List<List<List<String>>> data) {
            this.data = data;
        }
    }

    /**
     * Display of one column.
     */
    public static class ColumnData implements Serializable {

        private Formatter formatter;

        public Formatter getFormatter() {
            return formatter;
        }

        public void setFormatter(Formatter formatter) {
            this.formatter = formatter;
        }
    }

    /**
     * Number display of a value: precision (decimals), precisionType ("round"), grouping separator,
     * prefix, suffix, pow (power of ten the value is divided by).
     */
    public static class Formatter implements Serializable {

        private String precision;
        private String precisionType;
        private String separator;
        private String prefix;
        private String suffix;
        private String pow;

        public String getPrecision() {
            return precision;
        }

        public void setPrecision(String precision) {
            this.precision = precision;
        }

        public String getPrecisionType() {
            return precisionType;
        }

        public void setPrecisionType(String precisionType) {
            this.precisionType = precisionType;
        }

        public String getSeparator() {
            return separator;
        }

        public void setSeparator(String separator) {
            this.separator = separator;
        }

        public String getPrefix() {
            return prefix;
        }

        public void setPrefix(String prefix) {
            this.prefix = prefix;
        }

        public String getSuffix() {
            return suffix;
        }

        public void setSuffix(String suffix) {
            this.suffix = suffix;
        }

        public String getPow() {
            return pow;
        }

        public void setPow(String pow) {
            this.pow = pow;
        }
    }
}
