/*
 * One SELECT with every clause as a field. The select list is required; everything else is an
 * Optional stored exactly as passed. Unlike Node's location, these Optionals are not normalised,
 * so a null passed in comes back as null from its getter. Both constructors build the same node:
 * the shorter one just leaves the location empty. The node is immutable, so changing a clause
 * means building a new QuerySpecification with the other fields passed through.
 */
package kd.ai.chatbi.sqlengine.sql.tree;

import java.util.Optional;

/**
 * One SELECT with its clauses. The parser puts ORDER BY, OFFSET and LIMIT here.
 */
public class QuerySpecification extends QueryBody {

    private final Select select;
    private final Optional<Relation> from;
    /**
     * Holds the WHERE condition as one expression; several conditions joined with AND or OR appear
     * here as a single LogicalExpression.
     */
    private final Optional<Expression> where;
    private final Optional<GroupBy> groupBy;
    private final Optional<Expression> having;
    private final Optional<OrderBy> orderBy;
    private final Optional<Offset> offset;
    /**
     * Typed as Node rather than Limit, so any node may be stored as the limit.
     */
    private final Optional<Node> limit;

    public QuerySpecification(Select select, Optional<Relation> from, Optional<Expression> where,
                              Optional<GroupBy> groupBy, Optional<Expression> having, Optional<OrderBy> orderBy,
                              Optional<Offset> offset, Optional<Node> limit) {
        this(Optional.empty(), select, from, where, groupBy, having, orderBy, offset, limit);
    }

    public QuerySpecification(Optional<NodeLocation> location, Select select, Optional<Relation> from,
                              Optional<Expression> where, Optional<GroupBy> groupBy, Optional<Expression> having,
                              Optional<OrderBy> orderBy, Optional<Offset> offset, Optional<Node> limit) {
        super(location);
        this.select = select;
        this.from = from;
        this.where = where;
        this.groupBy = groupBy;
        this.having = having;
        this.orderBy = orderBy;
        this.offset = offset;
        this.limit = limit;
    }

    public Select getSelect() {
        return select;
    }

    public Optional<Relation> getFrom() {
        return from;
    }

    public Optional<Expression> getWhere() {
        return where;
    }

    public Optional<GroupBy> getGroupBy() {
        return groupBy;
    }

    public Optional<Expression> getHaving() {
        return having;
    }

    public Optional<OrderBy> getOrderBy() {
        return orderBy;
    }

    public Optional<Offset> getOffset() {
        return offset;
    }

    public Optional<Node> getLimit() {
        return limit;
    }
}
