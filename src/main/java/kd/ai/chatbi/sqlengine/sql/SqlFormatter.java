/*
 * Turns a query tree back into SQL text by node type: format handles statements and clauses and
 * appends into one StringBuilder, while formatExpression returns the text of an expression. Lists
 * of clauses recurse through formatSql, so each nested piece gets its own builder. Parentheses are
 * added only where the shape needs them: predicates used as operands, nested AND/OR terms, and
 * arithmetic operands whose precedence would otherwise regroup. An unknown node or expression type
 * throws IllegalArgumentException rather than printing partial text.
 */
package kd.ai.chatbi.sqlengine.sql;

import java.util.List;
import java.util.stream.Collectors;

import kd.ai.chatbi.sqlengine.sql.tree.ArithmeticBinaryExpression;
import kd.ai.chatbi.sqlengine.sql.tree.ArithmeticUnaryExpression;
import kd.ai.chatbi.sqlengine.sql.tree.ComparisonExpression;
import kd.ai.chatbi.sqlengine.sql.tree.DecimalLiteral;
import kd.ai.chatbi.sqlengine.sql.tree.Expression;
import kd.ai.chatbi.sqlengine.sql.tree.FunctionCall;
import kd.ai.chatbi.sqlengine.sql.tree.GroupBy;
import kd.ai.chatbi.sqlengine.sql.tree.Identifier;
import kd.ai.chatbi.sqlengine.sql.tree.InListExpression;
import kd.ai.chatbi.sqlengine.sql.tree.InPredicate;
import kd.ai.chatbi.sqlengine.sql.tree.Limit;
import kd.ai.chatbi.sqlengine.sql.tree.LogicalExpression;
import kd.ai.chatbi.sqlengine.sql.tree.LongLiteral;
import kd.ai.chatbi.sqlengine.sql.tree.Node;
import kd.ai.chatbi.sqlengine.sql.tree.NotExpression;
import kd.ai.chatbi.sqlengine.sql.tree.Offset;
import kd.ai.chatbi.sqlengine.sql.tree.OrderBy;
import kd.ai.chatbi.sqlengine.sql.tree.Query;
import kd.ai.chatbi.sqlengine.sql.tree.QuerySpecification;
import kd.ai.chatbi.sqlengine.sql.tree.SampledRelation;
import kd.ai.chatbi.sqlengine.sql.tree.Select;
import kd.ai.chatbi.sqlengine.sql.tree.SimpleGroupBy;
import kd.ai.chatbi.sqlengine.sql.tree.SingleColumn;
import kd.ai.chatbi.sqlengine.sql.tree.SortItem;
import kd.ai.chatbi.sqlengine.sql.tree.StringLiteral;
import kd.ai.chatbi.sqlengine.sql.tree.Table;

/**
 * Prints a tree as one line of SQL that SqlParser reads back to the same tree: upper-case
 * keywords, bare identifiers unless delimited, LIMIT (with its OFFSET) last.
 */
public final class SqlFormatter {

    private SqlFormatter() {
    }

    /**
     * Each call starts a fresh builder, so the recursive calls from the list formatters below
     * build independent pieces.
     */
    public static String formatSql(Node node) {
        StringBuilder sb = new StringBuilder();
        format(node, sb);
        return sb.toString();
    }

