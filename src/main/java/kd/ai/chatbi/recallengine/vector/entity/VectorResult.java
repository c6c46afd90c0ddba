/*
 * One search hit with its score, read-only once built. VDBVectorStoreService sorts results by
 * score, highest first, and tags each with the search mode actually used, so a hybrid request
 * without text is tagged vector.
 */
package kd.ai.chatbi.recallengine.vector.entity;

/**
 * 检索结果
 */
public class VectorResult {

    private Chunk chunk;

    private Float score;

    /**
     * 相似度类型：vector、fulltext、hybrid
     */
    private String similarityType;

    public VectorResult(Chunk chunk, Float score, String similarityType) {
        this.chunk = chunk;
        this.score = score;
        this.similarityType = similarityType;
    }

    public Chunk getChunk() {
        return chunk;
    }

    public Float getScore() {
        return score;
    }

    public String getSimilarityType() {
        return similarityType;
    }
}
