/*
 * String literal leaf node whose text is stored exactly as passed, with no unescaping or trimming.
 */
package kd.ai.chatbi.sqlengine.sql.tree;

import java.util.Optional;

/**
 * A quoted string; the value is held without its quotes.
 */
public class StringLiteral extends Expression {

    private final String value;

    public StringLiteral(String value) {
        this(Optional.empty(), value);
    }

    public StringLiteral(Optional<NodeLocation> location, String value) {
        super(location);
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
