/*
 * A serializable, API-annotated query description: a topic id and an entity, lists of maps for
 * fields, conditions, group-by, order-by and having, the paging numbers top and offset, an
 * optional raw sql string, a chart type and an open extMap. getOffset is the only accessor with
 * logic: it turns an unset offset into 0. top and maxCount are returned as stored and may be null.
 */
package kd.ai.chatbi.common.vo;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class ORMParamVO implements Serializable {

    @ApiParam("主题id")
    private String topicId;
    @ApiParam("实体（指标）")
    private String entity;
    @ApiParam("字段名")
    private List<Map<String, String>> fields;
    @ApiParam("查询条件")
    private List<Map<String, String>> conditions;
    /**
     * groupBy holds Object-valued maps, unlike the String-valued maps of fields, conditions,
     * orderBy and having, so readers must cast its values.
     */
    @ApiParam("分组条件")
    private List<Map<String, Object>> groupBy;
    @ApiParam("排序")
    private List<Map<String, String>> orderBy;

    @ApiParam("having")
    private List<Map<String, String>> having;

    @ApiParam("top")
    private Integer top;
    @ApiParam("offset")
    private Integer offset;
    @ApiParam("原生sql")
    private String sql;

    @ApiParam("展示图形")
    private String chartType;

    /**
     * distinct and jsonStr are primitives without ApiParam annotations, so they read false until
     * set and can never be null.
     */
    private boolean distinct;

    private boolean jsonStr;

    /**
     * Free-form map whose keys and value types this class does not constrain.
     */
    @ApiParam("预留参数,根据使用场景传不同的参数")
    private Map<String,Object> extMap;

    @ApiParam(value = "维度召回内容", example = "归因分析使用")
    private String dimensionRecall;

    @ApiParam(value = "最大返回数据", example = "最大返回数据")
    private Integer maxCount;


    public Map<String, Object> getExtMap() {
        return extMap;
    }

    public void setExtMap(Map<String, Object> extMap) {
        this.extMap = extMap;
    }

    public String getTopicId() {
        return topicId;
    }

    public void setTopicId(String topicId) {
        this.topicId = topicId;
    }

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public List<Map<String, String>> getFields() {
        return fields;
    }

    public void setFields(List<Map<String, String>> fields) {
        this.fields = fields;
    }

    public List<Map<String, String>> getConditions() {
        return conditions;
    }

    public void setConditions(List<Map<String, String>> conditions) {
        this.conditions = conditions;
    }

    public List<Map<String, Object>> getGroupBy() {
        return groupBy;
    }

    public void setGroupBy(List<Map<String, Object>> groupBy) {
        this.groupBy = groupBy;
    }

    public List<Map<String, String>> getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(List<Map<String, String>> orderBy) {
        this.orderBy = orderBy;
    }

    public List<Map<String, String>> getHaving() {
        return having;
    }

    public void setHaving(List<Map<String, String>> having) {
        this.having = having;
    }

    public String getChartType() {
        return chartType;
    }

    public void setChartType(String chartType) {
        this.chartType = chartType;
    }

    /**
     * Returns null when top was never set, unlike getOffset, so callers must check for null before
     * unboxing.
     */
    public Integer getTop() {
        return top;
    }

    public void setTop(Integer top) {
        this.top = top;
    }

    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    public boolean isDistinct() {
        return distinct;
    }

    public void setDistinct(boolean distinct) {
        this.distinct = distinct;
    }

    /**
     * Optional.ofNullable(offset).orElse(0) maps a null field to 0. For example, an unset offset
     * gives 0 and setOffset(20) gives 20. The field itself stays null, so setOffset(null) restores
     * this default, and the getter never returns null.
     */
    public Integer getOffset() {
        return Optional.ofNullable(offset).orElse(0);
    }

    public void setOffset(Integer offset) {
        this.offset = offset;
    }

    public String getDimensionRecall() {
        return dimensionRecall;
    }

    public void setDimensionRecall(String dimensionRecall) {
        this.dimensionRecall = dimensionRecall;
    }

    public boolean isJsonStr() {
        return jsonStr;
    }

    public void setJsonStr(boolean jsonStr) {
        this.jsonStr = jsonStr;
    }

    /**
     * Returned as stored; a null here means no value was set, and no default is applied.
     */
    public Integer getMaxCount() {
        return maxCount;
    }

    public void setMaxCount(Integer maxCount) {
        this.maxCount = maxCount;
    }
}
