/*
 * Carries the outcome of one node run back to the engine: status, inputs, outputs, process data,
 * error text and type, and the handle that selects outgoing edges. ofOutput builds a plain result
 * and the two error factories build failed ones. Every other field is filled afterwards through
 * the setters, except errorType, which has no setter and is set only by the error factories.
 */
package kd.ai.chatbi.flowengine.runtime.entities;

import java.util.HashMap;
import java.util.Map;

/**
 * Result of one node run. A failed result carries "error" in its outputs. edgeSourceHandle names
 * the outgoing edges to follow ("source" when unset).
 */
public class NodeRunResult {
    private WorkflowNodeExecutionStatus status;
    private Map<String, Object> inputs;
    private Map<String, Object> outputs;
    private Map<String, Object> processData;
    private String error;
    private String errorType;
    private String edgeSourceHandle;

    /**
     * Leaves inputs, processData, error and edgeSourceHandle null, and stores outputs as passed,
     * even when it is null.
     */
    public static NodeRunResult ofOutput(WorkflowNodeExecutionStatus status, Map<String, Object> outputs) {
        NodeRunResult result = new NodeRunResult();
        result.status = status;
        result.outputs = outputs;
        return result;
    }

    public static NodeRunResult error(WorkflowNodeExecutionStatus status, Map<String, Object> outputs,
                                      Map<String, Object> processData, String error, String errorType) {
        NodeRunResult result = new NodeRunResult();
        result.status = status;
        // A null outputs map is replaced by a new HashMap so putIfAbsent can run; a map passed in
        // is changed in place.
        result.outputs = outputs != null ? outputs : new HashMap<>();
        // An "error" entry the caller already set is kept, so outputs {error: "timeout"} with
        // error "bad input" keep "timeout" while the error field holds "bad input".
        result.outputs.putIfAbsent("error", error);
        result.processData = processData;
        result.error = error;
        result.errorType = errorType;
        return result;
    }

    public static NodeRunResult error(WorkflowNodeExecutionStatus status, Throwable e, String error, String errorType) {
        // With a null error the message is String.valueOf(e), the throwable's toString, or the
        // text "null" when e is null too.
        return error(status, null, null, error != null ? error : String.valueOf(e), errorType);
    }

    public WorkflowNodeExecutionStatus getStatus() {
        return status;
    }

    public void setStatus(WorkflowNodeExecutionStatus status) {
        this.status = status;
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

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getErrorType() {
        return errorType;
    }

    public String getEdgeSourceHandle() {
        return edgeSourceHandle;
    }

    public void setEdgeSourceHandle(String edgeSourceHandle) {
        this.edgeSourceHandle = edgeSourceHandle;
    }
}
