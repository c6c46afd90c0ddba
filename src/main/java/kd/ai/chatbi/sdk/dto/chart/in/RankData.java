/*
 * Holds a ranked list: fields describe the columns and fieldValues the rows, each row a [label,
 * value] pair in the order of fields, plus an order, a total and a number format kept as strings.
 */
package kd.ai.chatbi.sdk.dto.chart.in;

import java.util.List;

/**
 * A ranked list: per row a [label, value] pair.
 */
public class RankData extends BaseData {

    private String order;
    private List<FieldData> fields;
    /**
     * Rows are List<Object>; the two-element shape is not enforced here.
     */
    private List<List<Object>> fieldValues;
    private String total;
    private String numberFormat;

    public String getOrder() {
        return order;
    }

    public void setOrder(String order) {
        this.order = order;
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

    public String getTotal() {
        return total;
    }

    public void setTotal(String total) {
        this.total = total;
    }

    public String getNumberFormat() {
        return numberFormat;
    }

    public void setNumberFormat(String numberFormat) {
        this.numberFormat = numberFormat;
    }
}
