package kd.ai.chatbi.common.utils;

import kd.ai.chatbi.utils.LocalCacheUtil;

/**
 * 业务数据缓存：按类型分区存放字符串值，带有效期；h 系列方法使用独立的命名空间
 */
public class CacheBusinessData {

    private static final String REGION_PREFIX = "cbi_business_data:";
    private static final String HASH_REGION_PREFIX = "cbi_business_hash:";

    private CacheBusinessData() {
    }

    public static String get(String type, String key) {
        return (String) LocalCacheUtil.getCacheByKey(REGION_PREFIX + type, key);
    }

    /**
     * @param timeoutSeconds 有效期（秒）
     */
    public static void set(String type, String key, String value, int timeoutSeconds) {
        LocalCacheUtil.setCacheByKey(REGION_PREFIX + type, key, value, timeoutSeconds);
    }

    public static void remove(String type, String key) {
        LocalCacheUtil.removeCacheByKey(REGION_PREFIX + type, key);
    }

    public static String hget(String type, String key) {
        return (String) LocalCacheUtil.getCacheByKey(HASH_REGION_PREFIX + type, key);
    }

    public static void hset(String type, String key, String value, int timeoutSeconds) {
        LocalCacheUtil.setCacheByKey(HASH_REGION_PREFIX + type, key, value, timeoutSeconds);
    }
}
