/*
 * Keeps the name's parts in an unmodifiable copy. toString joins them with dots, e.g. [sys, sum]
 * gives "sys.sum".
 */
package kd.ai.chatbi.sqlengine.sql.tree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A dotted name such as a function or table name, as written.
 */
public class QualifiedName {

    private final List<String> parts;

    public QualifiedName(List<String> parts) {
        this.parts = Collections.unmodifiableList(new ArrayList<>(parts));
    }

    public String getSuffix() {
        // Returns the last part, e.g. "sum" for [sys, sum]. With no parts it throws
        // IndexOutOfBoundsException.
        return parts.get(parts.size() - 1);
    }

    @Override
    public String toString() {
        return String.join(".", parts);
    }
}
