/*
 * Post-processes a single-table kd.bos DataSet into the grouped, filtered, ordered and limited
 * rows a query asks for. getShowFields or getShowFieldsAndAltas turn the select list into a map
 * from column to alias and aggregate settings, and getOrderFields maps order-by keys to physical
 * columns. group then groups, adds aggregates through the AGG_FUNCS table, applies the HAVING text
 * as a filter, orders, caps the rows with getLimit and selects the aliased columns. Field and
 * table lookups read the extendParams map, which must hold allSourcefields, logicalTable and
 * dataModel for the methods that use them.
 */
package kd.ai.chatbi.service.agent.sqlexecutor;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.ai.chatbi.common.config.ChatBiConfig;
import kd.ai.chatbi.common.entity.Field;
import kd.ai.chatbi.common.enums.AggregateEnum;
import kd.ai.chatbi.common.utils.MapUtils;
import kd.ai.chatbi.sqlengine.api.QueryContext;
import kd.ai.chatbi.sqlengine.datamodel.DataModel;
import kd.ai.chatbi.sqlengine.datamodel.LogicalColumn;
import kd.ai.chatbi.sqlengine.sql.common.QueryStruct;
import kd.ai.chatbi.sqlengine.sql.tree.Expression;
import kd.ai.chatbi.sqlengine.sql.tree.FunctionCall;
import kd.ai.chatbi.sqlengine.sql.tree.Identifier;
import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 物理sql执行器抽象类，适用单表
 *
 */
public abstract  class AbstractPhysicalSqlExecutor {
    private static final Log log = LogFactory.getLog(AbstractPhysicalSqlExecutor.class);
    /**
     * Keys of the per-column setting maps built by getShowFields and read by group; HAVING is
     * matched against generated SQL text and SUBSTRING against function names.
     */
    protected static final String ALIAS = "alias";

    protected static final String AGG = "agg";

    protected static final String HAVING = "HAVING";

    protected static final String EXPRESSION = "expression";

    protected static final String SUBSTRING = "substring";

    protected static final String DISTINCT = "distinct";

    /**
     * 执行原始数据查询
     * @param queryStruct 查询模型
     * @param queryContext 查询上下文
     * @param filterMap 过滤条件
     * @param extendParams 扩展参数
     * @return 返回查询结果集
     */
    protected abstract DataSet execute(QueryStruct queryStruct, QueryContext queryContext,
                                       Map<String, Object> filterMap, Map<String, Object> extendParams);

    /**
     * 获取查询字段对应的数据库原始字段
     * @param queryStruct：查询模型
     * @param extendParams：扩展参数
     * @param fieldCodes：查询字段
     * @return 返回字段编码对应的原始字段
     */
    protected   Map<String, Field> getSourceField(QueryStruct queryStruct,  Map<String, Object> extendParams,
                                                List<String> fieldCodes) {

        // allSourcefields maps each logical table to its fields; the one named by logicalTable is
        // scanned and a field is kept only when its code is among fieldCodes, keyed by that code,
        // so codes with no field are absent and a repeated code keeps the last field met.
        Map<String, Map<String, Field>> allSourcefields=(Map)extendParams.get("allSourcefields");
        Map<String, Field> fieldMap=allSourcefields.get(extendParams.get("logicalTable"));
        Map<String, Field> fields = new HashMap<>(fieldCodes.size());
        for (Map.Entry<String, Field> entry : fieldMap.entrySet()) {
            if (fieldCodes.contains(entry.getValue().getFieldCode())) {
                fields.put(entry.getValue().getFieldCode(), entry.getValue());
            }
        }
        return fields;
    }

