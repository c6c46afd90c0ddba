/*
 * Keeps one ConcurrentHashMap per region inside a static ConcurrentHashMap, and each value is
 * wrapped with an absolute expiry time in milliseconds. Expiry is lazy: an expired entry stays in
 * memory until a read of that key finds it and removes it. Empty region maps are never removed. A
 * null region throws NullPointerException, because ConcurrentHashMap rejects null keys.
 */
package kd.ai.chatbi.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 本地（JVM 内）缓存：按区域存放，条目到期后视为不存在
 */
public class LocalCacheUtil {

    /**
     * 未指定时长时的默认有效期（秒）
     */
    private static final int DEFAULT_TIMEOUT_SECONDS = 24 * 60 * 60;

    /**
     * Created per region on first write; reads of a region never written return null without
     * creating it.
     */
    private static final Map<String, Map<String, Entry>> REGIONS = new ConcurrentHashMap<>();

    private LocalCacheUtil() {
    }

    public static Object getCacheByKey(String region, String key) {
        Entry entry = getEntry(region, key);
        return entry == null ? null : entry.value;
    }

    public static void setCacheByKey(String region, String key, Object value) {
        setCacheByKey(region, key, value, DEFAULT_TIMEOUT_SECONDS);
    }

    /**
     * @param timeoutSeconds 有效期（秒）
     */
    public static void setCacheByKey(String region, String key, Object value, int timeoutSeconds) {
        // A null key is ignored rather than stored, since ConcurrentHashMap rejects null keys.
        if (key == null) {
            return;
        }
        // Storing null acts as a delete, because ConcurrentHashMap cannot hold null values.
        if (value == null) {
            removeCacheByKey(region, key);
            return;
        }
        // The expiry is now + timeoutSeconds * 1000, e.g. 60 gives now + 60000 ms. The 1000L makes
        // the multiplication long, so large timeouts do not overflow int. A timeout of zero or
        // less makes the entry count as expired on the next read.
        REGIONS.computeIfAbsent(region, r -> new ConcurrentHashMap<>())
                .put(key, new Entry(value, System.currentTimeMillis() + timeoutSeconds * 1000L));
    }

    public static void removeCacheByKey(String region, String key) {
        Map<String, Entry> entries = REGIONS.get(region);
        if (entries != null && key != null) {
            entries.remove(key);
        }
    }

    /**
     * 是否存在未过期的条目
     */
    public static boolean checkIsInCache(String region, String key) {
        return getEntry(region, key) != null;
    }

    private static Entry getEntry(String region, String key) {
        Map<String, Entry> entries = REGIONS.get(region);
        if (entries == null || key == null) {
            return null;
        }
        Entry entry = entries.get(key);
        // An entry is expired when its expiry time is at or before now. remove(key, entry) deletes
        // the key only if it still maps to this same entry, so a fresh value put by another thread
        // in between is kept.
        if (entry != null && entry.expireAt <= System.currentTimeMillis()) {
            entries.remove(key, entry);
            return null;
        }
        return entry;
    }

    private static final class Entry {
        private final Object value;
        private final long expireAt;

        private Entry(Object value, long expireAt) {
            this.value = value;
            this.expireAt = expireAt;
        }
    }
}
