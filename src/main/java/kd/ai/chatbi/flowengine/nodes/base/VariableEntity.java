/*
 * Pairs a name with a pool selector; CodeNode uses it for main's arguments and EndNode for the
 * flow's outputs.
 */
package kd.ai.chatbi.flowengine.nodes.base;

import java.util.List;

/**
 * A named variable taken from the pool: {variable, value_selector}.
 */
public class VariableEntity {
    private String variable;
    /**
     * Passed as is to the variable pool lookup; a selector that finds nothing yields a null value.
     */
    private List<String> valueSelector;

    public String getVariable() {
        return variable;
    }

    public void setVariable(String variable) {
        this.variable = variable;
    }

    public List<String> getValueSelector() {
        return valueSelector;
    }

    public void setValueSelector(List<String> valueSelector) {
        this.valueSelector = valueSelector;
    }
}
