/*
 * Serializable bean with no logic holding one metric's name, synonym, related dimensions, and
 * evaluation, reach, calculation and statistics methods. All fields are strings except the
 * dimension list, and no serialVersionUID is declared, so the serialization id follows the class
 * structure.
 */
package kd.ai.chatbi.common.entity;

import java.io.Serializable;
import java.util.List;

/**
 * 指标模型信息。
 */
public class MetricModelInfo implements Serializable{
    private String metricName;
    private String synonymName;
    /**
     * Getter and setter pass the list reference through, so the caller's list and this object
     * share later changes; it may be null.
     */
    private List<String> relatedDimensions;
    private String metricEvaluationMethod;
    private String metricReachType;
    private String metricCalculateMethod;
    /**
     * Kept as plain text; nothing here checks it against known methods.
     */
    private String metricStatisticsMethod;

    public String getMetricName() {
        return metricName;
    }

    public void setMetricName(String metricName) {
        this.metricName = metricName;
    }

    public String getSynonymName() {
        return synonymName;
    }

    public void setSynonymName(String synonymName) {
        this.synonymName = synonymName;
    }

    public String getMetricEvaluationMethod() {
        return metricEvaluationMethod;
    }

    public void setMetricEvaluationMethod(String metricEvaluationMethod) {
        this.metricEvaluationMethod = metricEvaluationMethod;
    }

    public List<String> getRelatedDimensions() {
        return relatedDimensions;
    }

    public void setRelatedDimensions(List<String> relatedDimensions) {
        this.relatedDimensions = relatedDimensions;
    }



    public String getMetricReachType() {
        return metricReachType;
    }

    public void setMetricReachType(String metricReachType) {
        this.metricReachType = metricReachType;
    }

    public String getMetricCalculateMethod() {
        return metricCalculateMethod;
    }

    public void setMetricCalculateMethod(String metricCalculateMethod) {
        this.metricCalculateMethod = metricCalculateMethod;
    }

    public String getMetricStatisticsMethod() {
        return metricStatisticsMethod;
    }

    public void setMetricStatisticsMethod(String metricStatisticsMethod) {
        this.metricStatisticsMethod = metricStatisticsMethod;
    }
}
