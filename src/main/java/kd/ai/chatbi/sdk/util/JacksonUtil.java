/*
 * Wraps one shared Jackson ObjectMapper: fromJson maps text onto a class, and isJsonObject tests
 * whether text parses to a JSON object.
 */
package kd.ai.chatbi.sdk.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import kd.bos.exception.KDBizException;

/**
 * JSON reading with Jackson.
 */
public class JacksonUtil {

    /**
     * One mapper serves every call; an ObjectMapper can be shared across threads once configured,
     * and nothing here reconfigures it.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private JacksonUtil() {
    }

    /**
     * Reads the JSON into the class; text that is not such JSON throws KDBizException.
     */
    public static <T> T fromJson(String json, Class<T> cls) {
        try {
            return MAPPER.readValue(json, cls);
        } catch (IOException e) {
            // Only the message is passed on; the Jackson exception is not attached as the cause.
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * True when the text is one JSON object.
     */
    public static boolean isJsonObject(String json) {
        if (json == null) {
            return false;
        }
        try {
            JsonNode node = MAPPER.readTree(json);
            // Arrays, strings, numbers and unparsable text all give false.
            return node != null && node.isObject();
        } catch (IOException e) {
            return false;
        }
    }
}
