/*
 * Replaces user-facing dimension values with their stored values in a query before it runs.
 * dimensionMappingUpdate loads a table for the query's data source that maps each field to a set
 * of mapped-to-real values. It rewrites matching values in the filterMap QFilter list in place and
 * mirrors single-value changes into the "filtershows" entries. It then rebuilds the WHERE tree
 * through updateWhereExpressionByMapping and its helpers and writes the result back. Every
 * replacement is appended to one message, which is logged once at the end; values with no mapping
 * or a blank real value stay unchanged.
 */
package kd.ai.chatbi.service.agent.sqlexecutor.handler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import kd.ai.chatbi.common.utils.StringUtils;
import kd.ai.chatbi.service.agent.impl.AgentDataSourceService;
import kd.ai.chatbi.sqlengine.api.QueryContext;
import kd.ai.chatbi.sqlengine.sql.common.QueryStruct;
import kd.ai.chatbi.sqlengine.sql.tree.ComparisonExpression;
import kd.ai.chatbi.sqlengine.sql.tree.Expression;
import kd.ai.chatbi.sqlengine.sql.tree.Identifier;
import kd.ai.chatbi.sqlengine.sql.tree.InListExpression;
import kd.ai.chatbi.sqlengine.sql.tree.InPredicate;
import kd.ai.chatbi.sqlengine.sql.tree.LogicalExpression;
import kd.ai.chatbi.sqlengine.sql.tree.NotExpression;
import kd.ai.chatbi.sqlengine.sql.tree.StringLiteral;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;

/**
 * @desc 维度值映射处理器
 * 将映射值转为真实值，并同步更新filtershows
 */
public class DimensionMappingHandler extends BaseHandler{
    private static final Log logger = LogFactory.getLog(DimensionMappingHandler.class);

    @Override
    public void handle(Map<String, Object> filterMap, QueryStruct queryStruct, QueryContext queryContext) {
        logger.info("SqlPhysicalSqlExecutor-DimensionMappingHandler:维度值映射处理前SQL:{}", queryStruct.toSql());
        dimensionMappingUpdate(filterMap,queryStruct, queryContext);
        logger.info("SqlPhysicalSqlExecutor-DimensionMappingHandler:维度值映射处理后SQL:{}", queryStruct.toSql());
    }

    /**
     * filterMap must hold a "filters" list of QFilter and a "filtershows" list, and the table name
     * must parse as a long data source id; a missing filters list makes the forEach throw
     * NullPointerException.
     */
    private void dimensionMappingUpdate(Map<String, Object> filterMap, QueryStruct queryStruct, QueryContext queryContext) {
        StringBuffer msg = new StringBuffer("SqlPhysicalSqlExecutor-DimensionMappingHandler:维度值映射处理详情：");
        long dataSourceId = Long.parseLong(queryStruct.getTableName());
        List<QFilter> qFilters = (List<QFilter>) filterMap.get("filters");
        List<Map<String, Object>> filtershows = (List<Map<String, Object>>) filterMap.get("filtershows");
        // The outer key is the filter field name; the inner map turns a mapped value into its real
        // value.
        Map<String, Map<String, String>> dimensionMapping = getDimensionMapping(dataSourceId);
        msg.append("QFilter处理：");
        qFilters.forEach(qFilter -> {
            String field = qFilter.getProperty();
            Map<String, String> mappingConfig = dimensionMapping.get(field);
            if (mappingConfig != null) {
                // Example: field region with mapping {East -> E01} and filter value East becomes
                // E01, and every East in the region filtershow values also becomes E01.
                if (qFilter.getValue() instanceof String) {
                    String mappingValue = (String) qFilter.getValue();
                    String realValue = mappingConfig.get(mappingValue);
                    if (!StringUtils.isBlank(realValue)) {
                        qFilter.__setValue(realValue);
                        updateFiltershows(field, mappingValue, realValue,filtershows);
                        msg.append(String.format("【字段：%s，映射值：%s，实际值：%s】\n",field, mappingValue,realValue));
                    }
                } else if (qFilter.getValue() instanceof ArrayList) {
                    // Each list element is cast to String. Replacing through set during the
                    // for-each is allowed because set does not change the list's structure.
                    // indexOf finds the first remaining equal element, so duplicates are replaced
                    // one per pass; for example, [East, East] becomes [E01, E01].
                    List<Object> values = (List<Object>) qFilter.getValue();
                    for (Object value : values) {
                        String mappingValue = (String) value;
                        String realValue = mappingConfig.get(mappingValue);
                        if (!StringUtils.isBlank(realValue)) {
                            values.set(values.indexOf(value), realValue);
                            msg.append(String.format("【字段：%s，映射值：%s，实际值：%s】\n",field, mappingValue,realValue));
                        }
                    }
                }
            }
        });

        msg.append("WhereExpression处理：");
        // The WHERE tree is rebuilt rather than edited, so the result must be set back on
        // queryStruct for the change to take effect.
        AtomicReference<Expression> whereExpression = new AtomicReference<>(queryStruct.getWhereExpression());
        whereExpression.set(updateWhereExpressionByMapping(whereExpression.get(), dimensionMapping, msg));


        logger.info(msg.toString());
        queryStruct.setWhereExpression(whereExpression.get());
    }

