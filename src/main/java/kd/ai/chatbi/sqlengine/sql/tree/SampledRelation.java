/*
 * Wraps a single inner relation and stores it as given.
 */
package kd.ai.chatbi.sqlengine.sql.tree;

import java.util.Optional;

/**
 * The relation of a FROM clause. The parser wraps the table named in FROM in one of these; it is
 * printed as the table alone.
 */
public class SampledRelation extends Relation {

    private final Relation relation;

    public SampledRelation(Optional<NodeLocation> location, Relation relation) {
        super(location);
        this.relation = relation;
    }

    public Relation getRelation() {
        return relation;
    }
}
