/*
 * Builds the JSON for logging from a shallow copy of the map. Each sensitive key is split on dots
 * and followed down through nested maps. Every map on the way is copied before it is changed, so
 * the caller's maps are never modified. The final value is replaced with the mask.
 */
package kd.ai.chatbi.utils;

import com.alibaba.fastjson.JSONObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 日志脱敏：输出数据的 JSON，敏感键的值被遮盖，原数据不变
 */
public class LogSanitizer {

    private static final String MASK = "******";

    private LogSanitizer() {
    }

    /**
     * @param data          要输出的数据
     * @param sensitiveKeys 敏感键，可用 "a.b" 指向嵌套 Map 中的键
     */
    public static String toSafeJson(Map<String, ?> data, List<String> sensitiveKeys) {
        if (data == null) {
            return null;
        }
        // This copy is shallow: nested maps are still shared until mask copies the ones on a key's
        // path.
        Map<String, Object> copy = new LinkedHashMap<>(data);
        if (sensitiveKeys != null) {
            for (String key : sensitiveKeys) {
                // split takes a regex, hence the escaped dot: "a.b" becomes [a, b], and a key
                // without dots is one step.
                mask(copy, key.split("\\."), 0);
            }
        }
        return JSONObject.toJSONString(copy);
    }

    @SuppressWarnings("unchecked")
    private static void mask(Map<String, Object> map, String[] path, int idx) {
        String key = path[idx];
        if (!map.containsKey(key)) {
            return;
        }
        // A null value stays null instead of showing the mask.
        if (idx == path.length - 1) {
            if (map.get(key) != null) {
                map.put(key, MASK);
            }
            return;
        }
        Object child = map.get(key);
        // A path whose middle value is not a Map, such as a list, stops there and masks nothing.
        if (child instanceof Map) {
            // 逐层复制，避免改动调用方的数据
            Map<String, Object> childCopy = new LinkedHashMap<>((Map<String, Object>) child);
            map.put(key, childCopy);
            mask(childCopy, path, idx + 1);
        }
    }
}
