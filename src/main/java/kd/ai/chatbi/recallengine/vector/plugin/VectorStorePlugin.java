/*
 * Plugins run in the order they were added, and each receives the list the previous one returned.
 * The last list is what gets stored or returned.
 */
package kd.ai.chatbi.recallengine.vector.plugin;

import java.util.List;

import kd.ai.chatbi.recallengine.vector.entity.VectorChunk;
import kd.ai.chatbi.recallengine.vector.entity.VectorResult;

/**
 * 向量库插件：写入前处理知识，检索后处理结果（在调用线程上执行）
 */
public interface VectorStorePlugin {

    List<VectorResult> postSearch(List<VectorResult> results);

    List<VectorChunk> preStore(List<VectorChunk> vectorChunks);
}
