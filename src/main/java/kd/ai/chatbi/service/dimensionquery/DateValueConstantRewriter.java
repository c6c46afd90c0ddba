/*
 * Rewrites date filters in a query's WHERE clause into period conditions. A tree rewriter visits
 * comparisons and IN predicates whose left side names a column of the query's table that is typed
 * date or has a date format. String literals on those predicates go through DateParser, and
 * SqlPeriodConditionGenerator turns the parsed periods into SQL text. The context's SQL parser
 * then turns that text back into an expression node. The struct passed in is updated and returned
 * only when the WHERE root changes; otherwise the result is null.
 */
package kd.ai.chatbi.service.dimensionquery;

import java.util.ArrayList;
import java.util.List;

import kd.ai.chatbi.sqlengine.api.QueryContext;
import kd.ai.chatbi.sqlengine.datamodel.DataModelUtils;
import kd.ai.chatbi.sqlengine.datamodel.PhysicalColumn;
import kd.ai.chatbi.sqlengine.sql.common.QueryStruct;
import kd.ai.chatbi.sqlengine.sql.dateutils.DateParser;
import kd.ai.chatbi.sqlengine.sql.dateutils.ParsedDatePeriod;
import kd.ai.chatbi.sqlengine.sql.dateutils.SqlPeriodConditionGenerator;
import kd.ai.chatbi.sqlengine.sql.tree.ComparisonExpression;
import kd.ai.chatbi.sqlengine.sql.tree.Expression;
import kd.ai.chatbi.sqlengine.sql.tree.ExpressionRewriter;
import kd.ai.chatbi.sqlengine.sql.tree.ExpressionTreeRewriter;
import kd.ai.chatbi.sqlengine.sql.tree.Identifier;
import kd.ai.chatbi.sqlengine.sql.tree.InListExpression;
import kd.ai.chatbi.sqlengine.sql.tree.InPredicate;
import kd.ai.chatbi.sqlengine.sql.tree.LogicalExpression;
import kd.ai.chatbi.sqlengine.sql.tree.StringLiteral;

/**
 * 用于重写查询状态（QueryStruct）中的 WHERE 表达式，将日期相关的字符串字面量解析并转换为标准化的 SQL 范围条件。
 * <p>
 * 支持的日期表达式包括：
 * <ul>
 *   <li>比较表达式中的单个日期字符串</li>
 *   <li>IN 表达式中的多个日期字符串（无法解析的值通过 OR 逻辑保留）</li>
 * </ul>
 * 转换后的表达式通过 {@link SqlPeriodConditionGenerator} 生成 SQL 片段，
 * 并使用查询上下文中的 SQL 解析器重新解析为 AST 表达式节点。
 * </p>
 *
 * <p>仅当目标字段为 DATE 类型或配置了 dateFormat 时才进行处理。</p>
 */
public class DateValueConstantRewriter {

