/*
 * Maps store operations for an entity onto one collection of the vector database client, and
 * converts between Chunk and the client's documents. Every method derives the collection name the
 * same way from entityId, model name and dimension. So writes, deletes, counts and searches for
 * one entity meet in the same collection only while those two settings stay the same. Only upsert
 * creates collections.
 */
package kd.ai.chatbi.recallengine.vector.vdb;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.ai.chatbi.recallengine.vector.entity.Chunk;
import kd.ai.chatbi.recallengine.vector.entity.VectorChunk;
import kd.ai.vdb.VDBClient;
import kd.ai.vdb.VDBDocument;
import kd.ai.vdb.VDBHit;

/**
 * 向量库客户端适配：实体对应的集合名带上模型名和维度，使不同模型的向量互不混用
 */
public class VDBClientWrapper {

    /**
     * Field names written in upsert and read back in search; deletes and filters also use
     * KNOWLEDGE_ID, so renaming them stops matching documents already stored under the old names.
     */
    private static final String ENTITY_ID = "entityId";
    private static final String KNOWLEDGE_ID = "knowledgeId";
    private static final String BUSINESS_ID = "businessId";

    private final VDBClient client;

    private final Integer dimension;

    private final String modelName;

    public VDBClientWrapper(VDBClient client, Integer dimension, String modelName) {
        this.client = client;
        this.dimension = dimension;
        this.modelName = modelName;
    }

    public void upsert(List<VectorChunk> vectorChunks) {
        // Chunks are grouped by entityId so each collection is created and written once per call;
        // e.g. three chunks for topic_1 and one for ds_1 give two upserts.
        Map<String, List<VDBDocument>> collectionDocs = new HashMap<>();
        for (VectorChunk vectorChunk : vectorChunks) {
            Chunk chunk = vectorChunk.getChunk();
            Map<String, Object> fields = new HashMap<>(4);
            fields.put(ENTITY_ID, chunk.getEntityId());
            fields.put(KNOWLEDGE_ID, chunk.getKnowledgeId());
            fields.put(BUSINESS_ID, chunk.getBusinessId());
            collectionDocs.computeIfAbsent(chunk.getEntityId(), k -> new ArrayList<>())
                    .add(new VDBDocument(chunk.getId(), vectorChunk.getVector(), chunk.getContent(), fields));
        }
        collectionDocs.forEach((entityId, docs) -> {
            // Creation comes before the upsert because the collection may not exist yet; groups
            // are processed in HashMap iteration order, which is not fixed.
            client.createCollectionIfAbsent(collectionName(entityId), dimension);
            client.upsert(collectionName(entityId), docs);
        });
    }

    public long deleteByKnowledgeIds(String entityId, Collection<Long> knowledgeIds) {
        return client.delete(collectionName(entityId), KNOWLEDGE_ID, knowledgeIds);
    }

    public void dropCollection(String entityId) {
        client.dropCollection(collectionName(entityId));
    }

    public long count(String entityId) {
        return client.count(collectionName(entityId));
    }

    /**
     * 检索一个实体：只有向量时按余弦相似度，只有文本时按全文，两者都有时混合；knowledgeIds 为空时不过滤
     */
    public Map<Chunk, Float> search(String entityId, float[] vector, String text, int topK, Collection<Long> knowledgeIds) {
        Map<String, Collection<?>> filter = new HashMap<>(2);
        // A null or empty id list leaves the filter map empty rather than null, and the empty map
        // is still passed to the client.
        if (null != knowledgeIds && !knowledgeIds.isEmpty()) {
            filter.put(KNOWLEDGE_ID, knowledgeIds);
        }
        // LinkedHashMap keeps the client's hit order; Chunk has no equals or hashCode, so every
        // hit gets its own entry.
        Map<Chunk, Float> results = new LinkedHashMap<>();
        for (VDBHit hit : client.search(collectionName(entityId), vector, text, topK, filter)) {
            VDBDocument doc = hit.getDocument();
            Chunk chunk = new Chunk();
            chunk.setEntityId(entityId);
            chunk.setId(doc.getId());
            chunk.setContent(doc.getText());
            Object knowledgeId = doc.getFields().get(KNOWLEDGE_ID);
            // Values are converted through their string form, so a number stored as Integer or as
            // String reads back as Long; a non-numeric value throws NumberFormatException.
            chunk.setKnowledgeId(null == knowledgeId ? null : Long.valueOf(knowledgeId.toString()));
            Object businessId = doc.getFields().get(BUSINESS_ID);
            chunk.setBusinessId(null == businessId ? null : businessId.toString());
            results.put(chunk, hit.getScore());
        }
        return results;
    }

    /**
     * E.g. entity topic_1, model m and dimension 768 give topic_1_m_768.
     */
    private String collectionName(String entityId) {
        return entityId + "_" + modelName + "_" + dimension;
    }
}
