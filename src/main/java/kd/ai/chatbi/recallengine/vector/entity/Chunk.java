/*
 * Holds one piece of knowledge on its way into and out of the vector store. VDBClientWrapper picks
 * the collection by entityId, stores id, content, knowledgeId and businessId with the vector, and
 * builds a fresh Chunk from each search hit. It never stores extendContent.
 */
package kd.ai.chatbi.recallengine.vector.entity;

import java.io.Serializable;

/**
 * 向量库中的一段知识
 */
public class Chunk implements Serializable {

    /**
     * 所属实体（集合），如 topic_1、ds_1
     */
    private String entityId;

    /**
     * 唯一标识：类型_知识id_业务id
     */
    private String id;

    /**
     * Stored as a document field, and search reads it back as a String whatever its stored form.
     */
    private String businessId;

    /**
     * Stored as a document field that deletes and search filters match on; search parses it back
     * with Long.valueOf.
     */
    private Long knowledgeId;

    /**
     * 向量化的文本
     */
    private String content;

    /**
     * 附属信息（JSON），检索后由插件填充
     */
    private String extendContent;

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getBusinessId() {
        return businessId;
    }

    public void setBusinessId(String businessId) {
        this.businessId = businessId;
    }

    public Long getKnowledgeId() {
        return knowledgeId;
    }

    public void setKnowledgeId(Long knowledgeId) {
        this.knowledgeId = knowledgeId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getExtendContent() {
        return extendContent;
    }

    public void setExtendContent(String extendContent) {
        this.extendContent = extendContent;
    }
}
