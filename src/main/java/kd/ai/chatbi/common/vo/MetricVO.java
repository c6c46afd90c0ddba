/*
 * Describes one metric: its id, number, name, description and display format, the data source it
 * reads from (by id and type), the source field id, and the dimensions it can be split by. The
 * accessors only store and return values, and the dimensions list is held by reference.
 */
package kd.ai.chatbi.common.vo;

import java.util.List;

/**
 * 指标
 */
public class MetricVO {

    private String id;
    private String number;
    private String name;
    private String desc;
    private String format;
    /**
     * dataSourceId and dataSourceType are set separately and never checked against each other.
     */
    private String dataSourceId;
    private String dataSourceType;
    private String sourceFieldId;
    /**
     * setDimensions keeps the list passed in, not a copy, so a change made through either
     * reference is seen through both.
     */
    private List<DimensionVO> dimensions;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getDataSourceId() {
        return dataSourceId;
    }

    public void setDataSourceId(String dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    public String getDataSourceType() {
        return dataSourceType;
    }

    public void setDataSourceType(String dataSourceType) {
        this.dataSourceType = dataSourceType;
    }

    public String getSourceFieldId() {
        return sourceFieldId;
    }

    public void setSourceFieldId(String sourceFieldId) {
        this.sourceFieldId = sourceFieldId;
    }

    public List<DimensionVO> getDimensions() {
        return dimensions;
    }

    public void setDimensions(List<DimensionVO> dimensions) {
        this.dimensions = dimensions;
    }
}
