/*
 * Narrows a query's date range to the most recent period when every selected measure mapped to the
 * queried table is backed by a maxdate indicator. completeDefaultFilter classifies the measures
 * and reads the source's latest date, clamped against the current date filter. It turns that date
 * into a target start and end from the query level and model granularity. Only when the existing
 * range covers that target does it rewrite the same bounds in three places that must agree: the
 * QFilter list, the filtershows entries and the SQL where tree.
 */
package kd.ai.chatbi.service.agent.sqlexecutor.handler;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.ai.chatbi.common.entity.DataModelIndicatorVO;
import kd.ai.chatbi.common.utils.StringUtils;
import kd.ai.chatbi.service.agent.impl.AgentDataModelService;
import kd.ai.chatbi.service.agent.impl.AgentDataSourceService;
import kd.ai.chatbi.sqlengine.api.QueryAggLevel;
import kd.ai.chatbi.sqlengine.api.QueryContext;
import kd.ai.chatbi.sqlengine.datamodel.ColumnMapping;
import kd.ai.chatbi.sqlengine.datamodel.LogicalColumn;
import kd.ai.chatbi.sqlengine.sql.common.QueryStruct;
import kd.ai.chatbi.sqlengine.sql.tree.ComparisonExpression;
import kd.ai.chatbi.sqlengine.sql.tree.Expression;
import kd.ai.chatbi.sqlengine.sql.tree.Identifier;
import kd.ai.chatbi.sqlengine.sql.tree.LogicalExpression;
import kd.ai.chatbi.sqlengine.sql.tree.SingleColumn;
import kd.ai.chatbi.sqlengine.sql.tree.StringLiteral;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;

public class CumulativeMeasureHandler extends BaseHandler {

    private static final Log log = LogFactory.getLog(CumulativeMeasureHandler.class);

    @Override
    public void handle(Map<String, Object> filterMap, QueryStruct queryStruct, QueryContext queryContext) {
    }

    //补全默认过滤条件
    private void completeDefaultFilter(Map<String, Object> filterMap, QueryStruct queryStruct,QueryContext queryContext) {

        // Yields one entry per selected measure that maps to the queried table, each holding its
        // physical field code and a cumulative flag of none or maxdate.
        List<Map<String, String>>  measureList = getCumulativeMeasure(queryStruct, queryContext);
        //检测是否需要更新日期范围过滤值
        boolean isNeedUpdateDate = checkIsNeedUpdateDate(measureList);
        if(isNeedUpdateDate){
            //获得日期字段
            String dateColumn = getDateColumn(queryContext, queryStruct);
            //获得过滤值
            List<QFilter> qFilters = (List<QFilter>) filterMap.get("filters");
            //获得原有数据源最新日期
            String latestDate = getLatestDate(queryStruct, dateColumn, qFilters);

            // Without a latest date from the data source there is nothing to anchor the range to,
            // so the filters stay as they are.
            if(latestDate == null || latestDate.isEmpty()){
                return;
            }
            //获得真实的日期范围
            String dataModelId = (String) queryContext.getProperty("dataModelId");
            String dataModelAggregate = AgentDataModelService.getDataModelAggregate(dataModelId);

            // Only some combinations of query level and model granularity produce a range; the
            // rest give an empty map, which ends processing below.
            Map<String,String> realDate= getRealDate(dataModelAggregate, latestDate, queryContext.getQueryAggLevel());
            //检测是否需要更新
            if(dateColumn == null || realDate.isEmpty()){
                return;
            }

            // Rewriting happens only when the current range already contains the target range, so
            // the bounds can only be tightened, never widened.
            boolean flag = checkIsNeedUpdateDateByDateColumn(qFilters, dateColumn, realDate);
            if(flag){
                //直接覆盖
                List<Map<String, Object>> filtershows = (List<Map<String, Object>>) filterMap.get("filtershows");
                // 重新设置值
                for (QFilter qFilter : qFilters) {
                    // Only the >= and <= bounds on the date column are touched; filters on it with
                    // other operators keep their values.
                    if (dateColumn.equals(qFilter.getProperty())) {
                        if (">=".equals(qFilter.getCP())) {
                            qFilter.__setValue(realDate.get("startDate"));
                        } else if ("<=".equals(qFilter.getCP())) {
                            qFilter.__setValue(realDate.get("endDate"));
                        }
                    }
                }

                // The display copy of the filters is kept in step with the QFilter values, with
                // each bound wrapped in a one-element list.
                for (Map<String, Object> filter : filtershows) {
                    if (dateColumn.equals(filter.get("field"))) {
                        if (">=".equals(filter.get("operator"))) {
                            filter.put("value",Collections.singletonList(realDate.get("startDate")));
                        } else if ("<=".equals(filter.get("operator"))) {
                            filter.put("value",Collections.singletonList(realDate.get("endDate")));
                        }
                    }
                }
                //更新 sql where 中对应的值
                Expression whereExpression = updateWhereExpressionDateColumn(queryStruct.getWhereExpression(), dateColumn, realDate);
                // The where tree is rebuilt rather than edited, so the new root must be stored
                // back on the query struct.
                queryStruct.setWhereExpression(whereExpression);
            }

        }

    }

