/*
 * Abstract base for anything that can appear as a relation, such as a FROM source.
 */
package kd.ai.chatbi.sqlengine.sql.tree;

import java.util.Optional;

public abstract class Relation extends Node {

    protected Relation(Optional<NodeLocation> location) {
        super(location);
    }
}
