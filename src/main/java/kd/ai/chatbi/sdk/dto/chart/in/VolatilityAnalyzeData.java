/*
 * Holds the contribution analysis of a change, one TabsData per dimension. Each tab has a name, a
 * type, column formats and a three-level list: data.get(0) holds the rows of positive
 * contributions and data.get(1) those of negative ones, each row a list of string cells.
 */
package kd.ai.chatbi.sdk.dto.chart.in;

import kd.ai.chatbi.sdk.dto.chart.out.CosmicBi;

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
        /**
         * Example: data.get(1).get(0).get(2) is the third cell of the first negative row; the list
         * sizes are not checked here.
         */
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

        /**
         * Only the formatter is kept per column; column titles are not part of this type.
         */
        private Formatter formatter;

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
