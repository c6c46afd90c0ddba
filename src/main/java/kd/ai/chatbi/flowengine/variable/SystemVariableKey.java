/*
 * Names the system variables of a run, each constant paired with the lowercase snake_case variable
 * name that getValue returns, for example "workflow_run_id".
 */
package kd.ai.chatbi.flowengine.variable;

/**
 * Keys of the system variables, held in the pool under "sys" by both the constant name and the
 * DSL name (QUERY and query).
 */
public enum SystemVariableKey {
    QUERY("query"),
    CONVERSATION_ID("conversation_id"),
    USER_ID("user_id"),
    WORKFLOW_ID("workflow_id"),
    WORKFLOW_RUN_ID("workflow_run_id");

    private final String value;

    SystemVariableKey(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
