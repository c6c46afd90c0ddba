/*
 * Holds one indicator row's settings as a mutable, serializable value: strings for the name, bound
 * field, key, type, evaluation, reach rule, display, computation, definition, aggregation,
 * comparison and warning settings, plus two list fields. Each getter returns its field as stored
 * and each setter replaces it, with no validation, defaults or copying, so any field is null until
 * it is set. No method reads another field, so setters may be called in any order. Java
 * serialization only succeeds if the lists and maps passed in are themselves serializable at
 * runtime.
 */
package kd.ai.chatbi.common.entity;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * <p>指标名称：对应主题模型 - 指标设置分录的指标名称字段 </p>
 * <p>绑定字段：对应主题模型 - 指标设置分录的绑定字段 </p>
 * <p>指标键：对应主题模型 - 指标设置分录的指标键</p>
 * <p>指标映射数据源：对应主题模型 - 指标设置分录的指标映射数据源</p>
 * <p>指标类型：计算指标、聚合指标</p>
 * <p>评估方式：对应主题模型 - 指标设置分录的评估方式</p>
 * <p>达成规则：对应主题模型 - 指标设置分录的 达成规则</p>
 * <p>达成名称：对应主题模型 - 指标设置分录的 达成名称</p>
 * <p>显示格式：对应主题模型 - 指标设置分录的 显示格式</p>
 * <p>指标计算：对应主题模型 - 指标设置分录的 指标计算</p>
 * <p>指标定义：对应主题模型 - 指标设置分录的 指标定义表单的指标定义字段</p>
 * <p>指标映射：对应主题模型 - 指标设置分录的 指标映射表单的指标映射字段</p>
 * <p>聚合方式：对应主题模型 - 指标设置分录的 聚合方式</p>
 * <p>对比指标：对应主题模型 - 指标设置分录的 对比指标</p>
 */
public class DataModelIndicatorVO implements Serializable {

    /**
     * 指标名称：对应主题模型 - 指标设置分录的指标名称字段
     */
    private String indicatorName;
    /**
     * 绑定字段：对应主题模型 - 指标设置分录的绑定字段
     */
    private String fieldName;
    /**
     * 指标键：对应主题模型 - 指标设置分录的指标键字段
     */
    private String indicatorKey;
    /**
     * 指标映射数据源：对应主题模型 - 指标设置分录的指标映射数据源
     */
    private String indicatorJoinDs;
    /**
     * 指标类型：对应主题模型 - 指标设置分录的指标类型字段
     */
    private String indicatorType;
    /**
     * 评估方式：对应主题模型 - 指标设置分录的 评估方式
     */
    private String evaluationMethod;
    /**
     * 达成规则：对应主题模型 - 指标设置分录的 达成规则
     */
    private String reachRule;
    /**
     * 达成名称：对应主题模型 - 指标设置分录的 达成名称
     */
    private String reachName;
    /**
     * 显示格式：对应主题模型 - 指标设置分录的 显示格式
     */
    private String displayFormat;
    /**
     * 指标计算：对应主题模型 - 指标设置分录的 指标计算
     */
    private String indicatorComputer;
    /**
     * 指标定义：对应主题模型 - 指标设置分录的 指标定义表单的指标定义字段
     */
    private String definition;
    /**
     * 指标映射：对应主题模型 - 指标设置分录的 指标映射表单的指标映射字段
     */
    private  List<Object> operationColumnap;
    /**
     * 聚合方式：对应主题模型 - 指标设置分录的 聚合方式
     */
    private String aggregationMethod;

    /**
     * A list of string-to-string maps with no documented key set; the setter keeps the caller's
     * list reference, so changes the caller makes to that list later show through
     * getIndicatorMapping.
     */
    private List<Map<String, String>> indicatorMapping;

    /**
     * 对比指标：对应主题模型 - 指标设置分录的 对比指标
     */
    private String comparetarget;

    /**
     * 指标预警：对应主题模型 - 指标设置分录的 指标预警
     */
    private String activateRiskwarn;

