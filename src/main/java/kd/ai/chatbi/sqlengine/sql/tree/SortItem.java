/*
 * Pairs an ORDER BY key with its direction. Both are stored as given, without a null check or a
 * default direction.
 */
package kd.ai.chatbi.sqlengine.sql.tree;

import java.util.Optional;

public class SortItem extends Node {

    public enum Ordering {
        ASCENDING,
        DESCENDING
    }

    private final Expression sortKey;
    private final Ordering ordering;

    public SortItem(Optional<NodeLocation> location, Expression sortKey, Ordering ordering) {
        super(location);
        this.sortKey = sortKey;
        this.ordering = ordering;
    }

    public Expression getSortKey() {
        return sortKey;
    }

    public Ordering getOrdering() {
        return ordering;
    }
}