    /**
     * 附：获取查询排序字段对应的数据库原始字段
     * @param queryStruct
     * @param extendParams
     * @return
     */
    protected static Map<String, String> getOrderFields(QueryStruct queryStruct , Map<String, Object> extendParams) {
        Map<String, String> showFieldMap = new HashMap<>();
        DataModel dataModel = (DataModel)extendParams.get("dataModel");
        // Only the first logical table of the data model is read; columns are grouped by name so
        // each sort key can be looked up, and the first column of that name is used, so a sort key
        // with no such column makes the lookup fail.
        Map<String, List<LogicalColumn>> columnsMap = dataModel.getLogicalTables().get(0).getColumns().stream().collect(Collectors.groupingBy(LogicalColumn::getName));
        String tableName = (String) extendParams.get("logicalTable");
         queryStruct.getOrderBySortItems().forEach(sortItem -> columnsMap.get(sortItem.getSortKey().toString()).get(0).getMappings().forEach(columnMapping -> {
             if(columnMapping.getPhysicalTable().equals(tableName)) {
                 // Only mappings onto the logicalTable value are kept; the ordering name is cut
                 // before ENDING, so ASCENDING becomes ASC, and the entry maps the physical column
                 // with that suffix for DataSet.orderBy to the logical key, e.g. amt_col DESC to
                 // amount DESC.
                 String order = " " + sortItem.getOrdering().toString().substring(0, sortItem.getOrdering().toString().indexOf("ENDING"));
                 showFieldMap.put(columnMapping.getPhysicalColumnName() + order, sortItem.getSortKey().toString() + order);
             }
        }));
        return showFieldMap;
    }

    /**
     * Replaces name in text only where it stands as a whole name, so "total" inside "total_2" stays.
     */
    protected static String replaceWholeName(String text, String name, String replacement) {
        // The lookarounds reject a letter, digit or underscore on either side; Pattern.quote keeps
        // regex characters in the name literal and quoteReplacement does the same for $ and \ in
        // the replacement.
        return text.replaceAll("(?<![\\p{L}\\p{N}_])" + Pattern.quote(name) + "(?![\\p{L}\\p{N}_])", Matcher.quoteReplacement(replacement));
    }

    protected static DataSet group(DataSet resultDataSet, QueryStruct queryStruct, Map<String, String>  orderByFields, Map<String, Map<String, String>> showFieldMap) {
        // A substring call groups by the column it cuts, taking the inner argument when its first
        // argument is itself a call, so substring(upper(name),1,3) groups by name; other calls use
        // their SQL text and identifiers their bare value.
        String[] groupBy = queryStruct.getGroupBy().getExpressions().stream().map(groupingColumn -> {
            if(groupingColumn instanceof FunctionCall){
                FunctionCall functionCall = (FunctionCall)groupingColumn;
                if(functionCall.getName().toString().equals(SUBSTRING)){
                    //substring按其内部字段分组
                    if(functionCall.getArguments().get(0) instanceof FunctionCall){
                        return ((Expression)((FunctionCall)functionCall.getArguments().get(0)).getArguments().get(0)).toString();
                    }else{
                        return ((Expression)functionCall.getArguments().get(0)).toString();
                    }
                }else{
                    return groupingColumn.toString();
                }
            }else if(groupingColumn instanceof Identifier){
                return ((Identifier)groupingColumn).getValue();
            }else{
                return groupingColumn.toString();
            }
        }).toArray(String[]::new);
        log.info("AbstractPhysicalSqlExecutor groupByArray:{}", JSONObject.toJSONString(groupBy));
        GroupbyDataSet groupByDataSet = resultDataSet.groupBy(groupBy);
        // Aggregates are added only when there are show fields; each field with an agg setting
        // adds one output column named by AGG_FUNCS before finish() yields the grouped DataSet,
        // while with no show fields the input stays ungrouped.
        if(!showFieldMap.isEmpty()) {
            for (Map.Entry<String, Map<String, String>> entry : showFieldMap.entrySet()) {
                Map<String, String> field = entry.getValue();
                if (field.get(AGG) != null) {
                    groupByDataSet = aggMetric(groupByDataSet, entry.getKey(), field.get(AGG), Boolean.parseBoolean(field.get(DISTINCT)));
                }
            }
            resultDataSet = groupByDataSet.finish();
        }

        // Each select term is column, aggregate suffix, a space, then alias; the suffix is the
        // enum's splicing format with any %s filled by the column and has to produce the column
        // aggMetric created, e.g. amount_sum total. Plain columns and unknown aggregates get no
        // suffix, and terms follow the HashMap's iteration order.
        List<String> aggShowFields = showFieldMap.entrySet().stream().map(stringStringEntry -> {
            if (stringStringEntry.getValue().get(AGG) != null) {
                AggregateEnum aggregateEnum = AggregateEnum.getByValue(stringStringEntry.getValue().get(AGG));
                if (null == aggregateEnum) {
                    return stringStringEntry.getKey() + " " + stringStringEntry.getValue().get(ALIAS);
                }
                String splicingformat = aggregateEnum.getSplicingformat();
                if(splicingformat.contains("%s")) {
                    splicingformat = String.format(splicingformat, stringStringEntry.getKey());
                }
                return stringStringEntry.getKey() + splicingformat+ " " + stringStringEntry.getValue().get(ALIAS);
            } else {
                return stringStringEntry.getKey() + " " + stringStringEntry.getValue().get(ALIAS);
            }

        }).collect(Collectors.toList());
        //字段过滤
        if(null != queryStruct.getHavingExpression()) {
            //判断指标是否需要过滤
            String having = queryStruct.toSql().substring(queryStruct.toSql().indexOf(HAVING) + HAVING.length());
            // The text starts after the first upper-case HAVING of the generated SQL; splitting on
            // ORDER BY or LIMIT, in any case, drops what follows the condition.
            having = having.split("(?i)\\s+(?:ORDER\\s+BY|LIMIT)\\s")[0];
            // Takes the SQL text after the first HAVING, up to any ORDER BY or LIMIT, and replaces
            // each alias, matched as a whole name, with its column name. For example, total > 10
            // becomes amount_sum > 10.
            for (String key : aggShowFields
                    ) {
                // Each term has exactly one space before its alias, so split[0] is the computed
                // column and split[1] the alias; a column or alias holding a space would break
                // this pairing.
                String[] split = key.split(" ");
                having = replaceWholeName(having, split[1], split[0]);

            }
            resultDataSet = resultDataSet.filter(having, null);
        }
        // Ordering runs after grouping and the HAVING filter and before the limit, so the limit
        // keeps the first rows in the requested order; keys are physical column names with ASC or
        // DESC from getOrderFields.
        if(!orderByFields.isEmpty()){
            resultDataSet = resultDataSet.orderBy(orderByFields.keySet().stream().toArray(String[]::new));
        }
        String aggShowField = String.join(",", aggShowFields);
        log.info("AbstractPhysicalSqlExecutor aggShowFields:{}", aggShowField);
        // Keeps at most getLimit rows from the start, then projects to the aliased terms joined by
        // commas.
        resultDataSet = resultDataSet.limit(0, getLimit(queryStruct));
        return resultDataSet.select(aggShowField);
    }

