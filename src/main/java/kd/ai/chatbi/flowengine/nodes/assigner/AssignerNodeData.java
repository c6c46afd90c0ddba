/*
 * Holds an assigner node's settings, which AssignerNode reads as it runs. The assigned selector
 * must be [conversation node id, variable name, ...]. The write mode must be "over-write",
 * "append" or "clear"; null means over-write, and any other mode throws.
 */
package kd.ai.chatbi.flowengine.nodes.assigner;

import java.util.List;

import kd.ai.chatbi.flowengine.nodes.base.BaseNodeData;

/**
 * A variable assigner: the conversation variable to write, the variable to take the value from,
 * and the write mode (over-write, append, clear).
 */
public class AssignerNodeData extends BaseNodeData {
    private List<String> assignedVariableSelector;
    /**
     * May name a missing variable; then over-write stores null and append adds null.
     */
    private List<String> inputVariableSelector;
    private String writeMode;

    public List<String> getAssignedVariableSelector() {
        return assignedVariableSelector;
    }

    public void setAssignedVariableSelector(List<String> assignedVariableSelector) {
        this.assignedVariableSelector = assignedVariableSelector;
    }

    public List<String> getInputVariableSelector() {
        return inputVariableSelector;
    }

    public void setInputVariableSelector(List<String> inputVariableSelector) {
        this.inputVariableSelector = inputVariableSelector;
    }

    public String getWriteMode() {
        return writeMode;
    }

    public void setWriteMode(String writeMode) {
        this.writeMode = writeMode;
    }
}
