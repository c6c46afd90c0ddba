package kd.ai.chatbi.common.entity;

import com.alibaba.fastjson.JSONObject;
import kd.ai.chatbi.sdk.dto.chart.in.FilterData;
import kd.ai.chatbi.sqlengine.api.QueryAggLevel;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 过滤条件
 */
public class SearchFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private String fieldCode;
    private String fieldName;
    private String showName;
    private String displayName;
    private String fieldType;
    private boolean metric;
    private String aggMethod;
    private String op;
    // AND / OR
    private String connect;
    private List<Object> value;
    private List<SearchFilter> childFilters;
    // 日期字段的聚合粒度
    private QueryAggLevel queryAggLevel;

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

    public boolean getMetric() {
        return metric;
    }

    public void setMetric(boolean metric) {
        this.metric = metric;
    }

    public String getAggMethod() {
        return aggMethod;
    }

    public void setAggMethod(String aggMethod) {
        this.aggMethod = aggMethod;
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

    public List<SearchFilter> getChildFilters() {
        return childFilters;
    }

    public void setChildFilters(List<SearchFilter> childFilters) {
        this.childFilters = childFilters;
    }

    public QueryAggLevel getQueryAggLevel() {
        return queryAggLevel;
    }

    public void setQueryAggLevel(QueryAggLevel queryAggLevel) {
        this.queryAggLevel = queryAggLevel;
    }

    /**
     * 由字段生成过滤条件
     */
    public static SearchFilter convertSearchFilter(Field field) {
        SearchFilter filter = new SearchFilter();
        filter.buildSearchFilter(field);
        return filter;
    }

    /**
     * 把字段信息写入当前过滤条件，连接符、操作符和值保持不变
     */
    public void buildSearchFilter(Field field) {
        this.fieldCode = field.getFieldCode();
        this.fieldName = field.getFieldName();
        this.showName = field.getShowName();
        this.displayName = field.getDisplayName();
        this.fieldType = field.getFieldType();
        this.metric = field.getMetric();
        this.aggMethod = field.getAggMethod();
    }

    /**
     * 转为图表展示用的过滤条件，子条件一并转换
     */
    public FilterData convertToFilterData() {
        FilterData data = new FilterData();
        data.setFieldCode(fieldCode);
        data.setFieldName(fieldName);
        data.setShowName(showName);
        data.setOp(op);
        data.setConnect(connect);
        data.setValue(value);
        if (childFilters != null) {
            List<FilterData> children = new ArrayList<>(childFilters.size());
            for (SearchFilter child : childFilters) {
                children.add(child.convertToFilterData());
            }
            data.setChildren(children);
        }
        return data;
    }

    @Override
    public String toString() {
        return JSONObject.toJSONString(this);
    }
}
