/*
 * Names one dimension of a metric by key, name, type and description, all plain strings with no
 * checks.
 */
package kd.ai.chatbi.common.vo;

/**
 * 指标维度
 */
public class MetricDimensionVO {

    /**
     * key is kept apart from name; nothing here derives one from the other.
     */
    private String key;
    private String name;
    private String type;
    private String desc;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
