/*
 * Turns an engine query on a logical table into one on the physical table of its data source and
 * hands it to the executor for that source type. execute reads and writes the extendParams map
 * given to the constructor: it takes dataSources and allSourcefields from it and stores the
 * logical and physical table names, the data source settings, the column rewrite map and each SQL
 * text it runs. getQFilter and its helpers turn a WHERE tree into kd.bos QFilter objects plus
 * plain maps describing them, once on logical names and again after the column rewrite.
 */
package kd.ai.chatbi.service.agent.sqlexecutor;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.chatbi.common.entity.Field;
import kd.ai.chatbi.common.enums.SourceTypeEnum;
import kd.ai.chatbi.common.utils.MapUtils;
import kd.ai.chatbi.service.agent.sqlexecutor.handler.DefaultDataModelRuleHandler;
import kd.ai.chatbi.sqlengine.api.QueryContext;
import kd.ai.chatbi.sqlengine.execute.PhysicalSqlExecutor;
import kd.ai.chatbi.sqlengine.sql.common.QueryStruct;
import kd.ai.chatbi.sqlengine.sql.tree.ComparisonExpression;
import kd.ai.chatbi.sqlengine.sql.tree.Expression;
import kd.ai.chatbi.sqlengine.sql.tree.FunctionCall;
import kd.ai.chatbi.sqlengine.sql.tree.Identifier;
import kd.ai.chatbi.sqlengine.sql.tree.InListExpression;
import kd.ai.chatbi.sqlengine.sql.tree.InPredicate;
import kd.ai.chatbi.sqlengine.sql.tree.LogicalExpression;
import kd.ai.chatbi.sqlengine.sql.tree.LongLiteral;
import kd.ai.chatbi.sqlengine.sql.tree.NotExpression;
import kd.ai.chatbi.sqlengine.sql.tree.StringLiteral;
import kd.bos.algo.DataSet;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;

public abstract class AgentAbstractSqlExecutor implements PhysicalSqlExecutor {
    private static final Log log = LogFactory.getLog(AgentAbstractSqlExecutor.class);

    /**
     * Source types whose query is converted to KSQL before running.
     */
    private static final List<String> sqlSourceType = Lists.newArrayList(SourceTypeEnum.ODS_SOURCE.getValue(),
            SourceTypeEnum.EXTERNAL_SOURCE.getValue());

    /**
     * Shared and mutable; execute adds entries to it, so the caller holding the map sees the table
     * names and SQL lists after a run.
     */
    protected Map<String, Object> extendParams;
    public AgentAbstractSqlExecutor(Map<String, Object> extendParams) {
        this.extendParams = extendParams;
    }

    @Override
    public DataSet execute(QueryStruct queryStruct, QueryContext queryContext) {
        log.info("SqlPhysicalSqlExecutor：缺省值补全之前执行SQL:" + queryStruct.toSql());
        this.extendParams.put("incompleteSql", queryStruct.toSql());
        // Built on logical column names and used only for default-value completion; it is replaced
        // after the column rewrite.
        Map<String, Object> filterMap = getQFilter((Expression) queryStruct.getWhereExpression());
        // isSupplementDefaultValue must be present, since the cast value is unboxed.
        if ((Boolean) extendParams.get("isSupplementDefaultValue")) {
            DefaultDataModelRuleHandler.completeDefaultRuleHandle(filterMap, queryStruct, queryContext);
        }
        // The logical table name must parse as a long, the key into dataSources; its entry
        // supplies dataSourceType, physicalTable and dataSourceDefaultFilter.
        Map<String, String> dataSourceMap = ((Map<Long, Map<String, String>>) this.extendParams.get("dataSources")).get(Long.parseLong(queryStruct.getTableName()));
        //ODS和外部数据源转换为KSQL执行
        String sourceType = dataSourceMap.get("dataSourceType");
            if (sqlSourceType.contains(sourceType)) {
                queryStruct = queryStruct.convertToKsql(queryContext);
            }
        // Read after any KSQL conversion and before the physical name is set, so it holds the
        // logical table used to look up allSourcefields.
        String tableName  = queryStruct.getTableName();

        queryStruct.setTableName(dataSourceMap.get("physicalTable"));
        // Copies every data source setting into extendParams so the executor downstream can read
        // them as plain keys.
        extendParams.putAll(dataSourceMap);
        extendParams.put("logicalTable", tableName);
        extendParams.put("data_limit", queryStruct.getLimit());
        extendParams.put("dataSourceDefaultFilter", dataSourceMap.get("dataSourceDefaultFilter"));
        log.info("SqlPhysicalSqlExecutor：补全之后执行SQL:" + queryStruct.toSql());
        queryStruct = replaceDBField(queryStruct, tableName, extendParams);
        // With an extendSelect list present the rewritten SQL is appended to it; otherwise a fresh
        // realExecuteSql list holding only this SQL replaces any earlier one.
        if(extendParams.get("extendSelect") != null) {
            List<String> realSql = (List<String>)extendParams.get("extendSelect");
            realSql.add(queryStruct.toSql());
        }else{
            List<String> realSql = new ArrayList<>(4);
            realSql.add(queryStruct.toSql());
            this.extendParams.put("realExecuteSql", realSql);
        }
        log.info("SqlPhysicalSqlExecutor：替换源数据库字段执行SQL:" + queryStruct.toSql());
        // The context may carry a queryDetailSql list that collects each executed SQL; nothing is
        // recorded when it is absent.
        List<String> sqls = (List<String>)queryContext.getProperty("queryDetailSql");
        if(sqls != null) {
            sqls.add(queryStruct.toSql());
        }
        // Rebuilt from the rewritten WHERE so filter properties are database field codes, matching
        // the physical table the chosen executor queries.
        filterMap = getQFilter((Expression) queryStruct.getWhereExpression());
        return PhysicalSqlExecutorFactory.getSqlExecutorBySourceType(dataSourceMap.get("dataSourceType")).execute(queryStruct, queryContext, filterMap, extendParams);
    }

