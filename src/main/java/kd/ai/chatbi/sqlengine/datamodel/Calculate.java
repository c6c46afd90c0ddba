/*
 * Holds the definition of a calculated measure as plain text fields set through setters; nothing
 * here parses or checks them, so readers decide whether the expression or the function with its
 * arguments applies.
 */
package kd.ai.chatbi.sqlengine.datamodel;

import java.util.List;

/**
 * A calculated measure: either an arithmetic expression over other measures, or a function
 * (yoy, mom_v, qoq_delta ...) over the measures named in arguments.
 */
public class Calculate {

    private String expression;
    private String function;
    /**
     * Names of the measures the function reads, kept in the order given.
     */
    private List<String> arguments;

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public String getFunction() {
        return function;
    }

    public void setFunction(String function) {
        this.function = function;
    }

    public List<String> getArguments() {
        return arguments;
    }

    public void setArguments(List<String> arguments) {
        this.arguments = arguments;
    }
}
