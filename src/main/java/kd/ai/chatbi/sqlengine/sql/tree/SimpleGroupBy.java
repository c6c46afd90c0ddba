/*
 * One GROUP BY element holding its expressions in the order given. They are copied into an
 * unmodifiable list.
 */
package kd.ai.chatbi.sqlengine.sql.tree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * The expressions of a GROUP BY list.
 */
public class SimpleGroupBy extends Node {

    private final List<Expression> expressions;

    public SimpleGroupBy(List<Expression> expressions) {
        this(Optional.empty(), expressions);
    }

    public SimpleGroupBy(Optional<NodeLocation> location, List<Expression> expressions) {
        super(location);
        // An empty input list gives an element with no expressions; nothing here rejects that.
        this.expressions = Collections.unmodifiableList(new ArrayList<>(expressions));
    }

    public List<Expression> getExpressions() {
        return expressions;
    }
}
