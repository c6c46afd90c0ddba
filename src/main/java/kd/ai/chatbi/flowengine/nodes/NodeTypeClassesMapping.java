/*
 * Resolves which BaseNode subclass runs a node type in a given version. A static block registers
 * the built-in classes as version "1". Applications may add more versions or types, such as LLM,
 * through updateVersionMap. Both methods are synchronized because the inner TreeMaps are not
 * thread-safe.
 */
package kd.ai.chatbi.flowengine.nodes;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import kd.ai.chatbi.flowengine.nodes.answer.AnswerNode;
import kd.ai.chatbi.flowengine.nodes.assigner.AssignerNode;
import kd.ai.chatbi.flowengine.nodes.base.BaseNode;
import kd.ai.chatbi.flowengine.nodes.codeexecutor.CodeNode;
import kd.ai.chatbi.flowengine.nodes.end.EndNode;
import kd.ai.chatbi.flowengine.nodes.httprequest.HttpRequestNode;
import kd.ai.chatbi.flowengine.nodes.start.StartNode;
import kd.ai.chatbi.flowengine.nodes.tool.ToolNode;

/**
 * The node class for each node type and version. The built-in nodes are registered as version
 * "1"; LLM nodes have no built-in class and must be registered by the application.
 */
public class NodeTypeClassesMapping {
    /**
     * Versions are ordered as strings, so "latest" means the greatest string: "9" sorts after
     * "10", and asking for "latest" among "9" and "10" gives "9".
     */
    private static final Map<NodeType, TreeMap<String, Class<? extends BaseNode>>> MAPPING = new ConcurrentHashMap<>();

    static {
        updateVersionMap(NodeType.START, StartNode.class, "1");
        updateVersionMap(NodeType.END, EndNode.class, "1");
        updateVersionMap(NodeType.ANSWER, AnswerNode.class, "1");
        updateVersionMap(NodeType.CODE, CodeNode.class, "1");
        updateVersionMap(NodeType.HTTP_REQUEST, HttpRequestNode.class, "1");
        updateVersionMap(NodeType.TOOL, ToolNode.class, "1");
        updateVersionMap(NodeType.VARIABLE_ASSIGNER, AssignerNode.class, "1");
    }

    /**
     * Putting an existing version replaces its class, so an application can override a built-in
     * node by registering version "1" again.
     */
    public static synchronized void updateVersionMap(NodeType type, Class<? extends BaseNode> clazz, String version) {
        MAPPING.computeIfAbsent(type, k -> new TreeMap<>()).put(version, clazz);
    }

    /**
     * The class of the given version, else of the latest version; null when the type has none.
     */
    public static synchronized Class<? extends BaseNode> get(NodeType type, String version) {
        TreeMap<String, Class<? extends BaseNode>> versions = MAPPING.get(type);
        if (versions == null || versions.isEmpty()) {
            return null;
        }
        // A null or unregistered version falls back to the greatest version. For example, asking
        // for "2" when only "1" exists returns the "1" class.
        Class<? extends BaseNode> clazz = version == null ? null : versions.get(version);
        return clazz != null ? clazz : versions.lastEntry().getValue();
    }
}
