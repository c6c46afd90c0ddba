/*
 * Mutable bean with no logic, describing one indicator and its source field: source id, field code
 * and name, indicator name and type, evaluation method, goal type and value, format, calculation
 * relation and caliber description.
 */
package kd.ai.chatbi.common.entity;

public class IndicatorModel{
    /**
     * Boxed Long, so an unset source id is null rather than 0.
     */
    private Long sourceId;
    private String fieldCode;
    private String fieldName;

    private String indicatorName;
    private String indicatorType;
    private String evalMethod;
    private String achieveGoalsType;
    /**
     * The goal value is kept as a String, so no numeric check happens when it is set.
     */
    private String achieveGoalsValue;


    private String format;

    /**
     * Plain text, with no parsing or validation in this class.
     */
    private String calculationRelated;

    private String caliberDesc;

    public Long getSourceId() {
        return sourceId;
    }

    public void setSourceId(Long sourceId) {
        this.sourceId = sourceId;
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

    public String getIndicatorName() {
        return indicatorName;
    }

    public void setIndicatorName(String indicatorName) {
        this.indicatorName = indicatorName;
    }

    public String getIndicatorType() {
        return indicatorType;
    }

    public void setIndicatorType(String indicatorType) {
        this.indicatorType = indicatorType;
    }

    public String getEvalMethod() {
        return evalMethod;
    }

    public void setEvalMethod(String evalMethod) {
        this.evalMethod = evalMethod;
    }

    public String getAchieveGoalsType() {
        return achieveGoalsType;
    }

    public void setAchieveGoalsType(String achieveGoalsType) {
        this.achieveGoalsType = achieveGoalsType;
    }

    public String getAchieveGoalsValue() {
        return achieveGoalsValue;
    }

    public void setAchieveGoalsValue(String achieveGoalsValue) {
        this.achieveGoalsValue = achieveGoalsValue;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getCalculationRelated() {
        return calculationRelated;
    }

    public void setCalculationRelated(String calculationRelated) {
        this.calculationRelated = calculationRelated;
    }

    public String getCaliberDesc() {
        return caliberDesc;
    }

    public void setCaliberDesc(String caliberDesc) {
        this.caliberDesc = caliberDesc;
    }
}
