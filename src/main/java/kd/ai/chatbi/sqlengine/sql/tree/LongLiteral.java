/*
 * Integer literal that parses its text once, at construction.
 */
package kd.ai.chatbi.sqlengine.sql.tree;

import java.util.Optional;

public class LongLiteral extends Expression {

    private final long value;

    public LongLiteral(String value) {
        this(Optional.empty(), value);
    }

    public LongLiteral(Optional<NodeLocation> location, String value) {
        super(location);
        // Long.parseLong accepts a leading sign, e.g. "-5". Text with other characters, or a value
        // beyond the long range such as "9223372036854775808", throws NumberFormatException.
        this.value = Long.parseLong(value);
    }

    public long getValue() {
        return value;
    }
}
