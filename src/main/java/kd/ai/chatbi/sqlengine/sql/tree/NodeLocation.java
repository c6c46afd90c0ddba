/*
 * Immutable pair of line and column. The constructor stores both as given and does not enforce the
 * 1-based range.
 */
package kd.ai.chatbi.sqlengine.sql.tree;

/**
 * Line and column (both 1-based) where a node starts in the parsed text.
 */
public final class NodeLocation {

    private final int line;
    private final int column;

    public NodeLocation(int line, int column) {
        this.line = line;
        this.column = column;
    }

    public int getLineNumber() {
        return line;
    }

    public int getColumnNumber() {
        return column;
    }
}
