/*
 * Reports one node run after it finished. It records the node's DSL id and run id, type, inputs,
 * outputs, status and error, start and end times, and links to the previous node, a parent run and
 * an iteration. Every field is set separately through a setter; no constructor enforces any of
 * them. toJsonString from Event serialises the getters, so the JSON also carries eventType and the
 * success flag derived from status.
 */
package kd.ai.chatbi.flowengine.event;

import java.util.Map;

import kd.ai.chatbi.flowengine.runtime.entities.WorkflowNodeExecutionStatus;

/**
 * A finished node run (after its retries). A failed node has the error, and "error" in its outputs.
 */
public class NodeEndEvent extends Event {
    /**
     * The node's id in the workflow DSL; nodeInstanceId identifies this particular run of that
     * node.
     */
    private String nodeDefineId;
    private String nodeInstanceId;
    private String nodeType;
    /**
     * Primitive, so it stays 0 when never set; the same holds for iterationIndex and retryIndex.
     */
    private int index;
    /**
     * The inputs, outputs and processData maps are stored by reference as given, and stay null
     * unless set.
     */
    private Map<String, Object> inputs;
    private Map<String, Object> outputs;
    private Map<String, Object> processData;
    /**
     * May be null when the producer never sets it; isSuccess treats null as success.
     */
    private WorkflowNodeExecutionStatus status;
    /**
     * Stays null unless set; for a failed node the outputs also hold "error".
     */
    private String error;
    /**
     * endTime minus startTime gives the node's duration, provided both are set from the same
     * clock; both stay 0 when unset.
     */
    private long startTime;
    private long endTime;
    /**
     * Both ids of the node that ran before this one, in the same define and instance forms as this
     * node's own ids.
     */
    private String previousNodeInstanceId;
    private String previousNodeDefineId;
    /**
     * Three ids of an enclosing run and node, kept apart from the run ids inherited from Event.
     */
    private String parentFlowInstanceId;
    private String parentNodeInstanceId;
    private String parentNodeDefineId;
    /**
     * Groups node runs of one iteration run; iterationIndex is the position within it.
     */
    private String iterationRunId;
    private int iterationIndex;
    private int retryIndex;
    /**
     * A free-form map whose keys are set by the producer of the event.
     */
    private Map<String, Object> executionMetadata;

    public String getNodeDefineId() {
        return nodeDefineId;
    }

    public void setNodeDefineId(String nodeDefineId) {
        this.nodeDefineId = nodeDefineId;
    }

    public String getNodeInstanceId() {
        return nodeInstanceId;
    }

    public void setNodeInstanceId(String nodeInstanceId) {
        this.nodeInstanceId = nodeInstanceId;
    }

    public String getNodeType() {
        return nodeType;
    }

    public void setNodeType(String nodeType) {
        this.nodeType = nodeType;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public Map<String, Object> getInputs() {
        return inputs;
    }

    public void setInputs(Map<String, Object> inputs) {
        this.inputs = inputs;
    }

    public Map<String, Object> getOutputs() {
        return outputs;
    }

    public void setOutputs(Map<String, Object> outputs) {
        this.outputs = outputs;
    }

    public Map<String, Object> getProcessData() {
        return processData;
    }

    public void setProcessData(Map<String, Object> processData) {
        this.processData = processData;
    }

    public WorkflowNodeExecutionStatus getStatus() {
        return status;
    }

    public void setStatus(WorkflowNodeExecutionStatus status) {
        this.status = status;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public String getPreviousNodeInstanceId() {
        return previousNodeInstanceId;
    }

    public void setPreviousNodeInstanceId(String previousNodeInstanceId) {
        this.previousNodeInstanceId = previousNodeInstanceId;
    }

    public String getPreviousNodeDefineId() {
        return previousNodeDefineId;
    }

    public void setPreviousNodeDefineId(String previousNodeDefineId) {
        this.previousNodeDefineId = previousNodeDefineId;
    }

    public String getParentFlowInstanceId() {
        return parentFlowInstanceId;
    }

    public void setParentFlowInstanceId(String parentFlowInstanceId) {
        this.parentFlowInstanceId = parentFlowInstanceId;
    }

    public String getParentNodeInstanceId() {
        return parentNodeInstanceId;
    }

    public void setParentNodeInstanceId(String parentNodeInstanceId) {
        this.parentNodeInstanceId = parentNodeInstanceId;
    }

    public String getParentNodeDefineId() {
        return parentNodeDefineId;
    }

    public void setParentNodeDefineId(String parentNodeDefineId) {
        this.parentNodeDefineId = parentNodeDefineId;
    }

    public String getIterationRunId() {
        return iterationRunId;
    }

    public void setIterationRunId(String iterationRunId) {
        this.iterationRunId = iterationRunId;
    }

    public int getIterationIndex() {
        return iterationIndex;
    }

    public void setIterationIndex(int iterationIndex) {
        this.iterationIndex = iterationIndex;
    }

    public int getRetryIndex() {
        return retryIndex;
    }

    public void setRetryIndex(int retryIndex) {
        this.retryIndex = retryIndex;
    }

    public Map<String, Object> getExecutionMetadata() {
        return executionMetadata;
    }

    public void setExecutionMetadata(Map<String, Object> executionMetadata) {
        this.executionMetadata = executionMetadata;
    }

    /**
     * A null status counts as success, and otherwise only SUCCEEDED does; for example, FAILED
     * gives false. fastjson also writes this as a success property.
     */
    public boolean isSuccess() {
        return status == null || status == WorkflowNodeExecutionStatus.SUCCEEDED;
    }
}
