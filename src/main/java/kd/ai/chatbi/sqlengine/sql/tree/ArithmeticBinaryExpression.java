/*
 * Binary arithmetic node; SqlParser builds it left-associatively and gives each node the location
 * of its left operand.
 */
package kd.ai.chatbi.sqlengine.sql.tree;

import java.util.Optional;

/**
 * left + - * / right; used by HAVING and by calculated measure expressions.
 */
public class ArithmeticBinaryExpression extends Expression {

    /**
     * A higher precedence binds tighter: MULTIPLY and DIVIDE (2) over ADD and SUBTRACT (1), the
     * same order in which SqlParser nests multiplicative under additive.
     */
    public enum Operator {
        ADD("+", 1),
        SUBTRACT("-", 1),
        MULTIPLY("*", 2),
        DIVIDE("/", 2);

        private final String value;
        private final int precedence;

        Operator(String value, int precedence) {
            this.value = value;
            this.precedence = precedence;
        }

        public String getValue() {
            return value;
        }

        public int getPrecedence() {
            return precedence;
        }
    }

    private final Operator operator;
    private final Expression left;
    private final Expression right;

    public ArithmeticBinaryExpression(Optional<NodeLocation> location, Operator operator, Expression left, Expression right) {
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
