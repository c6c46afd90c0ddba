/*
 * Names the embedding model and holds its vector dimension. The dimension starts at 1024 and is
 * overwritten in place when configuration supplies a positive value, so every holder of the
 * constant sees the change.
 */
package kd.ai.chatbi.recallengine.vector.embedding;

/**
 * 向量模型。CHATBI_EMBEDDING 为 gai_cbi_config 配置的 HTTP 向量服务，其维度取自配置。
 */
public enum EmbeddingModel {

    CHATBI_EMBEDDING("chatbi_embedding", 1024);

    private final String modelName;

    /**
     * 进程内共享，由配置更新
     */
    private volatile Integer dimension;

    EmbeddingModel(String modelName, Integer dimension) {
        this.modelName = modelName;
        this.dimension = dimension;
    }

    public String getModelName() {
        return modelName;
    }

    public Integer getDimension() {
        return dimension;
    }

    public void setDimension(Integer dimension) {
        this.dimension = dimension;
    }
}
