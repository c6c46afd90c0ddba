/*
 * Abstract base for the entries of a select list.
 */
package kd.ai.chatbi.sqlengine.sql.tree;

import java.util.Optional;

public abstract class SelectItem extends Node {

    protected SelectItem(Optional<NodeLocation> location) {
        super(location);
    }
}
