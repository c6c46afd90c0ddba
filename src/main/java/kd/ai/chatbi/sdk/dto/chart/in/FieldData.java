/*
 * Describes one column of TableData or RankData, which list their values row by row in the order
 * of their fields. Besides key, label and measure flag, it holds a field type and a number format.
 */
package kd.ai.chatbi.sdk.dto.chart.in;

import java.io.Serializable;

/**
 * A column of chart data: field is the key of its values, fieldName its label; numerical marks a
 * measure.
 */
public class FieldData implements Serializable {

    private String field;
    private String fieldName;
    private String fieldType;
    private String numberFormat;
    /**
     * Primitive, so a column made with the no-argument constructor counts as non-numerical until
     * set.
     */
    private boolean numerical;

    public FieldData() {
    }

    /**
     * Shortcut for the three fields most columns need; fieldType and numberFormat stay null.
     */
    public FieldData(String field, String fieldName, boolean numerical) {
        this.field = field;
        this.fieldName = fieldName;
        this.numerical = numerical;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public String getNumberFormat() {
        return numberFormat;
    }

    public void setNumberFormat(String numberFormat) {
        this.numberFormat = numberFormat;
    }

    public boolean isNumerical() {
        return numerical;
    }

    public void setNumerical(boolean numerical) {
        this.numerical = numerical;
    }
}
