/*
 * Describes one subject field for serialization: a code and several kinds of name, its type,
 * display format and aggregation method, a default value, description, dimension and synonym, and
 * whether it is a metric. Each accessor only reads or writes its own field, and no value is
 * checked against another.
 */
package kd.ai.chatbi.common.vo;

import java.io.Serializable;

/**
 * 主题字段
 */
public class FieldVO implements Serializable {

    /**
     * Fixed so that serialized instances stay readable across compatible changes.
     */
    private static final long serialVersionUID = 1L;

    private String id;
    /**
     * fieldCode, fieldName, showName and displayName are four separate strings; setting one never
     * fills in or changes the others.
     */
    private String fieldCode;
    private String fieldName;
    private String showName;
    private String displayName;
    private String fieldType;
    /**
     * format and aggMethod are free text; no member restricts them to known values.
     */
    private String format;
    private String aggMethod;
    /**
     * Held as text whatever fieldType says, so a caller has to convert it.
     */
    private String defaultValue;
    private String desc;
    private String dimension;
    private String synonym;
    /**
     * A primitive, so it is false until setMetric(true) runs, and unlike the string fields it can
     * never be null.
     */
    private boolean metric;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFieldCode() {
        return fieldCode;
    }

    public void setFieldCode(String fieldCode) {
        this.fieldCode = fieldCode;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getShowName() {
        return showName;
    }

    public void setShowName(String showName) {
        this.showName = showName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getAggMethod() {
        return aggMethod;
    }

    public void setAggMethod(String aggMethod) {
        this.aggMethod = aggMethod;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getDimension() {
        return dimension;
    }

    public void setDimension(String dimension) {
        this.dimension = dimension;
    }

    public String getSynonym() {
        return synonym;
    }

    public void setSynonym(String synonym) {
        this.synonym = synonym;
    }

    public boolean isMetric() {
        return metric;
    }

    public void setMetric(boolean metric) {
        this.metric = metric;
    }
}
