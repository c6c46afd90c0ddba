/*
 * Abstract base for relations that can be the body of a Query.
 */
package kd.ai.chatbi.sqlengine.sql.tree;

import java.util.Optional;

public abstract class QueryBody extends Relation {

    protected QueryBody(Optional<NodeLocation> location) {
        super(location);
    }
}
