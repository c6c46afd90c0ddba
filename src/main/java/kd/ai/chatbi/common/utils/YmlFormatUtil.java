/*
 * Converts a YAML document into a fastjson JSONObject: SnakeYAML parses the text into a Map,
 * Jackson turns that Map into a JsonNode tree, and the recursive helpers rebuild the tree as
 * nested JSONObject and JSONArray values. Objects and arrays keep their shape, while every scalar
 * leaf ends up as a string.
 */
package kd.ai.chatbi.common.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public class YmlFormatUtil {

        /**
         * Only the fields of the root are copied, so a root that is an array or a scalar yields an
         * empty JSONObject.
         */
        public static JSONObject rootJsonNodeToJSONObject(JsonNode node) {
            if (node == null) {
                throw new IllegalArgumentException("输入的JsonNode对象不能为空");
            }
            JSONObject jsonObject = new JSONObject();
            node.fields().forEachRemaining(entry -> {
                jsonObject.put(entry.getKey(), jsonNodeToJSONObject(entry.getValue()));
            });
            return jsonObject;
        }
        private static  Object  jsonNodeToJSONObject(JsonNode node) {
            if (node == null) {
                throw new IllegalArgumentException("输入的JsonNode对象不能为空");
            }
            if (node.isObject()) {
                return convertJsonObject(node);
            } else if (node.isArray()) {
                return convertJsonArray(node);
            } else {
                return handleOtherCases(node);
            }
        }
        private static JSONObject convertJsonObject(JsonNode node) {
            JSONObject jsonObject = new JSONObject();
            node.fields().forEachRemaining(entry -> {
                jsonObject.put(entry.getKey(), jsonNodeToJSONObject(entry.getValue()));
            });
            return jsonObject;
        }

        private static JSONArray convertJsonArray(JsonNode node) {
            JSONArray jsonArray = new JSONArray();

            node.forEach(item -> {
                jsonArray.add(jsonNodeToJSONObject(item));
            });

            return jsonArray;
        }

        private static Object handleOtherCases(JsonNode node) {
            // Numbers and booleans become their text, so port: 8080 yields "8080", and a YAML null
            // gives a single space.
            return node.asText(" ");
        }

        public static JSONObject convertYamlStringToJson(String yamlString) {
            // 使用SnakeYAML解析YAML字符串
            Yaml yaml = new Yaml(new SafeConstructor(new LoaderOptions()));

            // 将YAML解析为Java Map
            Map<String, Object> yamlMap = yaml.load(new ByteArrayInputStream(yamlString.getBytes(StandardCharsets.UTF_8)));

            // 创建ObjectMapper
            ObjectMapper objectMapper = new ObjectMapper();

            // 将Map转换为JsonNode
            JsonNode jsonNode = objectMapper.valueToTree(yamlMap);
			return rootJsonNodeToJSONObject(jsonNode);
        }

}
