/*
 * Holds the tested expression and the list it is checked against. Both are plain expressions
 * stored as given, with no null check.
 */
package kd.ai.chatbi.sqlengine.sql.tree;

import java.util.Optional;

public class InPredicate extends Expression {

    private final Expression value;
    /**
     * Typed as Expression rather than InListExpression, so any expression node can sit here.
     */
    private final Expression valueList;

    public InPredicate(Expression value, Expression valueList) {
        this(Optional.empty(), value, valueList);
    }

    public InPredicate(Optional<NodeLocation> location, Expression value, Expression valueList) {
        super(location);
        this.value = value;
        this.valueList = valueList;
    }

    public Expression getValue() {
        return value;
    }

    public Expression getValueList() {
        return valueList;
    }
}
