/*
 * List of values inside IN (...). The constructor copies the values into an unmodifiable list, so
 * getValues returns the same instance on every call.
 */
package kd.ai.chatbi.sqlengine.sql.tree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

public class InListExpression extends Expression {

    private final List<Expression> values;

    public InListExpression(List<Expression> values) {
        this(Optional.empty(), values);
    }

    public InListExpression(Optional<NodeLocation> location, List<Expression> values) {
        super(location);
        this.values = Collections.unmodifiableList(new ArrayList<>(values));
    }

    public List<Expression> getValues() {
        return values;
    }
}
