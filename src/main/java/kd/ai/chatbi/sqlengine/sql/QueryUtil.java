/*
 * Builds a query tree from separate clauses.
 */
package kd.ai.chatbi.sqlengine.sql;

import java.util.Optional;

import kd.ai.chatbi.sqlengine.sql.tree.Expression;
import kd.ai.chatbi.sqlengine.sql.tree.GroupBy;
import kd.ai.chatbi.sqlengine.sql.tree.Node;
import kd.ai.chatbi.sqlengine.sql.tree.Offset;
import kd.ai.chatbi.sqlengine.sql.tree.OrderBy;
import kd.ai.chatbi.sqlengine.sql.tree.Query;
import kd.ai.chatbi.sqlengine.sql.tree.QuerySpecification;
import kd.ai.chatbi.sqlengine.sql.tree.Relation;
import kd.ai.chatbi.sqlengine.sql.tree.Select;

public final class QueryUtil {

    private QueryUtil() {
    }

    /**
     * A query over one query specification, with all clauses on the specification.
     */
    public static Query simpleQuery(Select select, Relation from, Optional<Expression> where, Optional<GroupBy> groupBy,
                                    Optional<Expression> having, Optional<OrderBy> orderBy, Optional<Offset> offset,
                                    Optional<Node> limit) {
        // The outer Query gets empty values for its other slots, so ordering, offset and limit
        // live only on the specification; SqlFormatter prints a Query's own order, limit and
        // offset after the body, so setting them in both places would print them twice. A null
        // FROM becomes an empty Optional.
        return new Query(Optional.empty(),
                new QuerySpecification(select, Optional.ofNullable(from), where, groupBy, having, orderBy, offset, limit),
                Optional.empty(), Optional.empty(), Optional.empty());
    }
}
