/*
 * Pairs a query text with its embedding. VDBVectorStoreService.search uses the text only for
 * full-text or hybrid searches, and uses the vector unless full-text is chosen.
 */
package kd.ai.chatbi.recallengine.vector.entity;

import java.io.Serializable;

/**
 * 文本的向量；originalText 供全文检索和混合检索使用
 */
public class EmbeddingVector implements Serializable {

    /**
     * A null or empty value counts as no text, so a full-text search with it returns nothing.
     */
    private String originalText;

    private float[] vector;

    public EmbeddingVector() {
    }

    public EmbeddingVector(String originalText, float[] vector) {
        this.originalText = originalText;
        this.vector = vector;
    }

    public String getOriginalText() {
        return originalText;
    }

    public void setOriginalText(String originalText) {
        this.originalText = originalText;
    }

    public float[] getVector() {
        return vector;
    }

    public void setVector(float[] vector) {
        this.vector = vector;
    }
}