    /**
     * 预警方式：对应主题模型 - 指标设置分录的 预警方式
     */
    private String warningMethod;


    /**
     * 指标度量类型：基础指标、统计指标、衍生指标
     */
    private String measureType;

    /**
     * Any string is accepted here; nothing restricts the value to the basic, statistical or
     * derived kinds named in the field comment.
     */
    public String getMeasureType() {
        return measureType;
    }

    public void setMeasureType(String measureType) {
        this.measureType = measureType;
    }

    /**
     * Warning activation is kept as a String, not a boolean, so the value that means "on" is
     * decided by whoever sets and reads it.
     */
    public String getActivateRiskwarn() {
        return activateRiskwarn;
    }

    public void setActivateRiskwarn(String activateRiskwarn) {
        this.activateRiskwarn = activateRiskwarn;
    }

    /**
     * The warning method is stored independently of activateRiskwarn; nothing clears it when
     * warning is switched off.
     */
    public String getWarningMethod() {
        return warningMethod;
    }

    public void setWarningMethod(String warningMethod) {
        this.warningMethod = warningMethod;
    }

    /**
     * The comparison indicator is a plain string with no link to any other indicator field in this
     * class.
     */
    public String getComparetarget() {
        return comparetarget;
    }

    public void setComparetarget(String comparetarget) {
        this.comparetarget = comparetarget;
    }

    public String getIndicatorName() {
        return indicatorName;
    }

    public void setIndicatorName(String indicatorName) {
        this.indicatorName = indicatorName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getIndicatorKey() {
        return indicatorKey;
    }

    public void setIndicatorKey(String indicatorKey) {
        this.indicatorKey = indicatorKey;
    }

    public String getIndicatorJoinDs() {
        return indicatorJoinDs;
    }

    public void setIndicatorJoinDs(String indicatorJoinDs) {
        this.indicatorJoinDs = indicatorJoinDs;
    }

    public String getIndicatorType() {
        return indicatorType;
    }

    /**
     * Stores the type string unchecked, so values outside the calculated and aggregated kinds
     * listed in the class comment pass through unchanged.
     */
    public void setIndicatorType(String indicatorType) {
        this.indicatorType = indicatorType;
    }

    public String getEvaluationMethod() {
        return evaluationMethod;
    }

    public void setEvaluationMethod(String evaluationMethod) {
        this.evaluationMethod = evaluationMethod;
    }

    public String getReachRule() {
        return reachRule;
    }

    public void setReachRule(String reachRule) {
        this.reachRule = reachRule;
    }

    public String getReachName() {
        return reachName;
    }

    public void setReachName(String reachName) {
        this.reachName = reachName;
    }

    public String getDisplayFormat() {
        return displayFormat;
    }

    public void setDisplayFormat(String displayFormat) {
        this.displayFormat = displayFormat;
    }

    public String getIndicatorComputer() {
        return indicatorComputer;
    }

    public void setIndicatorComputer(String indicatorComputer) {
        this.indicatorComputer = indicatorComputer;
    }

    public String getDefinition() {
        return definition;
    }

    public void setDefinition(String definition) {
        this.definition = definition;
    }

    /**
     * Returns the stored list itself, not a copy, so adding to or removing from the result changes
     * this object's state.
     */
    public List<Object> getOperationColumnap() {
        return operationColumnap;
    }

    /**
     * Keeps the caller's reference; a null argument leaves the field null rather than empty.
     */
    public void setOperationColumnap(List<Object> operationColumnap) {
        this.operationColumnap = operationColumnap;
    }

    public String getAggregationMethod() {
        return aggregationMethod;
    }

    public void setAggregationMethod(String aggregationMethod) {
        this.aggregationMethod = aggregationMethod;
    }

    /**
     * Like operationColumnap, returns the live list, so callers editing the maps edit this object.
     */
    public List<Map<String, String>> getIndicatorMapping() {
        return indicatorMapping;
    }

    public void setIndicatorMapping(List<Map<String, String>> indicatorMapping) {
        this.indicatorMapping = indicatorMapping;
    }
}
