/*
 * Describes one dataset: its id, name, description, source type and status, the backing table with
 * an optional data filter, its routing and cloud and app ownership, and its list of entries. It is
 * a plain bean. The id is a primitive long, so an unset id reads as 0 instead of null.
 */
package kd.ai.chatbi.common.entity;

import java.util.List;

/**
 * 数据集
 */
public class DataSetDTO {

    private long id;
    private String name;
    private String desc;
    // 来源类型，见 SourceTypeEnum
    private String type;
    private String status;
    private String tableName;
    /**
     * Kept as raw text; nothing in this class parses or checks it.
     */
    private String dataFilter;
    private String routeKey;
    private String cloudId;
    private String appId;
    /**
     * The setter keeps the list it is given without copying it. The field is null until set, so
     * callers must check it before iterating.
     */
    private List<DataSetEntryDTO> entryList;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getDataFilter() {
        return dataFilter;
    }

    public void setDataFilter(String dataFilter) {
        this.dataFilter = dataFilter;
    }

    public String getRouteKey() {
        return routeKey;
    }

    public void setRouteKey(String routeKey) {
        this.routeKey = routeKey;
    }

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public List<DataSetEntryDTO> getEntryList() {
        return entryList;
    }

    public void setEntryList(List<DataSetEntryDTO> entryList) {
        this.entryList = entryList;
    }
}