    /**
     * Reads the current >= and <= values for the date column, where the last matching filter of
     * each kind wins. Strings are compared lexicographically, which orders correctly only for
     * dates in the same zero-padded format.
     */
    private  boolean checkIsNeedUpdateDateByDateColumn(List<QFilter> qFilters, String dateColumn, Map<String,String> realDate) {

        String startDateOld = null;
        String endDateOld = null;

        for (QFilter qFilter : qFilters) {
            if (dateColumn.equals(qFilter.getProperty())) {
                if (">=".equals(qFilter.getCP())) {
                    startDateOld = (String) qFilter.getValue();
                } else if ("<=".equals(qFilter.getCP())) {
                    endDateOld = (String) qFilter.getValue();
                }
            }
        }
        if(startDateOld == null || endDateOld == null){
            return false;
        }
        //原过滤范围包含累计最新时间度量真实的范围
        return startDateOld.compareTo(realDate.get("startDate")) <= 0 && endDateOld.compareTo(realDate.get("endDate")) >= 0;
    }

    /**
     * True only when exactly one distinct flag exists and it is not none: maxdate and maxdate give
     * true, maxdate and none give false, and an empty list gives false.
     */
    private  boolean checkIsNeedUpdateDate(List<Map<String, String>> measureList) {
        //检查累计最新时间度量是否一样
            Set<String> cumulativeSet = measureList.stream().map(measure -> measure.get("cumulative")).collect(Collectors.toSet());
            //只有所有度量都为maxdate时才需要修改
            return cumulativeSet.size() == 1 && !cumulativeSet.contains("none");
    }

    /**
     * 获取查询中度量对应的物理字段及其累计方式
     * @param queryContext 查询上下文
     * @param queryStruct 查询结构体
     * @return 度量字段及累计方式
     */
    private  List<Map<String,String>> getCumulativeMeasure(QueryStruct queryStruct,QueryContext queryContext) {
        //直接对比 物理度量字段 名称，如果非物理度量字段则无list 为空
        String agentId = (String) queryContext.getProperty("agentId");
        List<DataModelIndicatorVO> indicatorsByAgent = AgentDataModelService.getIndicatorsByAgent(Long.parseLong(agentId));
        Map<String, LogicalColumn> logicalMeasureMap = getLogicalMeasureMap(queryContext);
        String dataSourceId = queryStruct.getTableName();
        List<Map<String,String>> measureList = new ArrayList<>(4);

        List<SingleColumn> selectItems = queryStruct.getSelectItems();
        for (SingleColumn selectItem : selectItems) {
            // Select items are matched to measures by alias, which must equal a logical measure
            // name; items with no matching measure are skipped.
            LogicalColumn logicalColumn = logicalMeasureMap.get(selectItem.getAlias().get().toString());
            if(logicalColumn != null){
                List<ColumnMapping> mappings = logicalColumn.getMappings();
                if(mappings == null || mappings.isEmpty()) continue;
                for (ColumnMapping mapping : mappings) {
                    if(mapping.getPhysicalTable().equals(dataSourceId) ){
                        Map<String,String> map = new HashMap<>(2);
                        map.put("fieldcode",mapping.getPhysicalColumnName());
                        // Every measure starts as none and is upgraded only if a matching
                        // indicator says maxdate.
                        map.put("cumulative","none");
                        measureList.add(map);
                        break;
                    }
                }
            }

        }

        if(!measureList.isEmpty()) {

            for (Map<String,String> map : measureList) {
                // All indicators are scanned for each measure; the break below only leaves the
                // current indicator's mappings, so a later indicator can still set maxdate, and
                // that flag is never reset.
                for (DataModelIndicatorVO indicator : indicatorsByAgent) {
                    List<Map<String, String>> indicatorMapping = indicator.getIndicatorMapping();
                    for (Map<String, String> mapping : indicatorMapping) {

                        String metricFieldCode = mapping.get("metricFieldCode");

                        // An indicator mapping applies when it names the same data source and the
                        // same physical field code.
                        if(dataSourceId.equals(mapping.get("dataSourceId")) &&   metricFieldCode.equals(  map.get("fieldcode")) ){
                            String aggregationMethod = indicator.getAggregationMethod();
                            if(!StringUtils.isBlank(aggregationMethod)&&"maxdate".equals(aggregationMethod)) {
                                map.put("cumulative","maxdate");
                            }
                            break;
                        }

                    }
                }
            }
        }

        return measureList;

    }


