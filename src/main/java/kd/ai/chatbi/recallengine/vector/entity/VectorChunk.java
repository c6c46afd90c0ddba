/*
 * Pairs a Chunk with its vector for writing. A plugin's preStore may replace either, and
 * VDBClientWrapper.upsert passes the array to the store document as it is.
 */
package kd.ai.chatbi.recallengine.vector.entity;

/**
 * 待写入向量库的知识及其向量
 */
public class VectorChunk {

    private Chunk chunk;

    private float[] vector;

    public VectorChunk(Chunk chunk, float[] vector) {
        this.chunk = chunk;
        this.vector = vector;
    }

    public Chunk getChunk() {
        return chunk;
    }

    public void setChunk(Chunk chunk) {
        this.chunk = chunk;
    }

    public float[] getVector() {
        return vector;
    }

    public void setVector(float[] vector) {
        this.vector = vector;
    }
}
