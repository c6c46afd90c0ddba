/*
 * Executes one parsed Graph. The constructor creates a fresh variable pool and fills it with
 * system, environment and conversation variables. run drains a FIFO queue that starts at the root
 * node: it creates each node by reflection, runs it, and marks each outgoing edge taken or not by
 * the handle the node returned. decide moves a target onto the queue once all its incoming edges
 * are decided, and spreads skips forward. edgeTaken is the state run and decide share; nothing in
 * this class is synchronized.
 */
package kd.ai.chatbi.flowengine.runtime;

import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Constructor;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.ai.chatbi.flowengine.api.RequestContext;
import kd.ai.chatbi.flowengine.nodes.NodeType;
import kd.ai.chatbi.flowengine.nodes.NodeTypeClassesMapping;
import kd.ai.chatbi.flowengine.nodes.base.BaseNode;
import kd.ai.chatbi.flowengine.runtime.entities.GraphRuntimeState;
import kd.ai.chatbi.flowengine.runtime.entities.NodeRunResult;
import kd.ai.chatbi.flowengine.runtime.entities.WorkflowNodeExecutionStatus;
import kd.ai.chatbi.flowengine.variable.SystemVariableKey;
import kd.ai.chatbi.flowengine.variable.VariablePool;

/**
 * Runs one graph from its start node, one node at a time. A node runs once all its incoming edges
 * are decided and at least one was taken; the edges taken from a node are those whose
 * sourceHandle is the node's result handle ("source" unless the node says otherwise). A node none
 * of whose incoming edges was taken is skipped, and so are the edges leaving it.
 */
public class GraphEngine {
    public static final String MAIN_FLOW_TYPE = "workflow";
    public static final String TOOL_FLOW_TYPE = "tool";
    /**
     * ToolNode refuses to start a sub-workflow from a graph whose depth has reached this value.
     */
    public static final int MAX_CALL_DEPTH = 5;

    private final Graph graph;
    private final GraphInitParams graphInitParams;
    private final GraphRuntimeState graphRuntimeState;
    private final GraphRunContext graphRunContext;
    /**
     * An absent key means undecided, TRUE means taken and FALSE means not taken; keys compare by
     * identity.
     */
    private final Map<Graph.Edge, Boolean> edgeTaken = new HashMap<>();

    public GraphEngine(Graph graph, GraphInitParams graphInitParams, RunContext runContext) {
        this.graph = graph;
        this.graphInitParams = graphInitParams;
        // Each engine has its own pool, so a sub-workflow never sees the parent's node outputs.
        this.graphRuntimeState = new GraphRuntimeState(new VariablePool());
        this.graphRunContext = new GraphRunContext(runContext);
        initVariables(runContext);
    }

    private void initVariables(RunContext runContext) {
        VariablePool pool = graphRuntimeState.getVariablePool();
        RequestContext request = runContext.getRequestContext();
        if (request.getSystemVariables() != null) {
            pool.addAll(VariablePool.SYSTEM_NODE_ID, request.getSystemVariables());
        }
        addSystemVariable(pool, SystemVariableKey.QUERY, request.getQuery());
        addSystemVariable(pool, SystemVariableKey.CONVERSATION_ID, request.getConversationId());
        addSystemVariable(pool, SystemVariableKey.WORKFLOW_ID, request.getFlowId());
        addSystemVariable(pool, SystemVariableKey.WORKFLOW_RUN_ID, runContext.getFlowInstanceId());
        // The user id is added only when the request supplies a non-null "user".
        if (request.getSystemVariables() != null && request.getSystemVariables().get("user") != null) {
            addSystemVariable(pool, SystemVariableKey.USER_ID, request.getSystemVariables().get("user"));
        }
        for (Map<String, Object> variable : graph.getEnvironmentVariables()) {
            pool.add(VariablePool.ENVIRONMENT_NODE_ID, String.valueOf(variable.get("name")), variable.get("value"));
        }
        // Without declared conversation variables, the storage is never queried.
        if (graph.getConversationVariables().isEmpty()) {
            return;
        }
        Map<String, Object> values = new HashMap<>();
        for (Map<String, Object> variable : graph.getConversationVariables()) {
            values.put(String.valueOf(variable.get("name")), variable.get("value"));
        }
        // DSL values are defaults, and a stored value replaces one only for a declared name.
        // Declared {count: 0} with stored {"name":"count","value":3} and {"name":"x"} gives count
        // = 3, and x is ignored.
        List<String> stored = runContext.getConversationStorage().queryVariableJsons(request.getConversationId(), request.getExtraData());
        for (String json : stored) {
            JSONObject variable = JSONObject.parseObject(json);
            if (variable != null && values.containsKey(variable.getString("name"))) {
                values.put(variable.getString("name"), variable.get("value"));
            }
        }
        pool.addAll(VariablePool.CONVERSATION_NODE_ID, values);
    }

    private static void addSystemVariable(VariablePool pool, SystemVariableKey key, Object value) {
        // Each system variable is stored under both the enum name and its value, so a selector may
        // use either.
        pool.add(VariablePool.SYSTEM_NODE_ID, key.name(), value);
        pool.add(VariablePool.SYSTEM_NODE_ID, key.getValue(), value);
    }

