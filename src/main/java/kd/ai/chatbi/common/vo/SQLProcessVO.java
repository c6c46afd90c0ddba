/*
 * A serializable request that names a topic id, an optional dataset id and a raw sql string, and
 * adds a free-form param map and three Boolean switches. Each switch starts as true, so a caller
 * that sets none leaves all three on. Setting one switch to false or null changes only that
 * switch.
 */
package kd.ai.chatbi.common.vo;

import java.io.Serializable;
import java.util.Map;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * @Description SQL 处理
 */
@ApiModel
public class SQLProcessVO implements Serializable {
    /**
     * required = true is annotation metadata, and nothing here rejects a null topicId or sql.
     */
    @ApiParam(value = "主题id", example = "1234", required = true)
    private String topicId;

    @ApiParam(value = "数据集id", example = "1234")
    private String dataSetId;

    @ApiParam(value = "原生sql", required = true)
    private String sql;

    /**
     * Values are typed Object, so readers must cast each entry themselves.
     */
    @ApiParam("处理参数")
    private Map<String, Object> param;

    /**
     * A boxed Boolean: setResetField(null) replaces the true default with null, so callers that
     * unbox getResetField must handle null.
     */
    @ApiParam("重排字段")
    private Boolean resetField=true;

    /**
     * Defaults to true and is boxed, so the same null caveat as resetField applies.
     */
    @ApiParam("1拖N")
    private Boolean carryField=true;

    /**
     * Defaults to true and is boxed, so a null stored through the setter reaches callers
     * unchanged.
     */
    @ApiParam("缺省值")
    private Boolean defaultCondition=true;


    public String getTopicId() {
        return topicId;
    }

    public void setTopicId(String topicId) {
        this.topicId = topicId;
    }

    public String getDataSetId() {
        return dataSetId;
    }

    public void setDataSetId(String dataSetId) {
        this.dataSetId = dataSetId;
    }

    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    public Map<String, Object> getParam() {
        return param;
    }

    public void setParam(Map<String, Object> param) {
        this.param = param;
    }

    public Boolean getResetField() {
        return resetField;
    }

    public void setResetField(Boolean resetField) {
        this.resetField = resetField;
    }

    public Boolean getCarryField() {
        return carryField;
    }

    public void setCarryField(Boolean carryField) {
        this.carryField = carryField;
    }

    public Boolean getDefaultCondition() {
        return defaultCondition;
    }

    public void setDefaultCondition(Boolean defaultCondition) {
        this.defaultCondition = defaultCondition;
    }
}
