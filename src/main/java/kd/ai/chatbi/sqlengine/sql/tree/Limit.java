/*
 * Immutable row count for LIMIT, stored as given without any range check.
 */
package kd.ai.chatbi.sqlengine.sql.tree;

import java.util.Optional;

public class Limit extends Node {

    private final long rowCount;

    public Limit(Optional<NodeLocation> location, long rowCount) {
        super(location);
        this.rowCount = rowCount;
    }

    public long getRowCount() {
        return rowCount;
    }
}
