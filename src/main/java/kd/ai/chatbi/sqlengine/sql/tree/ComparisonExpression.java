/*
 * A single comparison between two expressions; SqlParser builds one per predicate and never chains
 * them, and SqlPeriodConditionGenerator chooses its range bounds by this operator.
 */
package kd.ai.chatbi.sqlengine.sql.tree;

import java.util.Optional;

public class ComparisonExpression extends Expression {

    public enum Operator {
        EQUAL("="),
        /**
         * SqlParser maps both "<>" and "!=" to NOT_EQUAL; getValue always gives "<>".
         */
        NOT_EQUAL("<>"),
        LESS_THAN("<"),
        LESS_THAN_OR_EQUAL("<="),
        GREATER_THAN(">"),
        GREATER_THAN_OR_EQUAL(">=");

        private final String value;

        Operator(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    private final Operator operator;
    private final Expression left;
    private final Expression right;

    /**
     * For nodes built in code rather than parsed, which have no source location.
     */
    public ComparisonExpression(Operator operator, Expression left, Expression right) {
        this(Optional.empty(), operator, left, right);
    }

    public ComparisonExpression(Optional<NodeLocation> location, Operator operator, Expression left, Expression right) {
        super(location);
        this.operator = operator;
        this.left = left;
        this.right = right;
    }

    public Operator getOperator() {
        return operator;
    }

    public Expression getLeft() {
        return left;
    }

    public Expression getRight() {
        return right;
    }
}
