/*
 * Holds one single-table SELECT as plain fields that rule handlers read and change before the
 * query goes to an executor. fromQuerySpecification flattens a parsed specification into it, copy
 * gives an independent working copy, rewriteColumnName renames identifiers in place, and toSql
 * rebuilds a tree from the fields and prints it with SqlFormatter. A null field or a zero limit or
 * offset means that clause is absent.
 */
package kd.ai.chatbi.sqlengine.sql.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.ai.chatbi.sqlengine.api.QueryContext;
import kd.ai.chatbi.sqlengine.exceptions.SqlEngineException;
import kd.ai.chatbi.sqlengine.sql.SqlFormatter;
import kd.ai.chatbi.sqlengine.sql.tree.Expression;
import kd.ai.chatbi.sqlengine.sql.tree.ExpressionRewriter;
import kd.ai.chatbi.sqlengine.sql.tree.ExpressionTreeRewriter;
import kd.ai.chatbi.sqlengine.sql.tree.GroupBy;
import kd.ai.chatbi.sqlengine.sql.tree.Identifier;
import kd.ai.chatbi.sqlengine.sql.tree.Limit;
import kd.ai.chatbi.sqlengine.sql.tree.Node;
import kd.ai.chatbi.sqlengine.sql.tree.Offset;
import kd.ai.chatbi.sqlengine.sql.tree.OrderBy;
import kd.ai.chatbi.sqlengine.sql.tree.QualifiedName;
import kd.ai.chatbi.sqlengine.sql.tree.QuerySpecification;
import kd.ai.chatbi.sqlengine.sql.tree.Relation;
import kd.ai.chatbi.sqlengine.sql.tree.SampledRelation;
import kd.ai.chatbi.sqlengine.sql.tree.Select;
import kd.ai.chatbi.sqlengine.sql.tree.SelectItem;
import kd.ai.chatbi.sqlengine.sql.tree.SimpleGroupBy;
import kd.ai.chatbi.sqlengine.sql.tree.SingleColumn;
import kd.ai.chatbi.sqlengine.sql.tree.SortItem;
import kd.ai.chatbi.sqlengine.sql.tree.Table;

/**
 * A flattened, mutable view of one SELECT over one table: the unit handed to the physical
 * executors and their rule handlers. The tree nodes themselves are immutable, so a copy shares
 * them and a rewrite replaces them.
 */
public class QueryStruct {

    private boolean distinct;
    /**
     * Never null; it starts empty and is refilled in place, also by rewriteColumnName, so a list
     * obtained from getSelectItems stays current.
     */
    private List<SingleColumn> selectItems = new ArrayList<>();
    /**
     * Null when the query has no FROM, in which case toSql prints no FROM clause.
     */
    private String tableName;
    private Expression whereExpression;
    /**
     * All GROUP BY expressions flattened into one element; null when the query has no GROUP BY.
     */
    private SimpleGroupBy groupBy;
    private Expression havingExpression;
    /**
     * Null when there is no ORDER BY; toSql treats an empty list the same way.
     */
    private List<SortItem> orderBySortItems;
    /**
     * Row counts of LIMIT and OFFSET narrowed to int; 0 marks the clause absent, and toSql writes
     * each only when it is above 0.
     */
    private int limit;
    private int offset;

    public QueryStruct() {
    }

