/*
 * Wraps a built card in a type and data map and serializes it with fastjson. CUIEnum cards use
 * their enum code, and thinking cards use the fixed type think.
 */
package kd.ai.chatbi.sdk.cui.base.convert;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.ai.chatbi.sdk.cui.base.dto.BaseVO;
import kd.ai.chatbi.sdk.cui.base.enums.CUIEnum;
import kd.ai.chatbi.sdk.cui.think.vo.ThinkVO;

/**
 * Card JSON for the chat front end: {"type": card type, "data": card}.
 */
public class CUIConvert {

    public static final String THINK_TYPE = "think";

    private CUIConvert() {
    }

    public static String convertToCUIJson(CUIEnum type, BaseVO card) {
        return toJson(type.getCode(), card);
    }

    public static String convertToThinkCUIJson(ThinkVO card) {
        return toJson(THINK_TYPE, card);
    }

    private static String toJson(String type, Object card) {
        // LinkedHashMap keeps type before data in the map; circular reference detection is off, so
        // repeated objects are written in full.
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("type", type);
        json.put("data", card);
        return JSON.toJSONString(json, SerializerFeature.DisableCircularReferenceDetect);
    }
}
