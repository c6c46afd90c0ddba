/*
 * Top-level statement that wraps a query body together with optional WITH, ORDER BY, OFFSET and
 * LIMIT parts. The constructor stores every Optional as given, without normalising null.
 */
package kd.ai.chatbi.sqlengine.sql.tree;

import java.util.Optional;

public class Query extends Statement {

    private final Optional<With> with;
    private final QueryBody queryBody;
    private final Optional<OrderBy> orderBy;
    private final Optional<Offset> offset;
    /**
     * Typed as Node rather than Limit, so any node can stand in this slot.
     */
    private final Optional<Node> limit;

    public Query(Optional<With> with, QueryBody queryBody, Optional<OrderBy> orderBy, Optional<Offset> offset,
                 Optional<Node> limit) {
        // A Query never carries a source location; it is always empty.
        super(Optional.empty());
        this.with = with;
        this.queryBody = queryBody;
        this.orderBy = orderBy;
        this.offset = offset;
        this.limit = limit;
    }

    public Optional<With> getWith() {
        return with;
    }

    public QueryBody getQueryBody() {
        return queryBody;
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
