/*
 * Turns workflow DSL text into the in-memory graph that GraphEngine walks. parse loads the text
 * with SnakeYAML and keeps each node's config by id. It also finds the root start node, indexes
 * edges both by source and by target, and collects the variable lists. Last, it builds
 * LLMAnswerGenerateRouteHelp from the answer templates and the LLM node ids. All fields are filled
 * only inside parse, and the getters hand out the stored maps and lists themselves.
 */
package kd.ai.chatbi.flowengine.runtime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

import kd.ai.chatbi.flowengine.exception.FlowEngineException;
import kd.ai.chatbi.flowengine.nodes.NodeType;
import kd.ai.chatbi.flowengine.nodes.answer.LLMAnswerGenerateRouteHelp;

/**
 * A workflow graph read from the DSL (YAML or JSON): workflow.graph.nodes / edges, and the
 * conversation and environment variables. Sticky notes are left out. The root is the start node.
 */
public class Graph {
    private final Map<String, Map<String, Object>> nodeConfigs = new LinkedHashMap<>();
    private final Map<String, List<Edge>> edgesBySource = new HashMap<>();
    private final Map<String, List<Edge>> edgesByTarget = new HashMap<>();
    private final List<Map<String, Object>> conversationVariables = new ArrayList<>();
    private final List<Map<String, Object>> environmentVariables = new ArrayList<>();
    private String rootNodeId;
    private LLMAnswerGenerateRouteHelp llmAnswerGenerateRouteHelp;

    @SuppressWarnings("unchecked")
    public static Graph parse(String content) {
        if (content == null || content.trim().isEmpty()) {
            throw new FlowEngineException("Workflow content is empty");
        }
        // SafeConstructor builds only plain maps, lists and scalars, never arbitrary Java objects
        // named in the text.
        Object root = new Yaml(new SafeConstructor(new LoaderOptions())).load(content);
        // A root that is not a map, or one without workflow or workflow.graph, ends in the
        // exception below.
        Map<String, Object> workflow = root instanceof Map ? (Map<String, Object>) ((Map<String, Object>) root).get("workflow") : null;
        Map<String, Object> graphConfig = workflow == null ? null : (Map<String, Object>) workflow.get("graph");
        if (graphConfig == null) {
            throw new FlowEngineException("Workflow content has no workflow.graph");
        }
        Graph graph = new Graph();
        Map<String, String> answerTemplates = new LinkedHashMap<>();
        List<String> llmNodeIds = new ArrayList<>();
        // Missing or non-list nodes and edges read as empty through list(); with no nodes, the
        // start-node check below fails.
        for (Map<String, Object> node : list(graphConfig.get("nodes"))) {
            // Notes are left out of nodeConfigs, so the endpoint check below drops any edge that
            // touches them.
            if ("custom-note".equals(node.get("type"))) {
                continue;
            }
            // The config is copied so that storing the string id does not change the parsed map; a
            // numeric id 7 is stored as "7", and a missing id as "null".
            Map<String, Object> config = new LinkedHashMap<>(node);
            String id = String.valueOf(node.get("id"));
            config.put("id", id);
            Map<String, Object> data = (Map<String, Object>) node.get("data");
            if (data == null) {
                throw new FlowEngineException("Node " + id + " has no data");
            }
            // A repeated id replaces the earlier config.
            graph.nodeConfigs.put(id, config);
            String type = String.valueOf(data.get("type"));
            // Only a start node without a parentId can be the root; if there are several, the last
            // one in the list wins.
            if (NodeType.START.getValue().equals(type) && node.get("parentId") == null) {
                graph.rootNodeId = id;
            } else if (NodeType.ANSWER.getValue().equals(type)) {
                // A missing answer is kept as an empty template, so the node still appears in the
                // answer map.
                answerTemplates.put(id, data.get("answer") == null ? "" : String.valueOf(data.get("answer")));
            } else if (NodeType.LLM.getValue().equals(type)) {
                llmNodeIds.add(id);
            }
        }
        if (graph.rootNodeId == null) {
            throw new FlowEngineException("Workflow has no start node");
        }
        for (Map<String, Object> edgeConfig : list(graphConfig.get("edges"))) {
            // A missing sourceHandle becomes "source", the same handle GraphEngine uses when a
            // node names none.
            Edge edge = new Edge(String.valueOf(edgeConfig.get("source")), String.valueOf(edgeConfig.get("target")),
                    edgeConfig.get("sourceHandle") == null ? "source" : String.valueOf(edgeConfig.get("sourceHandle")));
            // Edges to or from unknown or left-out nodes are ignored without failing the parse.
            if (!graph.nodeConfigs.containsKey(edge.getSource()) || !graph.nodeConfigs.containsKey(edge.getTarget())) {
                continue;
            }
            graph.edgesBySource.computeIfAbsent(edge.getSource(), k -> new ArrayList<>()).add(edge);
            graph.edgesByTarget.computeIfAbsent(edge.getTarget(), k -> new ArrayList<>()).add(edge);
        }
        graph.conversationVariables.addAll(list(workflow.get("conversation_variables")));
        graph.environmentVariables.addAll(list(workflow.get("environment_variables")));
        graph.llmAnswerGenerateRouteHelp = new LLMAnswerGenerateRouteHelp(answerTemplates, llmNodeIds);
        return graph;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(Object value) {
        // The cast is unchecked; elements are not verified to be maps here.
        return value instanceof List ? (List<Map<String, Object>>) value : Collections.emptyList();
    }

    public String getRootNodeId() {
        return rootNodeId;
    }

    public Map<String, Object> getNodeConfig(String nodeId) {
        return nodeConfigs.get(nodeId);
    }

    @SuppressWarnings("unchecked")
    public String getNodeType(String nodeId) {
        // The node id must be known; an unknown id throws NullPointerException.
        return String.valueOf(((Map<String, Object>) nodeConfigs.get(nodeId).get("data")).get("type"));
    }

    public List<Edge> getOutgoingEdges(String nodeId) {
        // Nodes without edges get a shared empty list that cannot be modified.
        return edgesBySource.getOrDefault(nodeId, Collections.emptyList());
    }

    public List<Edge> getIncomingEdges(String nodeId) {
        return edgesByTarget.getOrDefault(nodeId, Collections.emptyList());
    }

    public List<Map<String, Object>> getConversationVariables() {
        return conversationVariables;
    }

    public List<Map<String, Object>> getEnvironmentVariables() {
        return environmentVariables;
    }

    public LLMAnswerGenerateRouteHelp getLlmAnswerGenerateRouteHelp() {
        return llmAnswerGenerateRouteHelp;
    }

    /**
     * An edge; sourceHandle says on which result of the source node it is taken.
     */
    public static class Edge {
        private final String source;
        private final String target;
        private final String sourceHandle;

        /**
         * Edge defines no equals or hashCode, so maps keyed by edges compare them by identity.
         * parse creates one object per DSL edge and puts that same object in both indexes, which
         * keeps GraphEngine's edgeTaken lookups consistent.
         */
        public Edge(String source, String target, String sourceHandle) {
            this.source = source;
            this.target = target;
            this.sourceHandle = sourceHandle;
        }

        public String getSource() {
            return source;
        }

        public String getTarget() {
            return target;
        }

        public String getSourceHandle() {
            return sourceHandle;
        }
    }
}
