/*
 * Describes one dimension as seven independent strings: its id, name, description and type, plus
 * the source type and the source field it comes from, by both name and id. No member checks or
 * derives anything, so a value is null until its setter runs.
 */
package kd.ai.chatbi.common.vo;

/**
 * 维度
 */
public class DimensionVO {

    private String id;
    private String name;
    private String desc;
    private String type;
    /**
     * sourceField and sourceFieldId are set separately, and nothing keeps them pointing at the
     * same field.
     */
    private String sourceField;
    private String sourceFieldId;
    private String sourceType;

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

    public String getSourceField() {
        return sourceField;
    }

    public void setSourceField(String sourceField) {
        this.sourceField = sourceField;
    }

    public String getSourceFieldId() {
        return sourceFieldId;
    }

    public void setSourceFieldId(String sourceFieldId) {
        this.sourceFieldId = sourceFieldId;
    }

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }
}
