/*
 * Combines an embedding service, the collection wrapper and an ordered list of plugins into save,
 * delete, count and search calls for knowledge chunks. Saving embeds the content when no vector is
 * given, runs every plugin's preStore and then upserts. Searching queries each entity, then
 * merges, filters, sorts and trims the hits before running every plugin's postSearch. Plugins sit
 * in a copy-on-write list, so each loop iterates a snapshot, and a plugin added mid-call takes
 * effect on the next call.
 */
package kd.ai.chatbi.recallengine.vector.vdb;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.ai.chatbi.recallengine.vector.embedding.EmbeddingModel;
import kd.ai.chatbi.recallengine.vector.embedding.EmbeddingService;
import kd.ai.chatbi.recallengine.vector.entity.Chunk;
import kd.ai.chatbi.recallengine.vector.entity.EmbeddingVector;
import kd.ai.chatbi.recallengine.vector.entity.VectorChunk;
import kd.ai.chatbi.recallengine.vector.entity.VectorResult;
import kd.ai.chatbi.recallengine.vector.plugin.VectorStorePlugin;

/**
 * 向量库服务：向量化、写入、删除和检索知识。线程安全。
 */
public class VDBVectorStoreService {

    public static final int SEARCH_VECTOR = 1;
    public static final int SEARCH_FULLTEXT = 2;
    public static final int SEARCH_HYBRID = 3;

    private final VDBClientWrapper client;

    private final EmbeddingService embeddingService;

    private final List<VectorStorePlugin> plugins = new CopyOnWriteArrayList<>();

    public VDBVectorStoreService(EmbeddingModel embeddingModel, VDBClientWrapper client) {
        this.client = client;
        this.embeddingService = new EmbeddingService(embeddingModel);
    }

    public void addVectorStorePlugin(VectorStorePlugin plugin) {
        plugins.add(plugin);
    }

    public EmbeddingService getEmbeddingService() {
        return embeddingService;
    }

    public void save(Chunk chunk) {
        save(chunk, embeddingService.embed(chunk.getContent()).getVector());
    }

    public void save(Chunk chunk, float[] vector) {
        // A mutable list, since plugins receive it and may change it.
        List<VectorChunk> vectorChunks = new ArrayList<>(Collections.singletonList(new VectorChunk(chunk, vector)));
        for (VectorStorePlugin plugin : plugins) {
            vectorChunks = plugin.preStore(vectorChunks);
        }
        client.upsert(vectorChunks);
    }

    public long deleteByFilter(String entityId, List<Long> knowledgeIds) {
        return client.deleteByKnowledgeIds(entityId, knowledgeIds);
    }

    public void dropCollection(String entityId) {
        client.dropCollection(entityId);
    }

    public long count(String entityId) {
        return client.count(entityId);
    }

    /**
     * 检索方式 1 向量（余弦相似度），2 全文（query 的 originalText），3 混合（两者得分的平均），其他值按向量检索。
     * 阈值为 -1 或空时不过滤。结果按得分降序，最多 topK 条，再交给插件处理。
     */
    public List<VectorResult> search(List<String> entityIds, List<Long> knowledgeIds, int topK, EmbeddingVector query, int searchType, Float threshold) {
        String text = null == query.getOriginalText() || query.getOriginalText().isEmpty() ? null : query.getOriginalText();
        float[] vector = query.getVector();
        String similarityType = "vector";
        // E.g. type 3 with text runs hybrid. Type 3 without text, and any type other than 2, fall
        // to the else branch, which drops the text and searches by vector only.
        if (SEARCH_FULLTEXT == searchType) {
            if (null == text) {
                // Full-text without text returns an empty list without querying the client.
                return new ArrayList<>();
            }
            vector = null;
            similarityType = "fulltext";
        } else if (SEARCH_HYBRID == searchType && null != text) {
            similarityType = "hybrid";
        } else {
            text = null;
        }
        List<VectorResult> results = new ArrayList<>();
        for (String entityId : entityIds) {
            // topK applies per entity here and again after merging; with two entities and topK 5,
            // up to ten hits are merged and the best five kept.
            for (Map.Entry<Chunk, Float> hit : client.search(entityId, vector, text, topK, knowledgeIds).entrySet()) {
                // A null threshold or one at most -1 keeps every hit, so -2 also disables
                // filtering; otherwise, with threshold 0.5, a score of 0.5 is kept and 0.49
                // dropped.
                if (null == threshold || threshold <= -1 || hit.getValue() >= threshold) {
                    results.add(new VectorResult(hit.getKey(), hit.getValue(), similarityType));
                }
            }
        }
        results.sort((a, b) -> Float.compare(b.getScore(), a.getScore()));
        if (results.size() > topK) {
            // Copying the sublist gives the plugins a list independent of the full one.
            results = new ArrayList<>(results.subList(0, topK));
        }
        for (VectorStorePlugin plugin : plugins) {
            results = plugin.postSearch(results);
        }
        return results;
    }
}
