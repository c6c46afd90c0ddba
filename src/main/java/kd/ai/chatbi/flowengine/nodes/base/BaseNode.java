/*
 * Runs one node instance of a workflow graph. Subclasses supply _run, and run wraps it with
 * retries, the node's error strategy, one end event and the write of outputs into the shared
 * variable pool. The constructor fixes the node's identity and binds the raw config's "data" entry
 * to the typed node data. Control goes from run to runOnce, which turns exceptions and null into
 * FAILED results, then through pause between attempts, applyErrorStrategy and publishEnd, and
 * finally to the variable pool. The helpers generateAnswer and emitMessage let subclasses build
 * text from route chunks and stream it out while the node runs.
 */
package kd.ai.chatbi.flowengine.nodes.base;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.chatbi.flowengine.event.MessageEvent;
import kd.ai.chatbi.flowengine.event.NodeEndEvent;
import kd.ai.chatbi.flowengine.nodes.NodeType;
import kd.ai.chatbi.flowengine.nodes.answer.GenerateRouteChunk;
import kd.ai.chatbi.flowengine.runtime.Graph;
import kd.ai.chatbi.flowengine.runtime.GraphInitParams;
import kd.ai.chatbi.flowengine.runtime.GraphRunContext;
import kd.ai.chatbi.flowengine.runtime.entities.GraphRuntimeState;
import kd.ai.chatbi.flowengine.runtime.entities.NodeRunResult;
import kd.ai.chatbi.flowengine.runtime.entities.WorkflowNodeExecutionStatus;
import kd.ai.chatbi.flowengine.variable.segment.Segment;

/**
 * One run of a workflow node. id is the run's id, nodeId the node's id in the graph. The node data
 * is read afresh from the node config for every run.
 */
public abstract class BaseNode<T extends BaseNodeData> {
    /**
     * Error strategy value, and also the edge source handle set on the failed result.
     */
    public static final String FAIL_BRANCH = "fail-branch";
    /**
     * Error strategy value that replaces a failure's outputs with the node's configured defaults.
     */
    public static final String DEFAULT_VALUE = "default-value";

    protected final NodeType type;
    protected final String id;
    protected final String nodeId;
    protected final Map<String, Object> config;
    protected final GraphInitParams graphInitParams;
    protected final Graph graph;
    protected final GraphRuntimeState graphRuntimeState;
    protected final String previousNodeId;
    protected final String threadPoolId;
    protected T nodeData;

    protected BaseNode(NodeType type, Class<T> dataClass, String id, Map<String, Object> config,
                       GraphInitParams graphInitParams, Graph graph, GraphRuntimeState graphRuntimeState,
                       String previousNodeId, String threadPoolId) {
        this.type = type;
        this.id = id;
        // String.valueOf turns a missing "id" into the text "null" instead of failing here.
        this.nodeId = String.valueOf(config.get("id"));
        this.config = config;
        this.graphInitParams = graphInitParams;
        this.graph = graph;
        this.graphRuntimeState = graphRuntimeState;
        this.previousNodeId = previousNodeId;
        this.threadPoolId = threadPoolId;
        // Round-trips the "data" map through JSON text so fastjson binds it to the subclass's data
        // class; a missing "data" becomes JSON null and leaves nodeData null.
        this.nodeData = JSON.parseObject(JSON.toJSONString(config.get("data")), dataClass);
    }

    /**
     * Subclass work for one attempt; it may throw or return null, and runOnce turns either into a
     * FAILED result.
     */
    protected abstract NodeRunResult _run(GraphRunContext graphRunContext);

