/*
 * Answers queries that use dimension columns but no measure by reading distinct values straight
 * from one physical table, and passes every other query to QueryEngine with the stored SQL. query
 * sorts the columns used in select, where and order by into dimensions and measures. On the
 * dimension path, analysisPhysicalTable picks a table, consulting getDefaultTableMap, and
 * samePhysicalTableQuery runs against it. countAfterProcess can then replace the rows with
 * distinct counts, built by getCountDataSet and merged by joinDataSet. samePhysicalTableQuery
 * rewrites the stored queryStruct in place, setting its table name and swapping logical column
 * names for physical ones.
 */
package kd.ai.chatbi.service.dimensionquery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.ai.chatbi.common.cons.CBIConstant;
import kd.ai.chatbi.sqlengine.api.QueryContext;
import kd.ai.chatbi.sqlengine.api.QueryEngine;
import kd.ai.chatbi.sqlengine.datamodel.ColumnKind;
import kd.ai.chatbi.sqlengine.datamodel.ColumnMapping;
import kd.ai.chatbi.sqlengine.datamodel.LogicalColumn;
import kd.ai.chatbi.sqlengine.datamodel.LogicalTable;
import kd.ai.chatbi.sqlengine.datamodel.PhysicalTable;
import kd.ai.chatbi.sqlengine.exceptions.SqlEngineException;
import kd.ai.chatbi.sqlengine.execute.PhysicalSqlExecutor;
import kd.ai.chatbi.sqlengine.sql.common.QueryStruct;
import kd.ai.chatbi.sqlengine.sql.planning.ExpressionUtils;
import kd.ai.chatbi.sqlengine.sql.tree.Expression;
import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.RowMeta;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class DimQueryEngine {

    private static final Log logger = LogFactory.getLog(DimQueryEngine.class);

    private static final String LOG_PREFIX = "[DimQueryEngine]:";
    /**
     * Taken from the context at construction; used to turn expressions and sort field names into
     * logical columns.
     */
    final LogicalTable logicalTable;
    final QueryContext queryContext;
    /**
     * samePhysicalTableQuery reads and rewrites this instance, not the queryStruct passed to
     * query.
     */
    private QueryStruct queryStruct;

    /**
     * Original SQL text, run unchanged through QueryEngine when the query involves a measure or
     * selects no dimension.
     */
    final String sql;

    /**
     * Extra options; countAfterProcess reads the list of fields whose distinct values are counted,
     * under the key fcbi_count_dimension_field_code.
     */
    final Map<String, Object> extendParams;

    public DimQueryEngine(QueryContext queryContext, QueryStruct queryStruct, String sql, Map<String, Object> extendParams) {
        this.logicalTable = queryContext.getLogicalTable();
        this.queryContext = queryContext;
        this.queryStruct = queryStruct;
        this.sql = sql;
        this.extendParams = extendParams;
    }

    /**
     * 查询数据，并对结果进行处理，返回最终结果
     */
    public DataSet query(QueryContext queryContext, QueryStruct queryStruct) {

        // Classification here uses the queryContext and queryStruct parameters, while the
        // dimension path later reads the instance fields.
        List<LogicalColumn> allLogicalColumnList = new LinkedList<>();

        for (Expression expressionTerm : queryStruct.getSelectExpressions()) {
            List<LogicalColumn> usedLogicalColumns = ExpressionUtils.extractLogicalColumns(logicalTable, expressionTerm);
            allLogicalColumnList.addAll(usedLogicalColumns);
        }
        // Holds dimensions from the select list only, taken before where and order-by columns are
        // added; only these drive default-table lookup, grouping and counting later.
        List<LogicalColumn> allDimensionColumnListSelect = allLogicalColumnList.stream()
                .filter(logicalColumn -> logicalColumn.getKind() == ColumnKind.DIMENSION)
                .collect(Collectors.toList());
        // 处理where条件部分的表达式
        if (queryStruct.getWhereExpression() != null) {
            List<LogicalColumn> whereLogicalColumns = ExpressionUtils.extractLogicalColumns(logicalTable, queryStruct.getWhereExpression());
            allLogicalColumnList.addAll(whereLogicalColumns);
        }
        // 处理排序部分的表达式
        if (queryStruct.getOrderBySortItems() != null) {
            List<String> fieldNames = ExpressionUtils.extractSortFieldNames(queryStruct.getOrderBySortItems());
            allLogicalColumnList.addAll(fieldNames.stream().map(logicalTable::getColumn)
                    .filter(Objects::nonNull).collect(Collectors.toList()));
        }
        // Duplicates are removed, so a column named in both select and where is counted once.
        allLogicalColumnList = allLogicalColumnList.stream().distinct().collect(Collectors.toList());
        List<LogicalColumn> allDimensionColumnList = allLogicalColumnList.stream()
                .filter(logicalColumn -> logicalColumn.getKind() == ColumnKind.DIMENSION)
                .collect(Collectors.toList());
        List<LogicalColumn> allMeasureColumnList = allLogicalColumnList.stream()
                .filter(logicalColumn -> logicalColumn.getKind() == ColumnKind.MEASURE)
                .collect(Collectors.toList());
        //不包含指标，包含维度
        if (allMeasureColumnList.isEmpty() && !allDimensionColumnListSelect.isEmpty()) {
            // A measure anywhere, including where or order by, sends the query to QueryEngine;
            // e.g. selecting region with where amount > 100 takes the else branch. Dimensions used
            // only in where, with none selected, take that branch too.
            logger.info(LOG_PREFIX + "不包含指标，只包含维度时，查询维度。");
            List<PhysicalTable> physicalTables = queryContext.getDataModel().getPhysicalTables();
            // With several physical tables, one holding every involved dimension must be chosen; a
            // single table is used directly, and having none is an error.
            if (physicalTables.size() > 1) {
                PhysicalTable physicalTable = analysisPhysicalTable(allDimensionColumnList, allDimensionColumnListSelect);
                return countAfterProcess(samePhysicalTableQuery(physicalTable), allDimensionColumnListSelect);
            } else if (physicalTables.size() == 1) {
                return countAfterProcess(samePhysicalTableQuery(physicalTables.get(0)), allDimensionColumnListSelect);
            } else {
                throw new SqlEngineException("数据模型异常，没有物理表。");
            }
        } else {
            logger.info(LOG_PREFIX + "包含指标或维度时，正常查询QueryEngine。");
            return QueryEngine.query(queryContext, this.sql);
        }
    }

    /**
     * 将维度，在相同的物理表查询
     */
    private DataSet samePhysicalTableQuery(PhysicalTable physicalTable) {
        PhysicalSqlExecutor physicalSqlExecutor = queryContext.getPhysicalSqlExecutor(physicalTable.getName());
        queryStruct.setTableName(physicalTable.getName());

        List<LogicalColumn> allDimensionColumnList = new ArrayList<>(16);

        // Columns are extracted again from the stored queryStruct before renaming, because the
        // maps below are keyed by logical names.
        for (Expression expressionTerm : queryStruct.getSelectExpressions()) {
            List<LogicalColumn> usedLogicalColumns = ExpressionUtils.extractLogicalColumns(logicalTable, expressionTerm);
            allDimensionColumnList.addAll(usedLogicalColumns);
        }
        // 处理where条件部分的表达式
        if (queryStruct.getWhereExpression() != null) {
            List<LogicalColumn> whereLogicalColumns = ExpressionUtils.extractLogicalColumns(logicalTable, queryStruct.getWhereExpression());
            allDimensionColumnList.addAll(whereLogicalColumns);
        }
        // 处理排序部分的表达式
        if (queryStruct.getOrderBySortItems() != null) {
            List<String> fieldNames = ExpressionUtils.extractSortFieldNames(queryStruct.getOrderBySortItems());
            allDimensionColumnList.addAll(fieldNames.stream().map(logicalTable::getColumn)
                    .filter(Objects::nonNull).collect(Collectors.toList()));
        }

        Map<String, String> logicToPhyColumnNameMap = new HashMap<>(16);
        Map<String, String> phyToLogicColumnNameMap = new HashMap<>(16);

        // Only mappings into the chosen table are kept; a column without one stays out of both
        // maps and keeps its logical name in the rewritten query.
        for (LogicalColumn logicalColumn : allDimensionColumnList) {
            List<ColumnMapping> mappings = logicalColumn.getMappings();
            if (mappings == null || mappings.isEmpty()) {
                continue;
            }
            for (ColumnMapping mapping : mappings) {
                if (mapping.getPhysicalTable().equals(physicalTable.getName())) {
                    logicToPhyColumnNameMap.put(logicalColumn.getName(), mapping.getPhysicalColumnName());
                    phyToLogicColumnNameMap.put(mapping.getPhysicalColumnName(), logicalColumn.getName());
                }
            }
        }
        queryContext.setProperty("true", "true");
        // Renaming comes before date rewriting and execution, because the executor runs against
        // the physical table set above.
        queryStruct.rewriteColumnName(logicToPhyColumnNameMap);

        DateValueConstantRewriter.rewriteQueryStruct(queryStruct, queryContext);
        // Distinct reduces the raw rows to unique combinations of dimension values.
        DataSet execute = physicalSqlExecutor.execute(queryStruct, queryContext).distinct();
        RowMeta rowMeta = execute.getRowMeta();
        String[] fieldNames = rowMeta.getFieldNames();
        List<String> selectField = new ArrayList<>(fieldNames.length);
        // Each physical field is aliased back to its logical name so callers see logical columns;
        // e.g. physical fregion mapped from region becomes "fregion AS region".
        for (String fieldName : fieldNames) {
            selectField.add(fieldName + " AS " + phyToLogicColumnNameMap.get(fieldName));
        }
        execute = execute.select(String.join(",", selectField));
        // Distinct is applied again after date parsing, so rows that become equal in that step are
        // merged.
        execute = DateParseByQueryLevel.parse(queryContext, execute).distinct();
        return execute;
    }

    /**
     * 分析物理表
     */
    private PhysicalTable analysisPhysicalTable(List<LogicalColumn> allDimensionColumnList, List<LogicalColumn> allDimensionColumnListSelect) {
        //key是逻辑表字段名，value是物理表的名称
        Map<String, List<String>> dimTableMap = new HashMap<>(6);
        // Aliases are gathered only for the error messages.
        List<String> dimList = new ArrayList<>(16);
        allDimensionColumnList.forEach(logicalColumn -> {
            dimList.add(logicalColumn.getAlias());
            List<ColumnMapping> mappings = logicalColumn.getMappings();
            if (mappings != null && !mappings.isEmpty()) {
                for (ColumnMapping mapping : mappings) {
                    // Each dimension's list holds every physical table it maps to; dimensions
                    // without mappings are skipped and do not narrow the intersection.
                    dimTableMap.computeIfAbsent(logicalColumn.getName(), k -> new ArrayList<>()).add(mapping.getPhysicalTable());
                }
            }
        });
        if (!dimTableMap.isEmpty()) {
            // Intersects the table lists of all dimensions: region on [A, B] and product on [B, C]
            // leave [B].
            List<String> intersection = dimTableMap.values()
                    .stream()
                    .map(HashSet::new)
                    .reduce((set1, set2) -> {
                        set1.retainAll(set2);
                        return set1;
                    })  //找到交集
                    .map(Collection::stream)
                    .orElseGet(Stream::empty).collect(Collectors.toList());
            if (intersection.isEmpty()) {
                String msg = String.format("%s dimension column %s not in the same physical table", LOG_PREFIX, String.join(",", dimList));
                throw new SqlEngineException(msg);
            } else {
                // Default tables are looked up only for selected dimensions, not for those from
                // where or order by.
                Map<String, String> dimDefaultTableMap = getDefaultTableMap();
                Set<String> dimDefaultTableSet = new HashSet<>(16);
                for (LogicalColumn dim : allDimensionColumnListSelect) {
                    String s = dimDefaultTableMap.get(dim.getName());
                    if (s != null) {
                        dimDefaultTableSet.add(s);
                    }
                }
                // A default is used only when the selected dimensions agree on exactly one default
                // table and that table is in the intersection. Two different defaults, or none,
                // fall back to the first data-model table that is in the intersection.
                if (dimDefaultTableSet.size() == 1 && intersection.contains(dimDefaultTableSet.iterator().next())) {
                    logger.info(LOG_PREFIX + "select column default physical table:{}", dimDefaultTableSet.iterator().next());
                    return queryContext.getDataModel().getPhysicalTables().stream()
                            .filter(physicalTable -> physicalTable.getName().equals(dimDefaultTableSet.iterator().next()))
                            .findFirst()
                            .orElseThrow(() -> new SqlEngineException("default physical table not found"));
                } else {
                    logger.info(LOG_PREFIX + "not found default tab le , select column physical in order, table:{}", intersection.get(0));
                    return queryContext.getDataModel().getPhysicalTables().stream()
                            .filter(physicalTable -> intersection.contains(physicalTable.getName()))
                            .findFirst()
                            .orElseThrow(() -> new SqlEngineException("default physical table not found"));
                }
            }
        } else {
            // Reached when no dimension has any mapping.
            String msg = String.format("dimension column %s not in the same physical table", String.join(",", dimList));
            throw new SqlEngineException(msg);
        }
    }

    /**
     * 查询数据模型中维度的默认表
     */
    private Map<String, String> getDefaultTableMap() {
        // Maps a logical dimension column name to the join dataset marked as its default.
        Map<String, String> defaultTableMap = new HashMap<>(16);
        try {
            Map<String, String> aliasMap = new HashMap<>(16);
            // The dataModelId property must be a numeric String. Any failure here or in the query
            // is logged and returns the entries gathered so far, possibly none, so
            // analysisPhysicalTable falls back to model order.
            long dataModelId = Long.parseLong((String) queryContext.getProperty("dataModelId"));
            String sql = "select t1.fdatamodelid ,t2.fentryid , t2.fdimensionname , t2.fdimensionkey ,  t2.fjoindataset ,t2.fdimensionclass ,t2.fdefault from t_cbi_dimension_config t1 ,t_cbi_dimension_bill t2  where t1.fid = t2.fid and t1.fdatamodelid = ? and t2.fdefault = '1' and t2.fdimensionclass = 'NORMAL' ";
            // The config stores dimension names that match column aliases, so aliases of the first
            // logical table's dimensions are translated into column names.
            queryContext.getDataModel().getLogicalTables().get(0).getColumns().stream()
                    .filter(logicalColumn -> logicalColumn.getKind() == ColumnKind.DIMENSION).forEach(logicalColumn -> {
                        aliasMap.put(logicalColumn.getAlias(), logicalColumn.getName());
                    });
            DB.query(CBIConstant.DB_ROUTE, sql, new Object[]{dataModelId}, resultSet -> {
                while (resultSet.next()) {
                    // Only fdimensionname and fjoindataset are read from each row.
                    defaultTableMap.put(aliasMap.get(resultSet.getString("fdimensionname")), resultSet.getString("fjoindataset"));
                }
                return null;
            });
        } catch (Exception e) {
            logger.error("get default table map error");
        }
        return defaultTableMap;
    }

    /**
     * 查询结束后，对结果进行计数处理
     */
    private DataSet countAfterProcess(DataSet queryDataSet, List<LogicalColumn> allDimensionColumnListSelect) {
        // Any value other than a non-empty List leaves the distinct rows unchanged.
        Object o = extendParams.get("fcbi_count_dimension_field_code");
        if (o instanceof List) {
            List<String> countFields = (List<String>) o;
            if (!countFields.isEmpty()) {
                List<String> selectFields = allDimensionColumnListSelect.stream().map(LogicalColumn::getName)
                        .collect(Collectors.toList());
                // A single count groups by the other selected dimensions. E.g. selecting region
                // and customer while counting [customer] yields region plus the number of distinct
                // customers per region, in a column named customer.
                if (countFields.size() == 1) {
                    selectFields.remove(countFields.get(0));
                    return getCountDataSet(queryDataSet, selectFields, countFields.get(0));
                } else if (countFields.size() > 1) {
                    HashMap<String, DataSet> countDataSetMap = new LinkedHashMap<>(countFields.size());
                    List<String> joinFields = new ArrayList<>(selectFields.size());
                    // With several counts, every counted field is removed from the grouping so all
                    // counts share the same group keys for the join.
                    selectFields.stream().filter(selectField -> !countFields.contains(selectField)).forEach(joinFields::add);
                    for (String countField : countFields) {
                        // Each count groups its own copy of the result, so every grouping starts
                        // from the same rows; LinkedHashMap keeps the countFields order, which
                        // sets column order after the join.
                        countDataSetMap.put(countField, getCountDataSet(queryDataSet.copy(), joinFields, countField));
                    }
                    return joinDataSet(countDataSetMap, joinFields);
                }
            }
        }
        return queryDataSet;
    }

    /**
     * 多个分组，返回多个数据集，需要将多个数据集合并
     */
    private DataSet joinDataSet(HashMap<String, DataSet> countDataSetMap, List<String> joinFields) {
        DataSet first = null;
        // An empty map returns null.
        if (!countDataSetMap.isEmpty()) {
            List<String> selectFields = new ArrayList<>(16);
            for (Map.Entry<String, DataSet> entry : countDataSetMap.entrySet()) {
                if (first == null) {
                    first = entry.getValue();
                    selectFields.addAll(joinFields);
                    selectFields.add(entry.getKey());
                } else {
                    // A left join from the accumulated set on every join field keeps all groups of
                    // the first count; the right side adds only its count column.
                    JoinDataSet join = first.join(entry.getValue(), JoinType.LEFT);
                    for (String field : joinFields) {
                        join = join.on(field, field);
                    }
                    // With joinFields [region] and counts [customer, product], the first set gives
                    // region and customer, and this join adds product.
                    first = join.select(selectFields.toArray(new String[0]), new String[]{entry.getKey()}).finish();
                    selectFields.add(entry.getKey());
                }
            }
            logger.info(LOG_PREFIX + " DataSet join ,selectFields:{} , joinFields:{} ", selectFields, joinFields);
        }
        return first;
    }

    /**
     * 根据维度分组查询
     */
    private DataSet getCountDataSet(DataSet queryDataSet, List<String> joinFields, String countField) {
        // countDistinct writes its result under the counted field's own name, so that column now
        // holds per-group counts instead of values.
        return queryDataSet.groupBy(joinFields.toArray(new String[0])).countDistinct(new String[]{countField}, countField)
                .finish();
    }
}
