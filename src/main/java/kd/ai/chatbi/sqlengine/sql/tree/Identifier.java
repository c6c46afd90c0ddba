/*
 * Immutable leaf expression. The shorter constructors chain down to the full one: they default to
 * no location and, in the one-argument form, to not delimited.
 */
package kd.ai.chatbi.sqlengine.sql.tree;

import java.util.Optional;

/**
 * A column or alias name. A delimited identifier was written in quotes and is printed in double
 * quotes again.
 */
public class Identifier extends Expression {

    private final String value;
    /**
     * Only records how the name was written; the value string is held the same either way.
     */
    private final boolean delimited;

    public Identifier(String value) {
        this(value, false);
    }

    public Identifier(String value, boolean delimited) {
        this(Optional.empty(), value, delimited);
    }

    public Identifier(Optional<NodeLocation> location, String value, boolean delimited) {
        super(location);
        this.value = value;
        this.delimited = delimited;
    }

    public String getValue() {
        return value;
    }

    public boolean isDelimited() {
        return delimited;
    }
}
