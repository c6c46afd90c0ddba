/*
 * Root type that every tree node extends; it holds the optional source location and renders the
 * node as text through SqlFormatter.
 */
package kd.ai.chatbi.sqlengine.sql.tree;

import java.util.Optional;

import kd.ai.chatbi.sqlengine.sql.SqlFormatter;

/**
 * Base of the SQL tree. Nodes are immutable; toString prints the node as SQL text.
 */
public abstract class Node {

    private final Optional<NodeLocation> location;

    protected Node(Optional<NodeLocation> location) {
        // A null location is normalised to empty, so getLocation never returns null.
        this.location = location == null ? Optional.empty() : location;
    }

    public Optional<NodeLocation> getLocation() {
        return location;
    }

    @Override
    public String toString() {
        return SqlFormatter.formatSql(this);
    }
}