    private static void format(Node node, StringBuilder sb) {
        if (node instanceof Expression) {
            sb.append(formatExpression((Expression) node));
        } else if (node instanceof Query) {
            Query query = (Query) node;
            // Body first, then the Query's own ORDER BY, LIMIT and OFFSET; each optional clause
            // appends its leading space only when present, so absent clauses leave no stray
            // spaces.
            format(query.getQueryBody(), sb);
            query.getOrderBy().ifPresent(orderBy -> format(orderBy, sb.append(' ')));
            query.getLimit().ifPresent(limit -> format(limit, sb.append(' ')));
            query.getOffset().ifPresent(offset -> format(offset, sb.append(' ')));
        } else if (node instanceof QuerySpecification) {
            QuerySpecification spec = (QuerySpecification) node;
            // Clause order is fixed as SELECT, FROM, WHERE, GROUP BY, HAVING, ORDER BY, LIMIT,
            // OFFSET; FROM, WHERE and HAVING get their keyword here, while GROUP BY, ORDER BY,
            // LIMIT and OFFSET nodes print their own.
            format(spec.getSelect(), sb);
            spec.getFrom().ifPresent(from -> format(from, sb.append(" FROM ")));
            spec.getWhere().ifPresent(where -> sb.append(" WHERE ").append(formatExpression(where)));
            spec.getGroupBy().ifPresent(groupBy -> format(groupBy, sb.append(' ')));
            spec.getHaving().ifPresent(having -> sb.append(" HAVING ").append(formatExpression(having)));
            spec.getOrderBy().ifPresent(orderBy -> format(orderBy, sb.append(' ')));
            spec.getLimit().ifPresent(limit -> format(limit, sb.append(' ')));
            spec.getOffset().ifPresent(offset -> format(offset, sb.append(' ')));
        } else if (node instanceof Select) {
            Select select = (Select) node;
            sb.append(select.isDistinct() ? "SELECT DISTINCT " : "SELECT ");
            // Each item goes through formatSql into the SingleColumn branch, and items are joined
            // by a comma and a space.
            sb.append(select.getSelectItems().stream().map(SqlFormatter::formatSql).collect(Collectors.joining(", ")));
        } else if (node instanceof SingleColumn) {
            SingleColumn column = (SingleColumn) node;
            sb.append(formatExpression(column.getExpression()));
            // The alias is printed as an expression, so an alias flagged as delimited keeps its
            // double quotes.
            column.getAlias().ifPresent(alias -> sb.append(" AS ").append(formatExpression(alias)));
        } else if (node instanceof SampledRelation) {
            format(((SampledRelation) node).getRelation(), sb);
        } else if (node instanceof Table) {
            sb.append(((Table) node).getName());
        } else if (node instanceof GroupBy) {
            // Each grouping element goes through formatSql; a SimpleGroupBy element prints its
            // expressions, so one element holding region and year gives GROUP BY region, year.
            sb.append("GROUP BY ").append(((GroupBy) node).getGroupingElements().stream()
                    .map(SqlFormatter::formatSql).collect(Collectors.joining(", ")));
        } else if (node instanceof SimpleGroupBy) {
            sb.append(joinExpressions(((SimpleGroupBy) node).getExpressions()));
        } else if (node instanceof OrderBy) {
            sb.append("ORDER BY ").append(((OrderBy) node).getSortItems().stream()
                    .map(SqlFormatter::formatSql).collect(Collectors.joining(", ")));
        } else if (node instanceof SortItem) {
            SortItem item = (SortItem) node;
            // The direction is always written: DESCENDING gives DESC and any other ordering gives
            // ASC.
            sb.append(formatExpression(item.getSortKey()))
                    .append(item.getOrdering() == SortItem.Ordering.DESCENDING ? " DESC" : " ASC");
        } else if (node instanceof Offset) {
            sb.append("OFFSET ").append(((Offset) node).getRowCount());
        } else if (node instanceof Limit) {
            sb.append("LIMIT ").append(((Limit) node).getRowCount());
        } else {
            throw new IllegalArgumentException("cannot format node " + node.getClass().getSimpleName());
        }
    }

    private static String joinExpressions(List<Expression> expressions) {
        return expressions.stream().map(SqlFormatter::formatExpression).collect(Collectors.joining(", "));
    }

