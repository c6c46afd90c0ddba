package kd.ai.chatbi.common.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map 构造工具
 */
public class MapUtils {

    private MapUtils() {
    }

    /**
     * 由交替的键、值构造可修改的有序 Map，值可为 null
     */
    @SuppressWarnings("unchecked")
    public static <K, V> Map<K, V> of(Object... keyValues) {
        if (keyValues.length % 2 != 0) {
            throw new IllegalArgumentException("MapUtils.of needs key/value pairs, got " + keyValues.length + " arguments");
        }
        Map<K, V> map = new LinkedHashMap<>(Math.max(4, keyValues.length));
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((K) keyValues[i], (V) keyValues[i + 1]);
        }
        return map;
    }

    /**
     * 一到三对键值时按实参推断键、值类型（在 stream 的 map 中也能得到 Map<String, String>）
     */
    public static <K, V> Map<K, V> of(K k1, V v1) {
        return of(new Object[]{k1, v1});
    }

    public static <K, V> Map<K, V> of(K k1, V v1, K k2, V v2) {
        return of(new Object[]{k1, v1, k2, v2});
    }

    public static <K, V> Map<K, V> of(K k1, V v1, K k2, V v2, K k3, V v3) {
        return of(new Object[]{k1, v1, k2, v2, k3, v3});
    }
}
