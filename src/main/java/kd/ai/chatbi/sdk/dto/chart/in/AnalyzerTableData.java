/*
 * Holds the input for a dimension fluctuation table: title, type, liftingType, column definitions
 * and rows of string cells. Each column carries a title, alias, sort and a Formatter, which reuses
 * the number display fields of CosmicBi.BiFormat. As a BaseData it also carries sql, returnCosmic
 * and extra.
 */
package kd.ai.chatbi.sdk.dto.chart.in;

import kd.ai.chatbi.sdk.dto.chart.out.CosmicBi;

import java.io.Serializable;
import java.util.List;

/**
 * Table of dimension fluctuation analysis.
 */
public class AnalyzerTableData extends BaseData {

    private String title;
    private String type;
    private String liftingType;
    private List<analyzerTableColumns> columns;
    /**
     * Each inner list is one row of cells as text; nothing here checks that a row has as many
     * cells as there are columns.
     */
    private List<List<String>> data;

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

    public String getLiftingType() {
        return liftingType;
    }

    public void setLiftingType(String liftingType) {
        this.liftingType = liftingType;
    }

    public List<analyzerTableColumns> getColumns() {
        return columns;
    }

    public void setColumns(List<analyzerTableColumns> columns) {
        this.columns = columns;
    }

    public List<List<String>> getData() {
        return data;
    }

    public void setData(List<List<String>> data) {
        this.data = data;
    }

    /**
     * One column of the table.
     */
    public static class analyzerTableColumns implements Serializable {

        private String title;
        private String alias;
        private String sort;
        /**
         * Uses the outer Formatter, a subclass with nothing of its own beyond CosmicBi.BiFormat,
         * so precision, separator, prefix, suffix, pow and precisionType can be set per column.
         */
        private Formatter formatter;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getAlias() {
            return alias;
        }

        public void setAlias(String alias) {
            this.alias = alias;
        }

        public String getSort() {
            return sort;
        }

        public void setSort(String sort) {
            this.sort = sort;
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