	/**
     * 重写指定查询结构中的 WHERE 子句表达式，将日期相关的字符串值转换为标准的时间范围 SQL 条件。
     * <p>
     * 此方法会遍历 WHERE 表达式中的所有比较表达式和 IN 表达式，识别其中基于 DATE 类型字段的字符串值，
     * 并使用 {@link DateParser} 解析为结构化时间段，再通过 {@link SqlPeriodConditionGenerator}
     * 生成 SQL 片段，最终交由查询上下文中的 SQL 解析器重新解析为 AST 表达式节点。
     * </p>
     * <p>如果原始表达式未被修改，则返回 {@code null}；否则返回包含新 WHERE 子句的 {@code queryStruct}。</p>
     *
     * @param queryStruct 待重写的查询结构对象，包含 WHERE 表达式等信息
     * @param queryContext 查询上下文，提供数据模型元数据及 SQL 解析器等支持
     * @return 若 WHERE 表达式被成功重写，则返回更新后的 {@code queryStruct}；否则返回 {@code null}
     */
    public static QueryStruct rewriteQueryStruct(QueryStruct queryStruct, QueryContext queryContext) {
        Expression whereExpression = queryStruct.getWhereExpression();
        // With no WHERE clause there is nothing to rewrite, so the method gives the same null
        // result as for an unchanged clause.
        if (whereExpression == null){
            return null;
        }
        // The anonymous rewriter reads the table name from the enclosing queryStruct. The data
        // model and SQL parser come from its context argument, which is the queryContext passed as
        // the last argument of this call.
        Expression newExpression = ExpressionTreeRewriter.rewriteWith(
                new ExpressionRewriter<QueryContext>() {
            @Override
            public Expression rewriteComparisonExpression(ComparisonExpression node, QueryContext context, ExpressionTreeRewriter<QueryContext> treeRewriter) {

                Expression left = node.getLeft();
                // 左侧为字段标识符
                if (left instanceof Identifier) {
                    // The identifier text is looked up as a column of the query's own table, and
                    // an unknown name falls back to the base class's default handling.
                    PhysicalColumn physicalColumn = DataModelUtils.getPhysicalColumn(context.getDataModel(), queryStruct.getTableName(),
                            ((Identifier)left).getValue());
                    if (physicalColumn == null) {
                        return super.rewriteComparisonExpression(node, context, treeRewriter);
                    }
                    // A column counts as a date when its type is "date" in any letter case, or
                    // when it has any date format at all, so a text column with a format is
                    // rewritten too.
                    if (physicalColumn.getType().equalsIgnoreCase("date") || physicalColumn.getDateFormat() != null) {
                        Expression right = node.getRight();
                        // Only a string literal on the right is converted; any other right-hand
                        // expression leaves the comparison to the default path.
                        if (right instanceof StringLiteral) {
                            String dateText = ((StringLiteral)right).getValue();
                            // 解析日期文本，获取结构化的日期段
                            ParsedDatePeriod parsedDatePeriod = DateParser.parse(dateText);
                            // 构造新的 sql 表达式文本
                            String dateField = physicalColumn.getName();
                            // 生成范围查询的 SQL 表达式文本
                            String dateFormat = physicalColumn.getDateFormat();
                            // Date-typed columns with no configured format are rendered with the
                            // yyyy-MM-dd pattern.
                            if (dateFormat == null) {
                                dateFormat = "yyyy-MM-dd";
                            }
                            // The original operator is passed on, so the generated condition
                            // depends on both the operator and the parsed period.
                            String newExpressionText = SqlPeriodConditionGenerator.generateSinglePeriodCondition(
                                    dateField, node.getOperator(), parsedDatePeriod, dateFormat);
                            // The parsed node replaces the whole comparison, left side included,
                            // not just its right-hand literal.
                            return context.getSqlParser().createExpression(newExpressionText);
                        }
                    }
                }
                return super.rewriteComparisonExpression(node, context, treeRewriter);
            }

                    @Override
                    public Expression rewriteInPredicate(InPredicate node, QueryContext context, ExpressionTreeRewriter<QueryContext> treeRewriter) {

                        // The tested expression is kept as left and reused unchanged in the
                        // leftover conditions built below.
                        Expression left = node.getValue();
                        if (left instanceof Identifier) {
                            PhysicalColumn physicalColumn = DataModelUtils.getPhysicalColumn(context.getDataModel(), queryStruct.getTableName(),
                                    ((Identifier)left).getValue());
                            if (physicalColumn == null) {
                                return super.rewriteInPredicate(node, context, treeRewriter);
                            }
                            if (physicalColumn.getType().equalsIgnoreCase("date") || physicalColumn.getDateFormat() != null) {
                                InListExpression inListExpression = (InListExpression)node.getValueList();
                                List<ParsedDatePeriod> parsedDatePeriodList = new ArrayList<>();
                                List<Expression> notParsedExpressionList = new ArrayList<>();
                                String dateField = physicalColumn.getName();
                                String dateFormat = physicalColumn.getDateFormat();
                                // Unlike the comparison branch, the fallback value passed as the
                                // format here is the string "date".
                                if (dateFormat == null) {
                                    dateFormat = "date";
                                }

                                // String literals are parsed into periods, and every other list
                                // item is collected unchanged so it can still be matched as a
                                // plain value.
                                for (Expression expression : inListExpression.getValues()) {
                                    if (expression instanceof StringLiteral) {
                                        String dateText = ((StringLiteral)expression).getValue();
                                        // 解析日期文本，获取结构化的日期段
                                        ParsedDatePeriod parsedDatePeriod = DateParser.parse(dateText);
                                        parsedDatePeriodList.add(parsedDatePeriod);
                                    }else {
                                        notParsedExpressionList.add(expression);
                                    }
                                }
                                // If the list holds no string literal, the predicate goes to the
                                // default rewriting.
                                if (!parsedDatePeriodList.isEmpty()) {
                                    String newExpressionText = SqlPeriodConditionGenerator.generateInPeriodCondition(
                                            dateField, parsedDatePeriodList, dateFormat);
                                    Expression expression = context.getSqlParser().createExpression(newExpressionText);
                                    // Leftover values are kept by OR-ing them with the period
                                    // condition: one leftover becomes an equality, and several
                                    // become a new IN list. For example, d IN ('2023-Q1', 5)
                                    // becomes (d = 5) OR the generated 2023-Q1 condition, and d IN
                                    // ('2023', 5, 6) becomes (d IN (5, 6)) OR the generated 2023
                                    // condition.
                                    if (!notParsedExpressionList.isEmpty()){
                                        Expression notParsedCondition = null;
                                        if (notParsedExpressionList.size() == 1){
                                            notParsedCondition = new ComparisonExpression(ComparisonExpression.Operator.EQUAL, left, notParsedExpressionList.get(0));
                                        }else {
                                            InListExpression newInListExpression = new InListExpression(notParsedExpressionList);
                                            notParsedCondition = new InPredicate(left, newInListExpression);
                                        }
                                        // The leftover condition is the left operand of the OR,
                                        // and the generated period condition is the right one.
                                        expression = new LogicalExpression(LogicalExpression.Operator.OR, notParsedCondition, expression);
                                    }
                                    return expression;
                                }
                            }
                        }
                        return super.rewriteInPredicate(node, context, treeRewriter);
                    }
        }, whereExpression, queryContext);
        // Reference equality, not equals, decides whether anything was rewritten, and null tells
        // the caller the WHERE clause stays as it was.
        if (whereExpression == newExpression){
            return null;
        }
        // The caller's struct itself is given the new WHERE expression before it is returned, so
        // the caller sees the change in the object it passed in.
        queryStruct.setWhereExpression(newExpression);
        return queryStruct;
    }
}
