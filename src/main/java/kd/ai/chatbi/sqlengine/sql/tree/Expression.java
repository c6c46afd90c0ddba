/*
 * Base type for all expression nodes; it adds nothing to Node beyond the optional source location.
 */
package kd.ai.chatbi.sqlengine.sql.tree;

import java.util.Optional;

public abstract class Expression extends Node {

    protected Expression(Optional<NodeLocation> location) {
        super(location);
    }
}