    /**
     * Runs the node, retrying as its retry settings say (read again after every attempt, since a
     * node may change them), then applies its error strategy: a failure without one stays FAILED
     * and ends the flow; with one it becomes EXCEPTION and the flow goes on (through the
     * fail-branch edges, or with the default values). The outputs go to the variable pool, and one
     * NodeEndEvent is published for the final attempt, with the number of retries.
     */
    public NodeRunResult run(GraphRunContext graphRunContext) {
        // Records which run instance currently stands for this graph node, so the end events of
        // later nodes can resolve their previousNodeId to this instance.
        graphRuntimeState.setNodeInstanceId(nodeId, id);
        int retryIndex = 0;
        // Taken once before the first attempt, so the event's start-to-end span covers every retry
        // and pause.
        long startTime = System.currentTimeMillis();
        NodeRunResult result;
        while (true) {
            result = runOnce(graphRunContext);
            if (result.getStatus() == WorkflowNodeExecutionStatus.SUCCEEDED) {
                publishEnd(graphRunContext, result, startTime, retryIndex);
                break;
            }
            // Any status other than SUCCEEDED leads here, so a subclass result of EXCEPTION is
            // retried as well, not only FAILED.
            RetryConfig retryConfig = nodeData.getRetryConfig();
            // retryIndex counts retries already done, so maxRetries 2 allows attempts with
            // retryIndex 0, 1 and 2, which is three runs in all; an interrupted pause also stops
            // retrying and goes straight to the error strategy.
            if (retryConfig == null || !retryConfig.isRetryEnabled() || retryIndex >= retryConfig.getMaxRetries()
                    || !pause(retryConfig.getRetryInterval())) {
                applyErrorStrategy(result);
                publishEnd(graphRunContext, result, startTime, retryIndex);
                break;
            }
            retryIndex++;
        }
        // FAILED outputs are dropped, while EXCEPTION outputs (default values, or outputs a node
        // returned with EXCEPTION) are stored under nodeId like successful ones.
        if (result.getOutputs() != null && result.getStatus() != WorkflowNodeExecutionStatus.FAILED) {
            graphRuntimeState.getVariablePool().addAll(nodeId, result.getOutputs());
        }
        return result;
    }