    //获取选择数据源最新日期
    private  String getLatestDate(QueryStruct queryStruct ,  String dateColumn, List<QFilter> qFilters) {
        String dataSourceId = queryStruct.getTableName();

        // Asks the data source for the latest value of the date column, using the query's table
        // name parsed as a long as the data source id.
        String latestDate = AgentDataSourceService.getLastDate(Long.parseLong(dataSourceId), dateColumn);

        String startDate = null;
        String endDate = null;

        for (QFilter qFilter : qFilters) {
            if (dateColumn.equals(qFilter.getProperty())) {
                if (">=".equals(qFilter.getCP())) {
                    startDate = (String) qFilter.getValue();
                } else if ("<=".equals(qFilter.getCP())) {
                    endDate = (String) qFilter.getValue();
                }
            }
        }
        if(latestDate == null || startDate == null || endDate == null){
            return latestDate;
        }
        //最新日期在过滤范围内，使用最新日期，
        if (startDate.compareTo(latestDate) <= 0 && endDate.compareTo(latestDate) >= 0) {
            return latestDate;
        }
        // 原过滤范围最新在范围内 使用原过滤最新范围内的日期
        else if (startDate.compareTo(endDate) <= 0 && endDate.compareTo(latestDate) <= 0) {
            // When the filter ends before the latest data, its end is used: a filter from day 1 to
            // day 31 with data reaching the next month returns day 31, while data ending on day 15
            // returns day 15 above.
            return endDate;
        }else if(latestDate.compareTo(startDate) <= 0 && startDate.compareTo(endDate) <= 0){
            //最新时间比过滤范围早 使用最新时间
            return latestDate;
        }
        return latestDate;
    }

