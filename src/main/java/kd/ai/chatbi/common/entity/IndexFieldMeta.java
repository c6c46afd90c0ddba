/*
 * Carries the id, name and data type of an index field as plain strings. Nothing here checks that
 * dataType is one of a known set of values, so consumers must handle unexpected text.
 */
package kd.ai.chatbi.common.entity;

/**
 * 索引字段元数据
 */
public class IndexFieldMeta {

    private String id;
    private String name;
    private String dataType;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }
}