    /**
     * Output columns are the column name plus _sum, _max, _min, _avg or _count; COUNT counts rows
     * without using the column and COUNTED counts its distinct values, so both write the same
     * column_count name.
     */
    private static final Map<AggregateEnum, BiFunction<GroupbyDataSet, String, GroupbyDataSet>> AGG_FUNCS = new HashMap<>(8);

    static {
        AGG_FUNCS.put(AggregateEnum.SUM, (ds, field) -> ds.sum(field, field + "_sum"));
        AGG_FUNCS.put(AggregateEnum.MAX, (ds, field) -> ds.max(field, field + "_max"));
        AGG_FUNCS.put(AggregateEnum.MIN, (ds, field) -> ds.min(field, field + "_min"));
        AGG_FUNCS.put(AggregateEnum.AVG, (ds, field) -> ds.avg(field, field + "_avg"));
        AGG_FUNCS.put(AggregateEnum.COUNT, (ds, field) -> ds.count(field + "_count"));
        AGG_FUNCS.put(AggregateEnum.COUNTED, (ds, field) -> ds.countDistinct(new String[]{field}, field + "_count"));
    }

    private static GroupbyDataSet aggMetric(GroupbyDataSet groupbyDataSet, String metricField,
                                            String op, boolean isDistinct) {
        // The distinct flag takes part in resolving the enum, and only COUNT or COUNTED may carry
        // it, so sum with distinct true throws IllegalArgumentException; an op with no AGG_FUNCS
        // entry is logged and leaves the group unchanged, adding no column.
        AggregateEnum aggregateEnum = AggregateEnum.getByValue(op, isDistinct);

        if (isDistinct && AggregateEnum.COUNT != aggregateEnum && AggregateEnum.COUNTED != aggregateEnum) {
            throw new IllegalArgumentException("Only COUNT supports distinct aggregation, but got: " + op);
        }
        BiFunction<GroupbyDataSet, String, GroupbyDataSet> aggFunc = AGG_FUNCS.get(aggregateEnum);

        if (aggFunc == null) {
            log.warn("Unsupported aggregation operation: " + (metricField + op));
            return groupbyDataSet;
        }

        return aggFunc.apply(groupbyDataSet, metricField);
    }

