/*
 * Describes one field as querying, filtering and charting share it: its codes and several names,
 * its type and number format, its aggregation method and parameters, a metric flag, its source
 * links and a current value. getValueField gives the key used to read the field from a result row.
 * deepCopy makes an instance whose list state no longer shares lists with the original, so callers
 * can change a copy without touching a shared definition.
 */
package kd.ai.chatbi.common.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 字段描述：查询、过滤与图表共用的字段信息
 */
public class Field implements Serializable {

    /**
     * Kept fixed so that serialized instances stay readable after compatible field changes. Change
     * it when a change must reject data serialized earlier.
     */
    private static final long serialVersionUID = 1L;

    private String id;
    private String fieldCode;
    private String fieldName;
    private String showName;
    private String displayName;
    private String alias;
    // DATE / NUM / DECIMAL / STRING ...
    private String fieldType;
    // 数字格式
    private String format;
    private String aggMethod;
    private List<String> aggParam;
    // 结果行中该字段的取值键，未设置时即字段编码
    private String valueField;
    // 是否指标
    private boolean metric;
    /**
     * The lower-case v in the name is part of the bean property name defaultvalue, and mappers use
     * that name as it stands.
     */
    private String defaultvalue;
    private String uniqueCode;
    private String sourceType;
    private String fromId;
    private String fromCode;
    private String dataSourceId;
    /**
     * Typed as Object. Because the class is Serializable, Java serialization of a Field fails with
     * NotSerializableException if the value it holds cannot be serialized.
     */
    private Object value;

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

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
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

    public List<String> getAggParam() {
        return aggParam;
    }

    public void setAggParam(List<String> aggParam) {
        this.aggParam = aggParam;
    }

    /**
     * 结果集中取值的列名：未单独设置时即字段编码
     */
    public String getValueField() {
        // The fallback is checked on every call, so while valueField is null, changing fieldCode
        // also changes the result. For example, with valueField null and fieldCode 'amt' this
        // returns 'amt', and after setValueField('amt_sum') it returns 'amt_sum'.
        return valueField == null ? fieldCode : valueField;
    }

    public void setValueField(String valueField) {
        this.valueField = valueField;
    }

    public boolean getMetric() {
        return metric;
    }

    public void setMetric(boolean metric) {
        this.metric = metric;
    }

    public String getDefaultvalue() {
        return defaultvalue;
    }

    public void setDefaultvalue(String defaultvalue) {
        this.defaultvalue = defaultvalue;
    }

    public String getUniqueCode() {
        return uniqueCode;
    }

    public void setUniqueCode(String uniqueCode) {
        this.uniqueCode = uniqueCode;
    }

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public String getFromId() {
        return fromId;
    }

    public void setFromId(String fromId) {
        this.fromId = fromId;
    }

    public String getFromCode() {
        return fromCode;
    }

    public void setFromCode(String fromCode) {
        this.fromCode = fromCode;
    }

    public String getDataSourceId() {
        return dataSourceId;
    }

    public void setDataSourceId(String dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    /**
     * 复制字段：列表属性复制为新列表，其余属性原样复制
     */
    public Field deepCopy() {
        // Fields are assigned directly rather than through the getters, so valueField is copied as
        // stored, which may be null, and the copy keeps falling back to its own fieldCode.
        Field copy = new Field();
        copy.id = id;
        copy.fieldCode = fieldCode;
        copy.fieldName = fieldName;
        copy.showName = showName;
        copy.displayName = displayName;
        copy.alias = alias;
        copy.fieldType = fieldType;
        copy.format = format;
        copy.aggMethod = aggMethod;
        // A new list holding the same String elements, so adding to or removing from the copy's
        // aggParam leaves the original untouched.
        copy.aggParam = aggParam == null ? null : new ArrayList<>(aggParam);
        copy.valueField = valueField;
        copy.metric = metric;
        copy.defaultvalue = defaultvalue;
        copy.uniqueCode = uniqueCode;
        copy.sourceType = sourceType;
        copy.fromId = fromId;
        copy.fromCode = fromCode;
        copy.dataSourceId = dataSourceId;
        // Only a List value gets a new list, and its elements are shared, not copied. Any other
        // value, including arrays, maps and mutable objects, is shared between the original and
        // the copy. For example, a value of List [a, b] gives a separate list that holds the same
        // a and b.
        copy.value = value instanceof List ? new ArrayList<>((List<?>) value) : value;
        return copy;
    }
}
