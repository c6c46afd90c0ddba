/*
 * Negation node; SqlParser produces it for each leading '-', so negative numbers are this node
 * over a positive literal.
 */
package kd.ai.chatbi.sqlengine.sql.tree;

import java.util.Optional;

/**
 * -x
 */
public class ArithmeticUnaryExpression extends Expression {

    private final Expression value;

    public ArithmeticUnaryExpression(Optional<NodeLocation> location, Expression value) {
        super(location);
        this.value = value;
    }

    public Expression getValue() {
        return value;
    }
}