    public static QueryStruct fromQuerySpecification(QuerySpecification specification) {
        QueryStruct struct = new QueryStruct();
        struct.distinct = specification.getSelect().isDistinct();
        for (SelectItem item : specification.getSelect().getSelectItems()) {
            // Only SingleColumn items are accepted; any other select item stops the conversion
            // with SqlEngineException.
            if (!(item instanceof SingleColumn)) {
                throw new SqlEngineException("unsupported select item: " + item);
            }
            struct.selectItems.add((SingleColumn) item);
        }
        struct.tableName = specification.getFrom().map(QueryStruct::tableNameOf).orElse(null);
        struct.whereExpression = specification.getWhere().orElse(null);
        // The expressions of every grouping element are concatenated in order, so two elements a
        // and b become one SimpleGroupBy of [a, b].
        struct.groupBy = specification.getGroupBy().map(groupBy -> new SimpleGroupBy(groupBy.getGroupingElements().stream()
                .flatMap(element -> element.getExpressions().stream()).collect(Collectors.toList()))).orElse(null);
        struct.havingExpression = specification.getHaving().orElse(null);
        // The sort items go into a new list, so later changes here leave the parsed tree alone.
        struct.orderBySortItems = specification.getOrderBy().map(orderBy -> new ArrayList<>(orderBy.getSortItems())).orElse(null);
        struct.limit = specification.getLimit().map(node -> (int) ((Limit) node).getRowCount()).orElse(0);
        struct.offset = specification.getOffset().map(node -> (int) node.getRowCount()).orElse(0);
        return struct;
    }

    private static String tableNameOf(Relation relation) {
        // A sampled relation is unwrapped recursively down to its table; any other relation type
        // is rejected.
        if (relation instanceof SampledRelation) {
            return tableNameOf(((SampledRelation) relation).getRelation());
        }
        if (relation instanceof Table) {
            return ((Table) relation).getName().toString();
        }
        throw new SqlEngineException("unsupported FROM: " + relation);
    }

    /**
     * The live list of select items; callers add to it.
     */
    public List<SingleColumn> getSelectItems() {
        return selectItems;
    }

    public List<Expression> getSelectExpressions() {
        // A fresh list of the bare expressions without aliases; changing it does not reach this
        // struct.
        return selectItems.stream().map(SingleColumn::getExpression).collect(Collectors.toList());
    }

    public boolean isDistinct() {
        return distinct;
    }

    public Expression getWhereExpression() {
        return whereExpression;
    }

    public void setWhereExpression(Expression whereExpression) {
        this.whereExpression = whereExpression;
    }

    public SimpleGroupBy getGroupBy() {
        return groupBy;
    }

    public void setGroupBy(SimpleGroupBy groupBy) {
        this.groupBy = groupBy;
    }

    public Expression getHavingExpression() {
        return havingExpression;
    }

    public List<SortItem> getOrderBySortItems() {
        return orderBySortItems;
    }

    /**
     * The row limit, 0 when there is none.
     */
    public int getLimit() {
        return limit;
    }

