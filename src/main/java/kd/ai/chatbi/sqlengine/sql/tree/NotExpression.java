/*
 * Wraps one expression in negation. The inner value is stored as given, and a rewrite that changes
 * it produces a new NotExpression.
 */
package kd.ai.chatbi.sqlengine.sql.tree;

import java.util.Optional;

/**
 * NOT x; "x NOT IN (...)" is held as a NotExpression over an InPredicate.
 */
public class NotExpression extends Expression {

    private final Expression value;

    public NotExpression(Expression value) {
        this(Optional.empty(), value);
    }

    public NotExpression(Optional<NodeLocation> location, Expression value) {
        super(location);
        this.value = value;
    }

    public Expression getValue() {
        return value;
    }
}
