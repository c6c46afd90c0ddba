/*
 * Holds the mutable state shared by one graph run: the variable pool given at construction, a node
 * run counter, the latest instance id for each node id, the streamed node ids with their joined
 * answer text, and the end outputs map. The counter, the instance ids and the streamed answer are
 * read and written only under this object's monitor. The pool and the outputs map are handed out
 * directly.
 */
package kd.ai.chatbi.flowengine.runtime.entities;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.ai.chatbi.flowengine.variable.VariablePool;

/**
 * The changing state of a graph run: the variable pool, the node counter, the run id of each node
 * that ran, the LLM nodes that streamed text, the answer text sent, and the end outputs.
 */
public class GraphRuntimeState {
    private final VariablePool variablePool;
    /**
     * Captured when the state object is built, in epoch milliseconds.
     */
    private final long startTime = System.currentTimeMillis();
    private int nodeRunSteps;
    private final Map<String, String> nodeInstanceIds = new HashMap<>();
    private final Set<String> streamedNodeIds = new HashSet<>();
    private final StringBuilder answer = new StringBuilder();
    private final Map<String, Object> outputs = new LinkedHashMap<>();

    public GraphRuntimeState(VariablePool variablePool) {
        this.variablePool = variablePool;
    }

    public VariablePool getVariablePool() {
        return variablePool;
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * Pre-increment, so the first call returns 1 and the second returns 2; an index is never
     * handed out twice by one state.
     */
    public synchronized int nextNodeRunIndex() {
        return ++nodeRunSteps;
    }

    /**
     * A node that runs again overwrites its earlier instance id, so only the latest one is kept.
     */
    public synchronized void setNodeInstanceId(String nodeId, String nodeInstanceId) {
        nodeInstanceIds.put(nodeId, nodeInstanceId);
    }

    public synchronized String getNodeInstanceId(String nodeId) {
        return nodeId == null ? null : nodeInstanceIds.get(nodeId);
    }

    /**
     * Appends in call order with no separator, so two nodes streaming "Hello" and " world" give
     * the answer "Hello world".
     */
    public synchronized void markStreamed(String nodeId, String text) {
        streamedNodeIds.add(nodeId);
        answer.append(text);
    }

    public synchronized boolean hasStreamed(String nodeId) {
        return streamedNodeIds.contains(nodeId);
    }

    public synchronized String getAnswer() {
        return answer.toString();
    }

    /**
     * Returns the live LinkedHashMap rather than a copy; writers fill it in place and readers see
     * insertion order.
     */
    public Map<String, Object> getOutputs() {
        return outputs;
    }
}