    public static String formatExpression(Expression expression) {
        if (expression instanceof Identifier) {
            Identifier identifier = (Identifier) expression;
            // A delimited identifier is wrapped in double quotes with inner double quotes doubled,
            // so the value a"b prints as "a""b"; an undelimited one prints its value bare.
            return identifier.isDelimited() ? '"' + identifier.getValue().replace("\"", "\"\"") + '"' : identifier.getValue();
        }
        if (expression instanceof StringLiteral) {
            // Single quotes inside the value are doubled: it's prints as 'it''s'.
            return "'" + ((StringLiteral) expression).getValue().replace("'", "''") + "'";
        }
        if (expression instanceof LongLiteral) {
            return String.valueOf(((LongLiteral) expression).getValue());
        }
        if (expression instanceof DecimalLiteral) {
            return ((DecimalLiteral) expression).getValue();
        }
        if (expression instanceof ComparisonExpression) {
            ComparisonExpression comparison = (ComparisonExpression) expression;
            // Both sides go through operand, so a predicate on either side is wrapped, as in (a =
            // 1) = (b = 2).
            return operand(comparison.getLeft()) + " " + comparison.getOperator().getValue() + " " + operand(comparison.getRight());
        }
        if (expression instanceof LogicalExpression) {
            LogicalExpression logical = (LogicalExpression) expression;
            // Every nested AND/OR term is wrapped whatever its operator, so a = 1 AND (b = 2 OR c
            // = 3) keeps its grouping; the operator's enum name is the joining keyword.
            return logical.getTerms().stream()
                    .map(term -> term instanceof LogicalExpression ? "(" + formatExpression(term) + ")" : formatExpression(term))
                    .collect(Collectors.joining(" " + logical.getOperator().name() + " "));
        }
        if (expression instanceof NotExpression) {
            Expression value = ((NotExpression) expression).getValue();
            // NOT over IN prints as the infix x NOT IN (...) form; any other negated expression is
            // wrapped as NOT (...) so the negation covers all of it.
            if (value instanceof InPredicate) {
                InPredicate in = (InPredicate) value;
                return operand(in.getValue()) + " NOT IN " + formatExpression(in.getValueList());
            }
            return "NOT (" + formatExpression(value) + ")";
        }
        if (expression instanceof InPredicate) {
            InPredicate in = (InPredicate) expression;
            return operand(in.getValue()) + " IN " + formatExpression(in.getValueList());
        }
        if (expression instanceof InListExpression) {
            return "(" + joinExpressions(((InListExpression) expression).getValues()) + ")";
        }
        if (expression instanceof FunctionCall) {
            FunctionCall call = (FunctionCall) expression;
            // DISTINCT goes inside the parentheses, as in COUNT(DISTINCT region).
            return call.getName() + "(" + (call.isDistinct() ? "DISTINCT " : "") + joinExpressions(call.getArguments()) + ")";
        }
        if (expression instanceof ArithmeticBinaryExpression) {
            ArithmeticBinaryExpression arithmetic = (ArithmeticBinaryExpression) expression;
            int precedence = arithmetic.getOperator().getPrecedence();
            return arithmeticOperand(arithmetic.getLeft(), precedence, false) + " " + arithmetic.getOperator().getValue() + " "
                    + arithmeticOperand(arithmetic.getRight(), precedence, true);
        }
        if (expression instanceof ArithmeticUnaryExpression) {
            Expression value = ((ArithmeticUnaryExpression) expression).getValue();
            // The operand is judged as a right operand under parent precedence 3, so any binary
            // expression of precedence 3 or lower is wrapped in parentheses after the minus sign.
            return "-" + arithmeticOperand(value, 3, true);
        }
        throw new IllegalArgumentException("cannot format expression " + expression.getClass().getSimpleName());
    }

    /**
     * Operand of a comparison or IN: boolean sub-expressions need parentheses.
     */
    private static String operand(Expression expression) {
        // Comparisons, IN, NOT and AND/OR are the predicate kinds wrapped here; literals,
        // identifiers, calls and arithmetic print bare.
        String text = formatExpression(expression);
        boolean predicate = expression instanceof LogicalExpression || expression instanceof NotExpression
                || expression instanceof ComparisonExpression || expression instanceof InPredicate;
        return predicate ? "(" + text + ")" : text;
    }

    private static String arithmeticOperand(Expression expression, int parentPrecedence, boolean right) {
        if (expression instanceof ArithmeticBinaryExpression) {
            int precedence = ((ArithmeticBinaryExpression) expression).getOperator().getPrecedence();
            // A lower-precedence child always needs parentheses, and an equal-precedence child
            // only on the right, because these operators group left to right: a - (b - c) keeps
            // them, while (a - b) - c prints as a - b - c.
            if (precedence < parentPrecedence || (right && precedence == parentPrecedence)) {
                return "(" + formatExpression(expression) + ")";
            }
            return formatExpression(expression);
        }
        // Non-arithmetic operands fall back to operand, so a predicate inside arithmetic is still
        // wrapped.
        return operand(expression);
    }
}
