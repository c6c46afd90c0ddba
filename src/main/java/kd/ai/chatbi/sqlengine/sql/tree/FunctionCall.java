/*
 * Holds a function call as its dotted name, a DISTINCT flag and its arguments. The constructor
 * copies the arguments into an unmodifiable list, so later edits to the caller's list never reach
 * the node. Changing the arguments means building a new FunctionCall.
 */
package kd.ai.chatbi.sqlengine.sql.tree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

public class FunctionCall extends Expression {

    private final QualifiedName name;
    private final boolean distinct;
    private final List<Expression> arguments;

    public FunctionCall(Optional<NodeLocation> location, QualifiedName name, boolean distinct, List<Expression> arguments) {
        super(location);
        this.name = name;
        this.distinct = distinct;
        this.arguments = Collections.unmodifiableList(new ArrayList<>(arguments));
    }

    public QualifiedName getName() {
        return name;
    }

    public boolean isDistinct() {
        return distinct;
    }

    public List<Expression> getArguments() {
        return arguments;
    }
}
