/*
 * Carries one node run for display as a flat bean with no logic. It holds a subset of the fields
 * of WorkflowNodeExecutionModel: the app, tenant, workflow type, provider and the instance-id
 * links are absent. Nothing in either class copies between them, so a field added to one is not
 * picked up by the other. Every value is set through its own setter, and none is derived from
 * another.
 */
package kd.ai.chatbi.engine.model;

/**
 * A node run as shown to readers of the run log.
 */
public class WorkflowNodeExecution {
    /**
     * id is a separate field from nodeId and nodeInstanceId, and nothing here ties the three
     * together.
     */
    private String id;
    private String workflowId;
    private String conversationId;
    private String workflowRunId;
    /**
     * A primitive int like iterationIndex and retryIndex, so an unset value reads as 0 and cannot
     * be told apart from a real 0.
     */
    private int index;
    private String nodeId;
    private String nodeInstanceId;
    private String nodeType;
    private String title;
    /**
     * inputs, processData and outputs are kept as text; nothing here parses them or checks their
     * format.
     */
    private String inputs;
    private String processData;
    private String outputs;
    /**
     * status and error are independent, and setting error does not change status.
     */
    private String status;
    private String error;
    /**
     * The times are primitive longs and read 0 until set; the unit is whatever the caller stores.
     */
    private long startTime;
    private long endTime;
    /**
     * Stored as given, not computed from startTime and endTime, so a caller that changes either
     * time must update it too.
     */
    private long elapsedTime;
    /**
     * Links to other nodes are kept here by define id, not by instance id.
     */
    private String previousNodeDefineId;
    private String parentNodeDefineId;
    private String iterationRunId;
    private int iterationIndex;
    private int retryIndex;
    /**
     * Text like inputs and not parsed here.
     */
    private String executionMetadata;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getWorkflowId() {
        return workflowId;
    }

    public void setWorkflowId(String workflowId) {
        this.workflowId = workflowId;
    }

    public String getConversationId() {
        return conversationId;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public String getWorkflowRunId() {
        return workflowRunId;
    }

    public void setWorkflowRunId(String workflowRunId) {
        this.workflowRunId = workflowRunId;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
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

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getInputs() {
        return inputs;
    }

    public void setInputs(String inputs) {
        this.inputs = inputs;
    }

    public String getProcessData() {
        return processData;
    }

    public void setProcessData(String processData) {
        this.processData = processData;
    }

    public String getOutputs() {
        return outputs;
    }

    public void setOutputs(String outputs) {
        this.outputs = outputs;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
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

    public long getElapsedTime() {
        return elapsedTime;
    }

    /**
     * Takes the value unchecked, so a negative or inconsistent value is stored as it is.
     */
    public void setElapsedTime(long elapsedTime) {
        this.elapsedTime = elapsedTime;
    }

    public String getPreviousNodeDefineId() {
        return previousNodeDefineId;
    }

    public void setPreviousNodeDefineId(String previousNodeDefineId) {
        this.previousNodeDefineId = previousNodeDefineId;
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

    public String getExecutionMetadata() {
        return executionMetadata;
    }

    public void setExecutionMetadata(String executionMetadata) {
        this.executionMetadata = executionMetadata;
    }


}
