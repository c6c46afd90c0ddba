/*
 * Holds the input for a table or chart: title, chart type, number format, column definitions and
 * rows, plus filter and having conditions for display, free-form operations, data links, a data
 * id, a chart tag and a date type. The j-th value of each row belongs to fields.get(j).
 */
package kd.ai.chatbi.sdk.dto.chart.in;

import java.util.List;
import java.util.Map;

/**
 * Rows of a table or of a chart over its columns: fieldValues holds per row the values in the order
 * of fields.
 */
public class TableData extends BaseData {

    private String title;
    private String chartType;
    /**
     * One format string for the whole table; FieldData also has a numberFormat per column.
     */
    private String numberFormat;
    private List<FieldData> fields;
    /**
     * Example: fields [region, sales] with rows [["East", 120], ["West", 95]] gives two rows in
     * which 120 is the sales of East; row lengths are not checked against fields here.
     */
    private List<List<Object>> fieldValues;
    private List<FilterData> filter;
    /**
     * Same FilterData shape as filter, held in a separate list.
     */
    private List<FilterData> having;
    /**
     * Each operation is a free map of keys to values with no fixed schema here.
     */
    private List<Map<String, Object>> operations;
    private List<List<String>> dataLinks;
    private String dataId;
    private String chartTag;
    private String dateType;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getChartType() {
        return chartType;
    }

    public void setChartType(String chartType) {
        this.chartType = chartType;
    }

    public String getNumberFormat() {
        return numberFormat;
    }

    public void setNumberFormat(String numberFormat) {
        this.numberFormat = numberFormat;
    }

    public List<FieldData> getFields() {
        return fields;
    }

    public void setFields(List<FieldData> fields) {
        this.fields = fields;
    }

    public List<List<Object>> getFieldValues() {
        return fieldValues;
    }

    public void setFieldValues(List<List<Object>> fieldValues) {
        this.fieldValues = fieldValues;
    }

    public List<FilterData> getFilter() {
        return filter;
    }

    public void setFilter(List<FilterData> filter) {
        this.filter = filter;
    }

    public List<FilterData> getHaving() {
        return having;
    }

    public void setHaving(List<FilterData> having) {
        this.having = having;
    }

    public List<Map<String, Object>> getOperations() {
        return operations;
    }

    public void setOperations(List<Map<String, Object>> operations) {
        this.operations = operations;
    }

    public List<List<String>> getDataLinks() {
        return dataLinks;
    }

    public void setDataLinks(List<List<String>> dataLinks) {
        this.dataLinks = dataLinks;
    }

    public String getDataId() {
        return dataId;
    }

    public void setDataId(String dataId) {
        this.dataId = dataId;
    }

    public String getChartTag() {
        return chartTag;
    }

    public void setChartTag(String chartTag) {
        this.chartTag = chartTag;
    }

    public String getDateType() {
        return dateType;
    }

    public void setDateType(String dateType) {
        this.dateType = dateType;
    }
}
