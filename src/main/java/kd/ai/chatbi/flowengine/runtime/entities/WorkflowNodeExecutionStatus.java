/*
 * Lists the three outcomes of a node run, each paired with the lowercase text that getValue
 * returns.
 */
package kd.ai.chatbi.flowengine.runtime.entities;

/**
 * Status of a node run; the value is what the run log stores.
 */
public enum WorkflowNodeExecutionStatus {
    SUCCEEDED("succeeded"),
    FAILED("failed"),
    EXCEPTION("exception");

    private final String value;

    WorkflowNodeExecutionStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