    /**
     * Returns false when interrupted and restores the interrupt flag so callers higher up still
     * see it; a negative interval means no pause.
     */
    private static boolean pause(int millis) {
        try {
            Thread.sleep(Math.max(0, millis));
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /**
     * Turns every Exception from _run, and a null result, into a result, so the retry loop only
     * has to look at the status; the error text falls back to the exception's class name when it
     * has no message.
     */
    private NodeRunResult runOnce(GraphRunContext graphRunContext) {
        try {
            NodeRunResult result = _run(graphRunContext);
            if (result == null) {
                return NodeRunResult.error(WorkflowNodeExecutionStatus.FAILED, null, null, "Node returned no result", "NodeError");
            }
            return result;
        } catch (Exception e) {
            return NodeRunResult.error(WorkflowNodeExecutionStatus.FAILED, e,
                    e.getMessage() != null ? e.getMessage() : e.getClass().getName(), e.getClass().getSimpleName());
        }
    }

    /**
     * Only a FAILED result is changed; EXCEPTION results pass through untouched, and an unknown or
     * null strategy leaves the node FAILED.
     */
    private void applyErrorStrategy(NodeRunResult result) {
        if (result.getStatus() != WorkflowNodeExecutionStatus.FAILED) {
            return;
        }
        if (FAIL_BRANCH.equals(nodeData.getErrorStrategy())) {
            result.setStatus(WorkflowNodeExecutionStatus.EXCEPTION);
            result.setEdgeSourceHandle(FAIL_BRANCH);
        } else if (DEFAULT_VALUE.equals(nodeData.getErrorStrategy())) {
            result.setStatus(WorkflowNodeExecutionStatus.EXCEPTION);
            // Replaces any outputs the failed attempt returned; each default entry is read by its
            // "key" and "value" only.
            Map<String, Object> outputs = new HashMap<>();
            if (nodeData.getDefaultValue() != null) {
                for (Map<String, Object> value : nodeData.getDefaultValue()) {
                    outputs.put(String.valueOf(value.get("key")), value.get("value"));
                }
            }
            // Put after the defaults, so a default keyed "error" is overwritten by the failure
            // text.
            outputs.put("error", result.getError());
            result.setOutputs(outputs);
        }
    }

    /**
     * Called once per run, for the last attempt only; the index is drawn from the runtime state
     * when the event is built, after all attempts are done.
     */
    private void publishEnd(GraphRunContext graphRunContext, NodeRunResult result, long startTime, int retryIndex) {
        NodeEndEvent event = new NodeEndEvent();
        event.setIndex(graphRuntimeState.nextNodeRunIndex());
        event.setNodeDefineId(nodeId);
        event.setNodeInstanceId(id);
        event.setNodeType(type.getValue());
        event.setStartTime(startTime);
        event.setEndTime(System.currentTimeMillis());
        event.setPreviousNodeDefineId(previousNodeId);
        // Resolved through the runtime state, which holds the instance id the previous node
        // registered at the start of its own run.
        event.setPreviousNodeInstanceId(graphRuntimeState.getNodeInstanceId(previousNodeId));
        event.setParentFlowInstanceId(graphRunContext.getRunContext().getParentFlowInstanceId());
        event.setInputs(result.getInputs());
        // Only the event gets the parsed error; the result's own outputs, and so the variable
        // pool, keep the original text.
        event.setOutputs(eventOutputs(result.getOutputs()));
        event.setProcessData(result.getProcessData());
        event.setStatus(result.getStatus());
        event.setError(result.getError());
        event.setRetryIndex(retryIndex);
        graphRunContext.getRunContext().publish(event);
    }

    /**
     * An error that is a JSON object text is handed on as the object, so the event JSON shows it
     * as JSON.
     */
    private static Map<String, Object> eventOutputs(Map<String, Object> outputs) {
        if (outputs == null || !(outputs.get("error") instanceof String)) {
            return outputs;
        }
        String error = ((String) outputs.get("error")).trim();
        if (!error.startsWith("{")) {
            return outputs;
        }
        // Copies before replacing so the result's map is left as it is; text that starts with "{"
        // but does not parse falls back to the original map.
        Map<String, Object> copy = new HashMap<>(outputs);
        try {
            copy.put("error", JSONObject.parseObject(error));
        } catch (Exception e) {
            return outputs;
        }
        return copy;
    }

    /**
     * The text of the chunks: literal text as it is, variables from the pool ("" when absent).
     */
    protected String generateAnswer(List<GenerateRouteChunk> chunks) {
        StringBuilder answer = new StringBuilder();
        for (GenerateRouteChunk chunk : chunks) {
            if (chunk.getType() == GenerateRouteChunk.ChunkType.TEXT) {
                answer.append(chunk.getText());
            } else {
                // Every chunk that is not TEXT is looked up by its value selector, and the
                // segment's text form is appended.
                Segment segment = graphRuntimeState.getVariablePool().get(chunk.getValueSelector());
                answer.append(segment == null ? "" : segment.getText());
            }
        }
        return answer.toString();
    }

    /**
     * Sends answer text to the run's message handler, at once and on this thread.
     */
    protected void emitMessage(GraphRunContext graphRunContext, String text) {
        MessageEvent event = new MessageEvent();
        event.setNodeId(nodeId);
        event.setContent(text);
        event.setFlowId(graphRunContext.getRunContext().getFlowId());
        event.setFlowType(graphRunContext.getRunContext().getFlowType());
        event.setFlowInstanceId(graphRunContext.getRunContext().getFlowInstanceId());
        event.setConversationId(graphRunContext.getRunContext().getRequestContext().getConversationId());
        // Recorded before the handler is called and even when there is no handler, with null text
        // stored as "".
        graphRuntimeState.markStreamed(nodeId, text == null ? "" : text);
        if (graphRunContext.getRunContext().getHandler() != null) {
            graphRunContext.getRunContext().getHandler().onMessageEvent(event);
        }
    }

    public String getId() {
        return id;
    }

    public String getNodeId() {
        return nodeId;
    }

    public T getNodeData() {
        return nodeData;
    }
}
