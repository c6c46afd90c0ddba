/*
 * Holds a process-wide, thread-safe map from a string key to a blocking queue of LLM callback
 * messages; callers register a queue with putLocalCache, look it up with getLocalCache, and must
 * call removeLocalCache when done, since entries never expire.
 */
package kd.ai.chatbi.engine.aicc.util;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import kd.ai.chatbi.engine.aicc.model.LLMCallbackMessage;

/**
 * 本地缓存工具类
 *
 */
public class LocalCacheUtil {
    private static final Map<String, LinkedBlockingQueue<LLMCallbackMessage>> cacheMap = new ConcurrentHashMap<>();
    private static final String region = UUID.randomUUID().toString();

    public static LinkedBlockingQueue<LLMCallbackMessage> getLocalCache(String key) {
        return cacheMap.get(key);
    }

    public static void putLocalCache(String key, LinkedBlockingQueue<LLMCallbackMessage> blockingQueue) {
        cacheMap.put(key, blockingQueue);
    }

    public static void removeLocalCache(String key) {
        cacheMap.remove(key);
    }
}
