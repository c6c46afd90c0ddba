/*
 * Carries one node run as a row of the workflow log, a flat bean whose only behaviour is
 * toJsonString. Besides the node fields it shares with WorkflowNodeExecution, it keeps the app,
 * tenant, workflow type and provider. It links to the previous node and to the parent by both
 * instance id and define id. Every field is set by its own setter, none is derived from another,
 * and nothing here checks for missing values.
 */
package kd.ai.chatbi.engine.model;

import com.alibaba.fastjson.JSON;

/**
 * A row of t_cbi_workflow_log: one finished node run.
 */
public class WorkflowNodeExecutionModel {
    /**
     * Text ids, null until set; nothing here generates them.
     */
    private String id;
    /**
     * appId, tenantId, workflowType and providerId appear only in this class.
     */
    private String appId;
    private String tenantId;
    private String workflowId;
    private String workflowType;
    private String providerId;
    /**
     * A primitive int, like iterationIndex and retryIndex, so an unset value reads as 0, the same
     * as a real 0.
     */
    private int index;
    private String workflowRunId;
    private String nodeId;
    private String nodeInstanceId;
    private String nodeType;
    private String title;
    /**
     * inputs, outputs and processData are stored as text and never parsed here; toJsonString
     * embeds them as JSON strings, not as nested objects.
     */
    private String inputs;
    private String outputs;
    private String processData;
    /**
     * status and error are set separately, and nothing here keeps them in step.
     */
    private String status;
    private String error;
    private String conversationId;
    /**
     * Kept as given, not computed from startTime and endTime.
     */
    private long elapsedTime;
    private long startTime;
    private long endTime;
    /**
     * The instance id and define id of the previous node are separate fields, so setting one
     * leaves the other null.
     */
    private String previousNodeInstanceId;
    private String previousNodeDefineId;
    /**
     * parentFlowInstanceId, parentNodeInstanceId and parentNodeDefineId are independent, so a
     * parent link may be only partly filled.
     */
    private String parentFlowInstanceId;
    private String parentNodeInstanceId;
    private String parentNodeDefineId;
    private String iterationRunId;
    private int iterationIndex;
    private int retryIndex;
    /**
     * Read back through getExecutionMatedata and set through setExecutionMetadata.
     */
    private String executionMetadata;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getWorkflowId() {
        return workflowId;
    }

    public void setWorkflowId(String workflowId) {
        this.workflowId = workflowId;
    }

    public String getWorkflowType() {
        return workflowType;
    }

    public void setWorkflowType(String workflowType) {
        this.workflowType = workflowType;
    }

    public String getProviderId() {
        return providerId;
    }

    public void setProviderId(String providerId) {
        this.providerId = providerId;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getWorkflowRunId() {
        return workflowRunId;
    }

    public void setWorkflowRunId(String workflowRunId) {
        this.workflowRunId = workflowRunId;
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

    public String getOutputs() {
        return outputs;
    }

    public void setOutputs(String outputs) {
        this.outputs = outputs;
    }

    public String getProcessData() {
        return processData;
    }

    public void setProcessData(String processData) {
        this.processData = processData;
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

    public String getConversationId() {
        return conversationId;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    /**
     * Takes the value unchecked, negative values included.
     */
    public void setElapsedTime(long elapsedTime) {
        this.elapsedTime = elapsedTime;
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

    public String getExecutionMatedata() {
        return executionMetadata;
    }

    public void setExecutionMetadata(String executionMetadata) {
        this.executionMetadata = executionMetadata;
    }

    /**
     * fastjson builds the text from the public getters, so each key follows its getter's name and
     * a field without a getter is not written; under fastjson's default settings null values are
     * left out.
     */
    public String toJsonString() {
        // Each call serializes afresh, so later setter calls show in the next string.
        return JSON.toJSONString(this);
    }

}