    private QueryStruct replaceDBField(QueryStruct queryStruct, String tableName, Map<String, Object> extendParams) {
        Map<String, Map<String, Field>> allSourcefields=(Map)extendParams.get("allSourcefields");
        //转换sql：数据库真实字段替换
        Map<String, Field> fieldMap=allSourcefields.get(tableName);
        // Maps each logical column name to its database field code, rewrites the query with it,
        // then stores the map under the physical table name that queryStruct now carries.
        Map<String, String> fieldMaps=new HashMap<>(20);
        fieldMap.forEach((k,v)->{
            String s = fieldMaps.put(k, v.getFieldCode());
        });
        queryStruct.rewriteColumnName(fieldMaps);
        extendParams.put(queryStruct.getTableName(), fieldMaps);
        return queryStruct;
    }

    /**
     * 数据过滤条件
     * @param expression
     * @return
     */
    protected Map<String, Object> getQFilter(Expression expression) {
        // Each top-level filter is a conjunct; each is described by field, value and operator, and
        // one with nested parts becomes a cbi_or_filters entry whose value lists the head filter
        // and every nested one.
        List<QFilter> qFilters = new ArrayList<>(10);
        getQFilters(expression, qFilters);
        List<Map> filtershows = qFilters.stream().map(qFilter -> {
            List<QFilter.QFilterNest> qFilterNests = qFilter.getNests(false);
            if(CollectionUtils.isNotEmpty(qFilterNests)) {
                List<Map<String, Object>> qFilterNestsMap = Lists.newArrayList(MapUtils.of("field", qFilter.getProperty(),
                        "value", Lists.newArrayList(qFilter.getValue()), "operator", qFilter.getCP()));
                qFilterNests.forEach(qFilterNest -> {
                    qFilterNestsMap.add(MapUtils.of("field", qFilterNest.getFilter().getProperty(),
                            "value", qFilterNest.getFilter().getValue() instanceof List ? qFilterNest.getFilter().getValue() : Lists.newArrayList(qFilterNest.getFilter().getValue()),
                            "operator", qFilterNest.getFilter().getCP()));
                });
                return MapUtils.of("field", "cbi_or_filters",
                        "value", qFilterNestsMap, "operator", qFilter.getCP());
            } else {
                return MapUtils.of("field", qFilter.getProperty(),
                        "value", qFilter.getValue() instanceof List ? qFilter.getValue() : Lists.newArrayList(qFilter.getValue()), "operator", qFilter.getCP());
            }
        }).collect(Collectors.toList());
        // filters holds the QFilter objects and filtershows their plain descriptions, in the same
        // order.
        return MapUtils.of("filters", qFilters, "filtershows", filtershows);
    }

