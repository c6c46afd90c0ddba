/*
 * Static facade whose methods pass straight through to CacheBusinessData with the same arguments.
 * It holds no state of its own and adds no checks, defaults or conversions.
 */
package kd.ai.chatbi.utils;

import kd.ai.chatbi.common.utils.CacheBusinessData;

/**
 * 缓存工具，与 CacheBusinessData 共用同一缓存
 */
public class CacheUtils {

    private CacheUtils() {
    }

    public static String get(String type, String key) {
        return CacheBusinessData.get(type, key);
    }

    /**
     * @param timeoutSeconds 有效期（秒）
     */
    public static void set(String type, String key, String value, int timeoutSeconds) {
        CacheBusinessData.set(type, key, value, timeoutSeconds);
    }

    public static void remove(String type, String key) {
        CacheBusinessData.remove(type, key);
    }
}
