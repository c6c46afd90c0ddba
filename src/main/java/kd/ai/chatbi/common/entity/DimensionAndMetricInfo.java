/*
 * Pairs a list of dimension names with a list of metric names. Both lists are kept as passed and
 * stay null until set, so readers must check them before iterating.
 */
package kd.ai.chatbi.common.entity;

import java.util.List;

/**
 * 维度与指标名称
 */
public class DimensionAndMetricInfo {

    private List<String> dimensionName;
    private List<String> metricName;

    public List<String> getDimensionName() {
        return dimensionName;
    }

    public void setDimensionName(List<String> dimensionName) {
        this.dimensionName = dimensionName;
    }

    public List<String> getMetricName() {
        return metricName;
    }

    public void setMetricName(List<String> metricName) {
        this.metricName = metricName;
    }
}
