/*
 * Immutable row count for OFFSET, stored as given without any range check.
 */
package kd.ai.chatbi.sqlengine.sql.tree;

import java.util.Optional;

public class Offset extends Node {

    private final long rowCount;

    public Offset(Optional<NodeLocation> location, long rowCount) {
        super(location);
        this.rowCount = rowCount;
    }

    public long getRowCount() {
        return rowCount;
    }
}
