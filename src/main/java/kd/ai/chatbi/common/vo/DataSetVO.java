/*
 * Carries one data set between layers as plain mutable properties: its id and display name, a
 * source type, a description, and the table and database names that locate its data. Each getter
 * and setter only reads or writes its own field, so nothing is checked and every value stays null
 * until it is set.
 */
package kd.ai.chatbi.common.vo;

import java.io.Serializable;

/**
 * 数据集
 */
public class DataSetVO implements Serializable {

    /**
     * Kept constant so that instances serialized earlier still deserialize after compatible field
     * changes; changing it makes those older forms fail with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    private String dataSetId;
    private String dataSetName;
    private String sourceType;
    private String desc;
    private String tableName;
    private String dbName;

    public String getDataSetId() {
        return dataSetId;
    }

    public void setDataSetId(String dataSetId) {
        this.dataSetId = dataSetId;
    }

    public String getDataSetName() {
        return dataSetName;
    }

    public void setDataSetName(String dataSetName) {
        this.dataSetName = dataSetName;
    }

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getDbName() {
        return dbName;
    }

    public void setDbName(String dbName) {
        this.dbName = dbName;
    }
}
