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
}
