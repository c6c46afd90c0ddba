/*
 * Holds two values of one metric for comparison: a base name and value, a compared name and value,
 * a number format and the comparison type. Values are kept as Object, so numbers and strings both
 * fit and no type is enforced.
 */
package kd.ai.chatbi.sdk.dto.chart.in;

/**
 * Two values of a metric under different conditions; type is how they are compared ("ratio",
 * "div").
 */
public class CompareData extends BaseData {

    private String baseMetricName;
    /**
     * Object, so the caller can pass a number or text; nothing here parses or checks it.
     */
    private Object baseMetricValue;
    private String compareMetricName;
    private Object compareMetricValue;
    private String numberFormat;
    /**
     * Free text; the class does not limit it to the values named above.
     */
    private String type;

    public String getBaseMetricName() {
        return baseMetricName;
    }

    public void setBaseMetricName(String baseMetricName) {
        this.baseMetricName = baseMetricName;
    }

    public Object getBaseMetricValue() {
        return baseMetricValue;
    }

    public void setBaseMetricValue(Object baseMetricValue) {
        this.baseMetricValue = baseMetricValue;
    }

    public String getCompareMetricName() {
        return compareMetricName;
    }

    public void setCompareMetricName(String compareMetricName) {
        this.compareMetricName = compareMetricName;
    }

    public Object getCompareMetricValue() {
        return compareMetricValue;
    }

    public void setCompareMetricValue(Object compareMetricValue) {
        this.compareMetricValue = compareMetricValue;
    }

    public String getNumberFormat() {
        return numberFormat;
    }

    public void setNumberFormat(String numberFormat) {
        this.numberFormat = numberFormat;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
