/*
 * Names a table as a QualifiedName. It extends QueryBody, so it can serve as a query body.
 */
package kd.ai.chatbi.sqlengine.sql.tree;

import java.util.Optional;

public class Table extends QueryBody {

    private final QualifiedName name;

    public Table(Optional<NodeLocation> location, QualifiedName name) {
        super(location);
        this.name = name;
    }

    public QualifiedName getName() {
        return name;
    }
}
