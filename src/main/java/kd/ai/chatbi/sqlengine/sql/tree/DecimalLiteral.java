/*
 * Stores the digits as text, so no precision is lost before the value is used; SqlParser creates
 * it for any number containing '.'.
 */
package kd.ai.chatbi.sqlengine.sql.tree;

import java.util.Optional;

/**
 * A number written with a decimal point, e.g. 0.5; kept as written.
 */
public class DecimalLiteral extends Expression {

    private final String value;

    public DecimalLiteral(Optional<NodeLocation> location, String value) {
        super(location);
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
