/*
 * Pairs the text of one template reference, hashes included, with the list of path parts it splits
 * into, which VariablePool.get can resolve.
 */
package kd.ai.chatbi.flowengine.variable;

import java.util.List;

/**
 * A template reference: the "#node.var#" text and the selector [node, var, ...].
 */
public class VariableSelector {
    private final String variable;
    private final List<String> valueSelector;

    public VariableSelector(String variable, List<String> valueSelector) {
        this.variable = variable;
        this.valueSelector = valueSelector;
    }

    public String getVariable() {
        return variable;
    }

    public List<String> getValueSelector() {
        return valueSelector;
    }
}