    /**
     * AND terms are flattened into the list, which is read as a conjunction. OR terms are
     * collected, then joined onto the first one with or(). An OR whose terms yield no filter
     * adds nothing, as an unsupported term does.
     */
    private List<QFilter> getQFilters(Expression expression, List<QFilter> qFilters) {
        if (expression instanceof LogicalExpression) {
            LogicalExpression logicalExpression = (LogicalExpression) expression;
            // Alias of the list for use inside the lambdas.
            List<QFilter> finalQFilters = qFilters;
            LogicalExpression.Operator operator = logicalExpression.getOperator();
            if (LogicalExpression.Operator.OR == operator) {
                List<QFilter> orFilters = new ArrayList<>();
                logicalExpression.getTerms().forEach(term -> {
                    if (term instanceof LogicalExpression) {
                        // An AND group inside an OR is resolved into its own list and folded into
                        // its first filter with and(), so it counts as one OR term; the values
                        // returned by and() and or() are discarded and the head filter itself is
                        // what gets added.
                        List<QFilter> groupFilters = getQFilters(term, new ArrayList<>());
                        if (!groupFilters.isEmpty()) {
                            QFilter groupFilter = groupFilters.get(0);
                            groupFilters.subList(1, groupFilters.size()).forEach(groupFilter::and);
                            orFilters.add(groupFilter);
                        }
                    } else {
                        getTermQFilters(term, orFilters);
                    }
                });
                // For a = 1 OR (b = 2 AND c = 3) the OR terms are a = 1 and the grouped b, c
                // filter, and the a = 1 filter is added after or() is called with the group.
                if (!orFilters.isEmpty()) {
                    QFilter qFilter = orFilters.get(0);
                    orFilters.remove(0);
                    orFilters.forEach(orFilter -> {
                        qFilter.or(orFilter);
                    });
                    finalQFilters.add(qFilter);
                }
            } else {
                // Under AND, nested logical terms add into the same list, so nested ANDs flatten
                // and a nested OR contributes one entry.
                logicalExpression.getTerms().forEach(term -> {
                    if (term instanceof LogicalExpression) {
                        getQFilters(term, finalQFilters);
                    } else {
                        getTermQFilters(term, finalQFilters);
                    }
                });
            }
        } else {
            getTermQFilters(expression, qFilters);
        }
        return qFilters;
    }

    /**
     * Only comparisons, IN and NOT yield a filter; other terms return null and add nothing, and a
     * NOT must wrap an IN predicate, which becomes not in, or the cast fails.
     */
    private QFilter getTermQFilters(Expression expression, List<QFilter> qFilters) {
        QFilter qFilter = null;
        if (expression instanceof ComparisonExpression) {
            ComparisonExpression comparisonExpression = (ComparisonExpression) expression;
            qFilter  = this.getQFilter(comparisonExpression);

        } else if (expression instanceof InPredicate) {
            InPredicate inPredicate = (InPredicate) expression;
            qFilter  = this.getQFilter(inPredicate, "in");
        }else if(expression instanceof NotExpression) {
            NotExpression notExpression = (NotExpression)expression;
            qFilter  = this.getQFilter((InPredicate)notExpression.getValue(), "not in");
        }
        if(null != qFilters && null != qFilter) {
            qFilters.add(qFilter);
        }
        return qFilter;
    }

    public QFilter getQFilter(ComparisonExpression comparisonExpression) {
        String operator = comparisonExpression.getOperator().getValue();
        // Double quotes are stripped from the column and every single quote from a string
        // literal's text, so name = 'Tom' gives QFilter(name, =, Tom); long literals pass their
        // number and any other right side passes as the expression object.
        String left = comparisonExpression.getLeft().toString().replaceAll("\"", "");
        Object right = comparisonExpression.getRight();
        if (right instanceof StringLiteral) {
            right = right.toString().replaceAll("\'", "");
        } else if(right instanceof LongLiteral) {
            right = ((LongLiteral) right).getValue();
        }
        return new QFilter(left, operator, right);
    }

    public QFilter getQFilter(InPredicate inPredicate, String operator) {
        Expression leftExpression = inPredicate.getValue();
        // The value list must be an InListExpression; any other form fails on the cast.
        List<Expression> values = ((InListExpression) inPredicate.getValueList()).getValues();
        List<Object> valueList = new ArrayList<>(4);
        String left = "";
        // The left side is the identifier, a call written as name(column) from its first
        // identifier argument or name(?) without one, or else its text without double quotes;
        // upper(code) IN ('A','B') gives QFilter(upper(code), in, [A, B]).
        if (leftExpression instanceof Identifier) {
            Identifier identifier = (Identifier)leftExpression;
            left = identifier.getValue();
        } else if (leftExpression instanceof FunctionCall) {
            FunctionCall functionCall = (FunctionCall)leftExpression;
            String functionName = functionCall.getName().getSuffix();
            List<Expression> arguments = functionCall.getArguments();
            if (arguments != null && !arguments.isEmpty() && arguments.get(0) instanceof  Identifier) {
                Identifier identifier = (Identifier) arguments.get(0);
                left = String.format("%s(%s)", functionName, identifier.getValue());
            } else {
                left = String.format("%s(?)", functionName);
            }
        }  else {
            left =  leftExpression.toString().replaceAll("\"", "");
        }
        // String and long literals and identifiers give their values and anything else its text
        // without single quotes; an empty list leaves valueList empty.
        if (CollectionUtils.isNotEmpty(values)) {
            valueList=values.stream().map(expression -> {
                if (expression instanceof  StringLiteral) {
                    return ((StringLiteral)expression).getValue();
                } else if (expression instanceof  LongLiteral) {
                    return  ((LongLiteral)expression).getValue();
                } else if (expression instanceof Identifier) {
                    return ((Identifier)expression).getValue();
                }
                return expression.toString().replaceAll("\'", "");
            }).collect(Collectors.toList());

        }
        return new QFilter(left, operator, valueList);
    }
}
