/*
 * Describes one condition of the filter or having list of TableData: field code, field name,
 * showName, an operator, a connect value and a list of values. A condition with children stands
 * for a group, and since children are FilterData again, groups can nest to any depth.
 */
package kd.ai.chatbi.sdk.dto.chart.in;

import java.io.Serializable;
import java.util.List;

/**
 * A filter of the shown data, for display; children are the filters of a bracketed group.
 */
public class FilterData implements Serializable {

    private String fieldCode;
    private String fieldName;
    private String showName;
    private String op;
    private String connect;
    /**
     * A list, so one condition can carry several values; the elements are Object and not checked.
     */
    private List<Object> value;
    private List<FilterData> children;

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

    public String getOp() {
        return op;
    }

    public void setOp(String op) {
        this.op = op;
    }

    public String getConnect() {
        return connect;
    }

    public void setConnect(String connect) {
        this.connect = connect;
    }

    public List<Object> getValue() {
        return value;
    }

    public void setValue(List<Object> value) {
        this.value = value;
    }

    public List<FilterData> getChildren() {
        return children;
    }

    public void setChildren(List<FilterData> children) {
        this.children = children;
    }
}
