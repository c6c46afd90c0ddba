/*
 * Holds one piece of recalled knowledge: a name and value, extra attributes in a fastjson
 * JSONObject, a similarity score, and the kind of similarity that produced the score.
 */
package kd.ai.chatbi.common.vo;

import com.alibaba.fastjson.JSONObject;

/**
 * 召回的知识
 */
public class KnowledgeVO {

    private String name;
    private String value;
    private JSONObject extend;
    /**
     * A boxed Float, so it is null when no score was set; unboxing it to a float then throws
     * NullPointerException.
     */
    private Float score;
    private String similarityType;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public JSONObject getExtend() {
        return extend;
    }

    public void setExtend(JSONObject extend) {
        this.extend = extend;
    }

    public Float getScore() {
        return score;
    }

    public void setScore(Float score) {
        this.score = score;
    }

    public String getSimilarityType() {
        return similarityType;
    }

    public void setSimilarityType(String similarityType) {
        this.similarityType = similarityType;
    }
}