    /**
     * For year, half-year and quarter queries, a MONTH-granular model gets the latest date's whole
     * month and a DAY-granular model gets that single day. Month queries on a DAY-granular model
     * also get that day. All other cases return an empty map.
     */
    private  Map<String,String> getRealDate(String dataModelAggregate,String latestDate, QueryAggLevel queryAggLevel){

        Map<String,String> map = new HashMap<>(2);

        DateTimeFormatter DAY_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        if (queryAggLevel == QueryAggLevel.YEAR
                || queryAggLevel == QueryAggLevel.HALF_YEAR
                || queryAggLevel == QueryAggLevel.QUARTER) {
            // A trimmed length of 10 means a date without time; anything else is parsed as date
            // and time, and text fitting neither pattern throws DateTimeParseException.
            DateTimeFormatter formatter = latestDate.trim().length() == 10
                    ? DateTimeFormatter.ofPattern("yyyy-MM-dd")
                    : DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
            LocalDate latestDateLocalDate = LocalDate.parse(latestDate, formatter);
            //日期聚合层级为MONTH 统计整月
            if ("MONTH".equals(dataModelAggregate)) {
                // For example, a latest date in a leap-year February gives day 01 as start and day
                // 29 as end, both formatted yyyy-MM-dd.
                String startDate = latestDateLocalDate.withDayOfMonth(1).format(DAY_FORMATTER);
                String endDate = latestDateLocalDate.withDayOfMonth(latestDateLocalDate.lengthOfMonth()).format(DAY_FORMATTER);
                map.put("startDate", startDate);
                map.put("endDate", endDate);
            }
            //日期聚合层级为DAY 只需要最新一天，
            else if ("DAY".equals(dataModelAggregate)) {
                map.put("startDate", latestDate);
                map.put("endDate", latestDate);
            }
        } else if (queryAggLevel == QueryAggLevel.MONTH) {
            //日期聚合层级为DAY 只需要最新一天
            if ("DAY".equals(dataModelAggregate)) {
                map.put("startDate", latestDate);
                map.put("endDate", latestDate);
            }
        }
        return map;

    }

    /**
     * Logical nodes are copied with their operator and recursively updated terms, comparisons go
     * to updateComparisonExpression, and any other expression, including null, is returned
     * unchanged.
     */
    private  Expression updateWhereExpressionDateColumn(Expression expression, String dateColumn, Map<String, String> realDateMap) {
        if (expression instanceof LogicalExpression) {
            LogicalExpression logicalExpression = (LogicalExpression) expression;
            List<Expression> newTerms = logicalExpression.getTerms().stream().map(term -> {
                if (term instanceof LogicalExpression) {
                    return updateLogicalExpression((LogicalExpression) term, dateColumn, realDateMap);
                } else if (term instanceof ComparisonExpression) {
                    return updateComparisonExpression((ComparisonExpression) term, dateColumn, realDateMap);
                }
                return term;
            }).collect(Collectors.toList());
            return new LogicalExpression(logicalExpression.getOperator(), newTerms);
        } else if (expression instanceof ComparisonExpression) {
            return updateComparisonExpression((ComparisonExpression) expression, dateColumn, realDateMap);
        }
        return expression;
    }

    private  Expression updateLogicalExpression(LogicalExpression original, String dateColumn, Map<String, String> realDateMap) {
        List<Expression> updatedTerms = original.getTerms().stream()
                .map(term -> updateWhereExpressionDateColumn(term, dateColumn, realDateMap))
                .collect(Collectors.toList());
        return new LogicalExpression(original.getOperator(), updatedTerms);
    }

    private  Expression updateComparisonExpression(ComparisonExpression original, String dateColumn, Map<String, String> realDateMap) {
        Expression left = original.getLeft();
        Expression right = original.getRight();
        ComparisonExpression.Operator operator = original.getOperator();

        // Only a bare column compared with a string literal qualifies, so a literal on the left or
        // a function around the column is left unchanged.
        if (left instanceof Identifier && right instanceof StringLiteral) {
            String leftValue = ((Identifier) left).getValue();
            String rightValue = ((StringLiteral) right).getValue();

            if (leftValue.equals(dateColumn)) {
                // A lower bound is replaced only when the target start is not earlier than the
                // current literal, and an upper bound only when the target end is not later,
                // mirroring the containment check on the QFilters.
                if (operator == ComparisonExpression.Operator.GREATER_THAN_OR_EQUAL && realDateMap.get("startDate").compareTo(rightValue) >= 0) {
                    return new ComparisonExpression(ComparisonExpression.Operator.GREATER_THAN_OR_EQUAL,
                            new Identifier(dateColumn),
                            new StringLiteral(realDateMap.get("startDate")));
                } else if (operator == ComparisonExpression.Operator.LESS_THAN_OR_EQUAL && realDateMap.get("endDate").compareTo(rightValue) <= 0) {
                    return new ComparisonExpression(ComparisonExpression.Operator.LESS_THAN_OR_EQUAL,
                            new Identifier(dateColumn),
                            new StringLiteral(realDateMap.get("endDate")));
                }
            }
        }
        return original;
    }
}
