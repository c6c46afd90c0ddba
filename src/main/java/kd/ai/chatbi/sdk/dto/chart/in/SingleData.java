/*
 * Holds a single metric for display: its name, its value as an Object so numbers or text both fit,
 * and a number format string; sql, returnCosmic and extra come from BaseData.
 */
package kd.ai.chatbi.sdk.dto.chart.in;

/**
 * One metric value.
 */
public class SingleData extends BaseData {

    private String metricName;
    private Object metricValue;
    private String numberFormat;

    public String getMetricName() {
        return metricName;
    }

    public void setMetricName(String metricName) {
        this.metricName = metricName;
    }

    public Object getMetricValue() {
        return metricValue;
    }

    public void setMetricValue(Object metricValue) {
        this.metricValue = metricValue;
    }

    public String getNumberFormat() {
        return numberFormat;
    }

    public void setNumberFormat(String numberFormat) {
        this.numberFormat = numberFormat;
    }
}
