/*
 * Serializable bean with no logic that carries one metric data model entry: entry id, display
 * name, metric code, field type and measure type.
 */
package kd.ai.chatbi.common.entity;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so the serialization id is computed from the class structure
 * and changes whenever fields are added or removed.
 */
public class MetricDataModelDTO implements Serializable {

    /**
     * Boxed Long, so an unset entry id is null.
     */
    private Long entryId;
    private String displayName;
    private String metricCode;
    private String fieldType;

    private String measureType;

    public String getMetricCode() {
        return metricCode;
    }

    public void setMetricCode(String metricCode) {
        this.metricCode = metricCode;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getMeasureType() {
        return measureType;
    }

    public void setMeasureType(String measureType) {
        this.measureType = measureType;
    }
}