    public int getOffset() {
        return offset;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    /**
     * The query as one line of SQL: SELECT ... FROM ... WHERE ... GROUP BY ... HAVING ...
     * ORDER BY ... LIMIT n.
     */
    public String toSql() {
        // A non-null table name becomes a one-part qualified name for the FROM.
        Optional<Relation> from = tableName == null ? Optional.empty()
                : Optional.of(new Table(Optional.empty(), new QualifiedName(Collections.singletonList(tableName))));
        Optional<GroupBy> group = groupBy == null ? Optional.empty()
                : Optional.of(new GroupBy(Optional.empty(), Collections.singletonList(groupBy)));
        Optional<OrderBy> order = orderBySortItems == null || orderBySortItems.isEmpty() ? Optional.empty()
                : Optional.of(new OrderBy(Optional.empty(), orderBySortItems));
        // Limit 10 with offset 5 ends the SQL with LIMIT 10 OFFSET 5, since the formatter prints
        // the limit first; limit 0 with offset 5 gives only OFFSET 5.
        Optional<Node> limitNode = limit > 0 ? Optional.of(new Limit(Optional.empty(), limit)) : Optional.empty();
        Optional<Offset> offsetNode = offset > 0 ? Optional.of(new Offset(Optional.empty(), offset)) : Optional.empty();
        // The select list is copied so the built tree does not hold this struct's mutable list;
        // offset comes before limit in the constructor's arguments, as in QueryUtil.simpleQuery.
        QuerySpecification specification = new QuerySpecification(new Select(distinct, new ArrayList<>(selectItems)), from,
                Optional.ofNullable(whereExpression), group, Optional.ofNullable(havingExpression), order, offsetNode, limitNode);
        return SqlFormatter.formatSql(specification);
    }

    /**
     * A copy whose lists and clauses can be changed without touching this one.
     */
    public QueryStruct copy() {
        // Both lists are new, so adding to or rewriting them on the copy leaves this struct
        // unchanged; clause expressions and the group are shared, which holds because
        // rewriteColumnName replaces them instead of editing them.
        QueryStruct copy = new QueryStruct();
        copy.distinct = distinct;
        copy.selectItems = new ArrayList<>(selectItems);
        copy.tableName = tableName;
        copy.whereExpression = whereExpression;
        copy.groupBy = groupBy;
        copy.havingExpression = havingExpression;
        copy.orderBySortItems = orderBySortItems == null ? null : new ArrayList<>(orderBySortItems);
        copy.limit = limit;
        copy.offset = offset;
        return copy;
    }

    /**
     * Renames, in place, the identifiers of the select expressions, WHERE, GROUP BY, HAVING and
     * ORDER BY that the map names. Aliases and unmapped names stay as they are.
     */
    public void rewriteColumnName(Map<String, String> oldToNew) {
        // Looks each identifier's value up in the map by exact, case-sensitive key; a hit yields a
        // new Identifier with the same location and delimited flag, and a miss returns null.
        ExpressionRewriter<Void> renamer = new ExpressionRewriter<Void>() {
            @Override
            public Expression rewriteIdentifier(Identifier node, Void context, ExpressionTreeRewriter<Void> treeRewriter) {
                String name = oldToNew.get(node.getValue());
                return name == null ? null : new Identifier(node.getLocation(), name, node.isDelimited());
            }
        };
        // The renamed list is built first and then copied into the live list, so the list from
        // getSelectItems stays the same object. An expression that comes back as the same instance
        // keeps its original item, and a changed one gets a new SingleColumn with the old alias:
        // with amount mapped to f_amt, SUM(amount) AS total becomes SUM(f_amt) AS total.
        List<SingleColumn> renamed = new ArrayList<>(selectItems.size());
        for (SingleColumn item : selectItems) {
            Expression expression = ExpressionTreeRewriter.rewriteWith(renamer, item.getExpression(), null);
            renamed.add(expression == item.getExpression() ? item
                    : new SingleColumn(item.getLocation(), expression, item.getAlias()));
        }
        selectItems.clear();
        selectItems.addAll(renamed);
        whereExpression = ExpressionTreeRewriter.rewriteWith(renamer, whereExpression, null);
        havingExpression = ExpressionTreeRewriter.rewriteWith(renamer, havingExpression, null);
        if (groupBy != null) {
            // A new SimpleGroupBy is built rather than edited, so a copy that shares the old one
            // is unaffected.
            groupBy = new SimpleGroupBy(groupBy.getExpressions().stream()
                    .map(expression -> ExpressionTreeRewriter.rewriteWith(renamer, expression, null)).collect(Collectors.toList()));
        }
        if (orderBySortItems != null) {
            // Each sort item is rebuilt with its renamed key and its ordering kept, and the list
            // itself is replaced.
            orderBySortItems = orderBySortItems.stream().map(item -> new SortItem(item.getLocation(),
                    ExpressionTreeRewriter.rewriteWith(renamer, item.getSortKey(), null), item.getOrdering()))
                    .collect(Collectors.toList());
        }
    }

    /**
     * The query for a KSQL source (ODS and external data sources). The engine's physical queries
     * use only identifiers, comparisons, IN lists, AND/OR/NOT and SUM with GROUP BY, which KSQL
     * reads as they are, and the formatter already prints "<>" for "!="; so this is a copy that
     * keeps the table name.
     */
    public QueryStruct convertToKsql(QueryContext queryContext) {
        return copy();
    }
}