    /**
     * Matches filtershow entries by their "field" value and replaces every element equal to
     * mappingValue in that entry's "value" list, which must be a mutable list of strings.
     */
    private void updateFiltershows(String field,String mappingValue,String realValue,List<Map<String,Object>> filtershows){
        for (Map<String, Object> filterShow : filtershows) {
            if (StringUtils.equals((String) filterShow.get("field"), field)) {
                List<Object> values = (List<Object>) filterShow.get("value");
                for (int i = 0; i < values.size(); i++) {
                    if (StringUtils.equals((String) values.get(i), mappingValue)) {
                        values.set(i, realValue);
                    }
                }
            }
        }
    }

    /**
     * In a logical expression each term is dispatched by type: nested logical expressions recurse
     * through updateLogicalExpression, and a NOT around an IN list is rebuilt around the mapped
     * list. A bare comparison is handled directly; any other expression, including null, is
     * returned unchanged.
     */
    private static Expression updateWhereExpressionByMapping(Expression expression, Map<String, Map<String, String>> dimensionMapping, StringBuffer msg) {
        if (expression instanceof LogicalExpression) {
            LogicalExpression logicalExpression = (LogicalExpression) expression;
            List<Expression> newTerms = logicalExpression.getTerms().stream()
                    .map(term -> {
                        if (term instanceof LogicalExpression) {
                            return updateLogicalExpression((LogicalExpression) term, dimensionMapping, msg);
                        } else if (term instanceof ComparisonExpression) {
                            return updateComparisonExpression((ComparisonExpression) term, dimensionMapping, msg);
                        } else if (term instanceof InPredicate) {
                            return updateInPredicate((InPredicate) term, dimensionMapping, msg);
                        } else if (term instanceof NotExpression && ((NotExpression) term).getValue() instanceof InPredicate) {
                            InPredicate value = (InPredicate) ((NotExpression) term).getValue();
                            // updateInPredicate returns either the original term or a new
                            // InPredicate, so this cast holds.
                            InPredicate newInPredicate = (InPredicate)updateInPredicate(value, dimensionMapping, msg);
                            return new NotExpression(newInPredicate);
                        }
                        return term;
                    })
                    .collect(Collectors.toList());
            return new LogicalExpression(logicalExpression.getOperator(), newTerms);
        } else if (expression instanceof ComparisonExpression) {
            return updateComparisonExpression((ComparisonExpression) expression, dimensionMapping, msg);
        } else {
            return expression;
        }
    }

    /**
     * Only an IN whose left side is an Identifier with a mapping, and whose list is an
     * InListExpression, is touched. Values are rewritten in a copy, so the original node stays
     * intact, and a new InPredicate is built only when at least one StringLiteral was mapped.
     * Items that are not string literals keep their place.
     */
    private static Expression updateInPredicate(InPredicate term, Map<String, Map<String, String>> dimensionMapping,StringBuffer msg) {


        Expression value1 = term.getValue();
        if (value1 instanceof Identifier) {
            Identifier left = (Identifier) value1;
            Map<String, String> mappingConfig = dimensionMapping.get(left.getValue().toString());
            if (mappingConfig != null) {
                List<Expression> values = ((InListExpression) term.getValueList()).getValues();
                List<Expression> valuesCopy = new ArrayList<>(values);
                boolean flag =false;
                for (Object value : valuesCopy) {
                    if (value instanceof StringLiteral) {
                        String mappingValue = ((StringLiteral) value).getValue();
                        String realValue = mappingConfig.get(mappingValue);
                        if (!StringUtils.isBlank(realValue)) {
                            valuesCopy.set(valuesCopy.indexOf(value), new StringLiteral(realValue));
                            msg.append(String.format("【字段：%s，映射值：%s，实际值：%s】\n",left.getValue(), mappingValue,realValue));
                            flag = true;
                        }
                    }
                }
                if(flag){
                    return new InPredicate(left, new InListExpression(valuesCopy));
                }else{
                    return term;
                }
            }
        }
        return term;

    }

    private static Expression updateLogicalExpression(LogicalExpression original, Map<String, Map<String, String>> dimensionMapping,StringBuffer msg) {
        List<Expression> updatedTerms = original.getTerms().stream()
                .map(term -> updateWhereExpressionByMapping(term, dimensionMapping, msg))
                .collect(Collectors.toList());
        return new LogicalExpression(original.getOperator(), updatedTerms);
    }

    /**
     * Maps only comparisons with an Identifier on the left and a StringLiteral on the right,
     * keeping the operator, so region <> 'East' becomes region <> 'E01'. Any other shape, or an
     * unmapped value, returns the node unchanged.
     */
    private static Expression updateComparisonExpression(ComparisonExpression original, Map<String, Map<String, String>> dimensionMapping, StringBuffer msg) {
        Expression left = original.getLeft();
        Expression right = original.getRight();
        ComparisonExpression.Operator operator = original.getOperator();

        if (left instanceof Identifier) {
            String leftValue = ((Identifier) left).getValue();
            Map<String, String> mappingConfig = dimensionMapping.get(leftValue);
            if (mappingConfig != null && right instanceof StringLiteral) {
                String mappingValue = ((StringLiteral) right).getValue();
                String realValue = mappingConfig.get(mappingValue);
                if (!StringUtils.isBlank(realValue)) {
                    right = new StringLiteral(realValue);
                    msg.append(String.format("【字段：%s，映射值：%s，实际值：%s】\n",leftValue, mappingValue,realValue));
                    return new ComparisonExpression(operator, left, right);
                }
            }
        }
        return original;
    }

    /**
     * Delegates to AgentDataSourceService for this data source's field-to-value mapping table.
     */
    private Map<String, Map<String, String>> getDimensionMapping(long dataSourceId) {
        return AgentDataSourceService.getDimensiontMapping(dataSourceId);
    }


}
