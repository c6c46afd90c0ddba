/*
 * Serializable bean with no logic holding one indicator's risk warning settings: enable flag,
 * warning and evaluation methods, high, mid and low risk values, comparison target, indicator key
 * and display format. Every field is a String with no validation or conversion, and no
 * serialVersionUID is declared.
 */
package kd.ai.chatbi.common.entity;

import java.io.Serializable;

public class RiskConfig implements Serializable{
    private String indicatorName;
    /**
     * Held as text, not a boolean, so callers compare strings to decide whether warning is on.
     */
    private String activateRiskWarn;
    private String warningMethod;
    private String evaluationMethod;
    /**
     * The risk values stay as text, so any numeric comparison needs parsing outside this class,
     * and an unset value is null.
     */
    private String highRiskValue;
    private String midRiskValue;
    private String lowRiskValue;
    private String compareTarget;
    private String indicatorKey;

    private String displayFormatStr;

    public String getDisplayFormatStr() {
        return displayFormatStr;
    }

    public void setDisplayFormatStr(String displayFormatStr) {
        this.displayFormatStr = displayFormatStr;
    }

    public String getIndicatorName() {
        return indicatorName;
    }

    public void setIndicatorName(String indicatorName) {
        this.indicatorName = indicatorName;
    }

    public String getActivateRiskWarn() {
        return activateRiskWarn;
    }

    public void setActivateRiskWarn(String activateRiskWarn) {
        this.activateRiskWarn = activateRiskWarn;
    }

    public String getWarningMethod() {
        return warningMethod;
    }

    public void setWarningMethod(String warningMethod) {
        this.warningMethod = warningMethod;
    }

    public String getEvaluationMethod() {
        return evaluationMethod;
    }

    public void setEvaluationMethod(String evaluationMethod) {
        this.evaluationMethod = evaluationMethod;
    }

    public String getHighRiskValue() {
        return highRiskValue;
    }

    public void setHighRiskValue(String highRiskValue) {
        this.highRiskValue = highRiskValue;
    }

    public String getMidRiskValue() {
        return midRiskValue;
    }

    public void setMidRiskValue(String midRiskValue) {
        this.midRiskValue = midRiskValue;
    }

    public String getLowRiskValue() {
        return lowRiskValue;
    }

    public void setLowRiskValue(String lowRiskValue) {
        this.lowRiskValue = lowRiskValue;
    }

    public String getCompareTarget() {
        return compareTarget;
    }

    public void setCompareTarget(String compareTarget) {
        this.compareTarget = compareTarget;
    }

    public String getIndicatorKey() {
        return indicatorKey;
    }

    public void setIndicatorKey(String indicatorKey) {
        this.indicatorKey = indicatorKey;
    }
}
