/*
 * Holds an AND or an OR over any number of terms. The public constructors take either no location
 * or a nullable NodeLocation, and all of them funnel into the private Optional-based constructor.
 * The terms are copied into an unmodifiable list.
 */
package kd.ai.chatbi.sqlengine.sql.tree;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * AND / OR over a flat list of terms.
 */
public class LogicalExpression extends Expression {

    public enum Operator {
        AND,
        OR
    }

    private final Operator operator;
    private final List<Expression> terms;

    public LogicalExpression(Operator operator, List<Expression> terms) {
        this(Optional.empty(), operator, terms);
    }

    /**
     * A null location becomes an empty Optional, which is why the rewriter can pass
     * getLocation().orElse(null).
     */
    public LogicalExpression(NodeLocation location, Operator operator, List<Expression> terms) {
        this(Optional.ofNullable(location), operator, terms);
    }

    /**
     * Two-term convenience form, e.g. (AND, a, b) gives terms [a, b]. Longer chains need the list
     * form.
     */
    public LogicalExpression(Operator operator, Expression left, Expression right) {
        this(Optional.empty(), operator, Arrays.asList(left, right));
    }

    /**
     * Private, so code holding an Optional location outside this class has to unwrap it first.
     */
    private LogicalExpression(Optional<NodeLocation> location, Operator operator, List<Expression> terms) {
        super(location);
        this.operator = operator;
        this.terms = Collections.unmodifiableList(new ArrayList<>(terms));
    }

    public Operator getOperator() {
        return operator;
    }

    public List<Expression> getTerms() {
        return terms;
    }
}
