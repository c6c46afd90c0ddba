/*
 * Stores the values of one run in a two-level map, node id to variable name to Segment, wrapping
 * every raw value through Segment.of on add. get resolves a selector, digging into object values
 * and JSON text when the selector is longer than two. convertTemplate finds references with
 * VariableTemplateParser.REGEX and renders each through get and Segment.getText.
 */
package kd.ai.chatbi.flowengine.variable;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;

import kd.ai.chatbi.flowengine.variable.segment.Segment;

/**
 * The values of a run, by [node id, variable name]. Reserved node ids: "sys", "conversation",
 * "env". A longer selector digs into object values.
 */
public class VariablePool {
    public static final String SYSTEM_NODE_ID = "sys";
    public static final String CONVERSATION_NODE_ID = "conversation";
    public static final String ENVIRONMENT_NODE_ID = "env";

    /**
     * Both levels are ConcurrentHashMap, so node ids and names may not be null; a null value is
     * still stored, because Segment.of turns it into NoneSegment.
     */
    private final Map<String, Map<String, Segment>> variables = new ConcurrentHashMap<>();

    public void add(List<String> selector, Object value) {
        // Uses only the first two elements; a shorter list throws IndexOutOfBoundsException and
        // any further elements are ignored.
        add(selector.get(0), selector.get(1), value);
    }

    public void add(String nodeId, String name, Object value) {
        // Adding the same node id and name again replaces the earlier segment.
        variables.computeIfAbsent(nodeId, k -> new ConcurrentHashMap<>()).put(name, Segment.of(value));
    }

    public void addAll(String nodeId, Map<String, Object> values) {
        if (values != null) {
            values.forEach((name, value) -> add(nodeId, name, value));
        }
    }

    /**
     * Returns null when absent.
     */
    public Segment get(List<String> selector) {
        if (selector == null || selector.size() < 2) {
            return null;
        }
        Map<String, Segment> node = variables.get(selector.get(0));
        if (node == null) {
            return null;
        }
        Segment segment = node.get(selector.get(1));
        // Each extra element is a key into the current value; with result held as the text
        // {"data":{"total":3}}, the selector [llm, result, data, total] parses it, takes data,
        // then total, and returns a NumberSegment of 3.
        for (int i = 2; i < selector.size() && segment != null; i++) {
            Object value = segment.toObject();
            if (value instanceof String) {
                try {
                    // Text that fails to parse ends the lookup with null.
                    value = JSON.parse((String) value);
                } catch (Exception e) {
                    return null;
                }
            }
            // Lists, numbers and text that parses to anything but an object also give null, so
            // array elements cannot be reached by position.
            if (!(value instanceof Map)) {
                return null;
            }
            Map<?, ?> map = (Map<?, ?>) value;
            // An absent key returns null, while a key present with a null value gives NoneSegment,
            // so the two cases stay distinct.
            if (!map.containsKey(selector.get(i))) {
                return null;
            }
            segment = Segment.of(map.get(selector.get(i)));
        }
        return segment;
    }

    /**
     * Replaces every {{#node.var#}} with the text of its value; a missing value becomes "".
     */
    public String convertTemplate(String template) {
        if (template == null) {
            return null;
        }
        Matcher matcher = VariableTemplateParser.REGEX.matcher(template);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String variable = matcher.group(1);
            // The group is "#node.var#"; the hashes are cut off and the path is split on dots,
            // just as VariableTemplateParser does it.
            Segment segment = get(Arrays.asList(variable.substring(1, variable.length() - 1).split("\\.")));
            // quoteReplacement stops a $ or \ inside a value from being read as a group reference.
            matcher.appendReplacement(result, Matcher.quoteReplacement(segment == null ? "" : segment.getText()));
        }
        // Copies the text after the last match; a template with no reference comes back unchanged.
        matcher.appendTail(result);
        return result.toString();
    }
}
