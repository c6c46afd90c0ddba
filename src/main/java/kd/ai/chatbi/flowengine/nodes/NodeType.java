/*
 * Maps each DSL type string to an engine node type; the string is what the DSL's data.type holds.
 */
package kd.ai.chatbi.flowengine.nodes;

/**
 * Node types of the workflow DSL (data.type).
 */
public enum NodeType {
    START("start"),
    END("end"),
    ANSWER("answer"),
    LLM("llm"),
    CODE("code"),
    HTTP_REQUEST("http-request"),
    TOOL("tool"),
    VARIABLE_ASSIGNER("assigner");

    private final String value;

    NodeType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Returns null for a type the engine does not know.
     */
    public static NodeType fromValue(String value) {
        for (NodeType type : values()) {
            if (type.value.equalsIgnoreCase(value)) {
                return type;
            }
        }
        return null;
    }
}