    public GraphRuntimeState getGraphRuntimeState() {
        return graphRuntimeState;
    }

    /**
     * Runs the graph. The result is a failure when a node ends FAILED (its error in the message)
     * or when a node cannot be created.
     */
    public GraphRunResult run() {
        Deque<String> ready = new ArrayDeque<>();
        ready.add(graph.getRootNodeId());
        // Holds the node that ran last in queue order, which with parallel branches need not be a
        // predecessor of the next node.
        String previousNodeId = null;
        while (!ready.isEmpty()) {
            String nodeId = ready.poll();
            BaseNode<?> node;
            try {
                node = createNode(nodeId, previousNodeId);
            } catch (Exception e) {
                // A node that cannot be created, through an unknown type or version or a
                // reflection failure, ends the run with the exception's message.
                return GraphRunResult.fail(e.getMessage(), graphRuntimeState);
            }
            NodeRunResult result = node.run(graphRunContext);
            // The first FAILED node ends the run; nodes still in the queue never run.
            if (result.getStatus() == WorkflowNodeExecutionStatus.FAILED) {
                String title = node.getNodeData().getTitle() != null ? node.getNodeData().getTitle() : nodeId;
                return GraphRunResult.fail("Node " + title + " run failed: " + result.getError(), graphRuntimeState);
            }
            previousNodeId = nodeId;
            // For example, a node returning handle "true" takes only its edges whose sourceHandle
            // is "true"; all its other edges are marked not taken.
            String handle = result.getEdgeSourceHandle() != null ? result.getEdgeSourceHandle() : "source";
            for (Graph.Edge edge : graph.getOutgoingEdges(nodeId)) {
                edgeTaken.put(edge, handle.equals(edge.getSourceHandle()));
                decide(edge.getTarget(), ready);
            }
        }
        // The queue empties once every reachable branch has run or been skipped; a run that
        // reaches no end node still counts as success.
        return GraphRunResult.success(graphRuntimeState);
    }

    private void decide(String nodeId, Deque<String> ready) {
        boolean anyTaken = false;
        for (Graph.Edge edge : graph.getIncomingEdges(nodeId)) {
            Boolean taken = edgeTaken.get(edge);
            // The call made when the missing edge is decided looks again. Only the call after the
            // last incoming edge is decided gets past this loop, so in an acyclic graph each node
            // is queued or skipped exactly once.
            if (taken == null) {
                return;
            }
            anyTaken |= taken;
        }
        if (anyTaken) {
            ready.add(nodeId);
            return;
        }
        // Skips spread forward: if A→B is not taken, B is skipped and B→C is marked not taken, yet
        // C still runs if another edge D→C is taken.
        for (Graph.Edge edge : graph.getOutgoingEdges(nodeId)) {
            edgeTaken.put(edge, Boolean.FALSE);
            decide(edge.getTarget(), ready);
        }
    }

    @SuppressWarnings("unchecked")
    private BaseNode<?> createNode(String nodeId, String previousNodeId) throws Exception {
        Map<String, Object> config = graph.getNodeConfig(nodeId);
        Map<String, Object> data = (Map<String, Object>) config.get("data");
        // A type unknown to NodeType gives null and leads to the exception below.
        NodeType type = NodeType.fromValue(String.valueOf(data.get("type")));
        Class<? extends BaseNode> clazz = type == null ? null
                : NodeTypeClassesMapping.get(type, data.get("version") == null ? "1" : String.valueOf(data.get("version")));
        if (clazz == null) {
            throw new IllegalStateException("Unsupported node type: " + data.get("type"));
        }
        // Every node class must declare a public constructor with exactly these parameter types.
        Constructor<? extends BaseNode> constructor = clazz.getConstructor(String.class, Map.class, GraphInitParams.class,
                Graph.class, GraphRuntimeState.class, String.class, String.class);
        // Each created node gets a new random id, and the thread pool id is always null here.
        return constructor.newInstance(UUID.randomUUID().toString(), config, graphInitParams, graph,
                graphRuntimeState, previousNodeId, null);
    }

    /**
     * How a graph run ended: success or the error, the end outputs and the answer text sent.
     */
    public static class GraphRunResult {
        private final boolean success;
        private final String error;
        private final Map<String, Object> outputs;
        private final String answer;

        private GraphRunResult(boolean success, String error, GraphRuntimeState state) {
            this.success = success;
            this.error = error;
            // Outputs and answer are read from the state when the result is built, on failure as
            // well, so a failed run still reports what the earlier nodes produced.
            this.outputs = state.getOutputs();
            this.answer = state.getAnswer();
        }

        static GraphRunResult success(GraphRuntimeState state) {
            return new GraphRunResult(true, null, state);
        }

        static GraphRunResult fail(String error, GraphRuntimeState state) {
            return new GraphRunResult(false, error, state);
        }

        public boolean isSuccess() {
            return success;
        }

        public String getError() {
            return error;
        }

        public Map<String, Object> getOutputs() {
            return outputs;
        }

        public String getAnswer() {
            return answer;
        }
    }
}