    /**
     * 获取查询SQL展示字段，与fieldMap区别即带别名自定义和无别名自定义
     *
     * @param queryStruct AST查询结构体
     * @param fieldMap key:数据库字段 value：自定义字段
     * @return
     */
    protected Map<String, Map<String, String>> getShowFieldsAndAltas(QueryStruct queryStruct,
                                                                     Map<String, String> fieldMap) {
        Map<String, Map<String, String>> showFiledMap = new HashMap<>();
        // Inverts fieldMap to custom field to database fields; each plain identifier in the select
        // list gets as alias the first database field whose custom value equals it, calls are
        // skipped, and an identifier with no entry fails on the lookup.
        Map<String, List<String>> fieldMap1 = fieldMap.entrySet().stream().collect(Collectors.groupingBy(Map.Entry::getValue,
                Collectors.mapping(Map.Entry::getKey, Collectors.toList())));
        queryStruct.getSelectItems()
                .forEach(singleColumn -> {
                    if (!(singleColumn.getExpression() instanceof FunctionCall) && singleColumn.getExpression()
                            instanceof Identifier) {
                        String fileCode = ((Identifier)singleColumn.getExpression()).getValue();
                        showFiledMap.put(fileCode, MapUtils.of(ALIAS, fieldMap1.get(fileCode).get(0)));
                    }
                });
        return showFiledMap;
    }

    /**
     * 获取查询SQL展示字段，字段的展示顺序根据查询SQL自动感应
     *
     * @param queryStruct AST查询结构体
     * @return
     */
    protected Map<String, Map<String, String>> getShowFields(QueryStruct queryStruct) {
        Map<String, Map<String, String>> showFiledMap = new HashMap<>();
        queryStruct.getSelectItems()
                .forEach(singleColumn -> {
                    // The key is the column the call works on and agg its name; for a nested call
                    // such as sum(substring(code,1,4)) the key is code and expression holds the
                    // inner call's text, while start and end are read only when the outer name
                    // contains substring, from its second and third arguments.
                    if (singleColumn.getExpression() instanceof  FunctionCall) {
                        FunctionCall functionCall = (FunctionCall)singleColumn.getExpression();
                        String fileCode = "";
                        String expression = "";
                        String agg = functionCall.getName().toString();
                        String startIndex = "";
                        String endIndex = "";
                        if (functionCall.getArguments().get(0) instanceof FunctionCall) {
                            fileCode = ((Expression)((FunctionCall)functionCall.getArguments().get(0)).getArguments().get(0)).toString();
                            expression = ((Expression)functionCall.getArguments().get(0)).toString();
                            if (agg.contains(SUBSTRING)) {
                                startIndex = ((Expression)functionCall.getArguments().get(1)).toString();
                                endIndex = ((Expression)functionCall.getArguments().get(2)).toString();
                            }
                        } else {
                            fileCode = ((Expression)functionCall.getArguments().get(0)).toString();
                        }
                        // Every item needs an alias because the Optional is read with get(), and
                        // two items on one column share a key, so the later wins; sum(amount) AS
                        // total gives amount with alias total, agg sum and empty expression and
                        // indexes.
                        showFiledMap.put(fileCode, MapUtils.of(ALIAS, ((Identifier)singleColumn.getAlias().get()).getValue(),
                                EXPRESSION, expression,
                                AGG, agg,
                                "startIndex", startIndex,
                                "endIndex", endIndex));
                    } else if (singleColumn.getExpression() instanceof Identifier) {
                        String fileCode = ((Identifier)singleColumn.getExpression()).getValue();
                        showFiledMap.put(fileCode, MapUtils.of(ALIAS, ((Identifier)singleColumn.getAlias().get()).getValue()));
                    }
                });
        return showFiledMap;
    }
    /**
     * 获取查询记录数，最大值取配置cbi_sql_from_limit，默认1000000
     *
     * @param queryStruct AST查询结构体
     * @return
     */
    protected  static Integer getLimit(QueryStruct queryStruct) {
        // The cap from cbi_sql_from_limit, default 1000000, must parse as an int; a query limit is
        // kept only when positive and below it, so 50 stays 50 while 0 or 2000000 become 1000000.
        int limit = Integer.parseInt(ChatBiConfig.getConfigValue("cbi_sql_from_limit", "1000000"));
        return queryStruct.getLimit() > 0 && queryStruct.getLimit() < limit ? queryStruct.getLimit() : limit;
    }
}
