// Stand-in for the embedding server: answers an embeddings request with deterministic vectors
// computed from the text (hashed character n-grams), so similar texts get close vectors.
package kd.ai.embedding;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.hash.Hashing;

import java.nio.charset.StandardCharsets;

/**
 * Served by the start at POST /v1/embeddings. Request {model, input (text or list of texts),
 * dimensions}; answer {object, model, data[{object, index, embedding[]}]}. Without dimensions the
 * vectors have 1024 elements.
 */
public class EmbeddingServer {

    private static final int DEFAULT_DIMENSION = 1024;

    private EmbeddingServer() {
    }

    public static boolean serves(String path) {
        return "/v1/embeddings".equals(path);
    }

    public static JSONObject answer(String requestBody) {
        JSONObject request = JSON.parseObject(requestBody);
        Object input = request.get("input");
        JSONArray texts = input instanceof JSONArray ? (JSONArray) input : new JSONArray();
        if (!(input instanceof JSONArray)) {
            texts.add(input);
        }
        int dimension = request.getIntValue("dimensions") > 0 ? request.getIntValue("dimensions") : DEFAULT_DIMENSION;
        JSONArray data = new JSONArray();
        for (int i = 0; i < texts.size(); i++) {
            JSONObject item = new JSONObject();
            item.put("object", "embedding");
            item.put("index", i);
            item.put("embedding", embed(texts.getString(i), dimension));
            data.add(item);
        }
        // No usage block with token counts is returned, unlike an OpenAI-style embeddings answer.
        JSONObject answer = new JSONObject();
        answer.put("object", "list");
        // The model name is echoed back unchecked, and the vectors are hashed n-grams, whereas an
        // OpenAI-style server embeds with the named model and rejects an unknown one.
        answer.put("model", request.getString("model"));
        answer.put("data", data);
        return answer;
    }

    /**
     * Each character unigram and bigram adds a signed weight to a hashed position; the result is
     * scaled to unit length.
     */
    static float[] embed(String text, int dimension) {
        float[] vector = new float[dimension];
        String t = null == text ? "" : text.toLowerCase().replaceAll("\\s+", "");
        for (int n = 1; n <= 2; n++) {
            for (int i = 0; i + n <= t.length(); i++) {
                int hash = Hashing.murmur3_32_fixed().hashString(t.substring(i, i + n), StandardCharsets.UTF_8).asInt();
                vector[Math.floorMod(hash, dimension)] += (hash >>> 31 == 0 ? 1f : -1f) * n;
            }
        }
        double norm = 0;
        for (float v : vector) {
            norm += v * v;
        }
        if (norm > 0) {
            for (int i = 0; i < dimension; i++) {
                vector[i] = (float) (vector[i] / Math.sqrt(norm));
            }
        }
        return vector;
    }
}
