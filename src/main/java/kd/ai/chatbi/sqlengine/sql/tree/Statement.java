/*
 * Abstract base for complete statements, such as Query.
 */
package kd.ai.chatbi.sqlengine.sql.tree;

import java.util.Optional;

public abstract class Statement extends Node {

    protected Statement(Optional<NodeLocation> location) {
        super(location);
    }
}
