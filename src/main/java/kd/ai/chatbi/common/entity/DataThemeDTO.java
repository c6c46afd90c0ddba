/*
 * Describes one data theme built on a dataset: its scheme, name, picture, description, status and
 * type, plus the field entries it exposes. It is a mutable bean, and datasetId refers to a dataset
 * by its id.
 */
package kd.ai.chatbi.common.entity;

import java.util.List;

/**
 * 数据主题
 */
public class DataThemeDTO {

    private long id;
    private String scheme;
    private String name;
    /**
     * A primitive long, so 0 stands for not set. A missing link cannot be told apart from a link
     * to an id of 0.
     */
    private long datasetId;
    private String picture;
    private String desc;
    private String status;
    private String type;
    /**
     * Null until set. The setter keeps the list it is given without copying it.
     */
    private List<DataThemeFieldEntryDTO> fieldEntryList;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getScheme() {
        return scheme;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(long datasetId) {
        this.datasetId = datasetId;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<DataThemeFieldEntryDTO> getFieldEntryList() {
        return fieldEntryList;
    }

    public void setFieldEntryList(List<DataThemeFieldEntryDTO> fieldEntryList) {
        this.fieldEntryList = fieldEntryList;
    }
}
