/*
 * Shared base for data-model rule handlers, offering static lookups over the first logical table
 * of the query context's data model. They connect logical columns to physical ones through column
 * mappings. A mapping belongs to a source when its physical table equals a data source id, and
 * getDateColumn takes that id from QueryStruct.getTableName(), so table names and data source ids
 * must coincide.
 */
package kd.ai.chatbi.service.agent.sqlexecutor.handler;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.chatbi.common.entity.DimensionNode;
import kd.ai.chatbi.service.agent.impl.AgentDataModelService;
import kd.ai.chatbi.service.agent.sqlexecutor.IDataModeRuleHandler;
import kd.ai.chatbi.sqlengine.api.QueryContext;
import kd.ai.chatbi.sqlengine.datamodel.ColumnKind;
import kd.ai.chatbi.sqlengine.datamodel.ColumnMapping;
import kd.ai.chatbi.sqlengine.datamodel.LogicalColumn;
import kd.ai.chatbi.sqlengine.sql.common.QueryStruct;

public abstract class BaseHandler implements IDataModeRuleHandler {


    @Override
    public abstract void handle(Map<String, Object> filterMap, QueryStruct queryStruct, QueryContext queryContext);


    /**
     * 获取选择层级维度的字段集合
     * @param queryContext 查询上下文
     * @param dataSourceId 数据源id
     * @return 维度层级
     */
    public  static List<DimensionNode> getDimensionHierarchy(QueryContext queryContext, String dataSourceId) {
        // Without a dataModelId property no hierarchy is loaded and an empty list is returned.
        String dataModelId = (String) queryContext.getProperty("dataModelId");
        if (dataModelId != null) {
            List<DimensionNode> dimensionNodeList = AgentDataModelService.getDimensionHierarchy(dataModelId);
            // Only dimension columns of the first logical table are candidates for matching node
            // names.
            List<LogicalColumn> dimensionList = queryContext.getDataModel().getLogicalTables().get(0).getColumns().stream()
                    .filter(logicalColumn -> logicalColumn.getKind() == ColumnKind.DIMENSION).collect(Collectors.toList());
            // Nodes are updated in place, so the returned list carries the resolved field codes
            // and physical column names.
            dimensionNodeList.forEach(dimensionNode -> updateFieldCodeRecursion(dimensionNode, dimensionList, dataSourceId));
            return dimensionNodeList;
        }
        return Collections.emptyList();
    }

    /**
     * Matches a node's name against a column alias, stores that column's logical name as the field
     * code, and, when a mapping targets dataSourceId, also stores its physical column name, then
     * descends into the children. An unmatched name throws, but a null or empty column list
     * returns silently and leaves the whole subtree unchanged.
     */
    private static void updateFieldCodeRecursion(DimensionNode dimensionNode, List<LogicalColumn> logicalColumns, String dataSourceId) {
        if (dimensionNode == null || logicalColumns == null || logicalColumns.isEmpty()){
            return;
        }
        String name = dimensionNode.getName();
        boolean found = false;
        for (LogicalColumn logicalColumn : logicalColumns) {
            if(!logicalColumn.getAlias().equals(name)) continue;
            dimensionNode.setFieldCode(logicalColumn.getName());
            List<ColumnMapping> mappings = logicalColumn.getMappings();
            if(mappings != null && !mappings.isEmpty()) {
                for (ColumnMapping mapping : mappings) {
                    // The first mapping for this data source wins; if none matches, the physical
                    // column name keeps its previous value.
                    if(mapping.getPhysicalTable().equals(dataSourceId)){
                        dimensionNode.setPhysicalColumnName(mapping.getPhysicalColumnName());
                        break;
                    }
                }
            }
            found = true;
            break;


        }
        if(!found){
            throw new RuntimeException("找不到字段：" + name);
        }
        List<DimensionNode> children = dimensionNode.getChildren();
        if (children != null && !children.isEmpty()){
            for (DimensionNode child : children) {
                updateFieldCodeRecursion(child, logicalColumns, dataSourceId);
            }
        }

    }

    /**
     * 获取逻辑度量映射
     */
    public static Map<String, LogicalColumn> getLogicalMeasureMap(QueryContext queryContext) {
        List<LogicalColumn> logicalColumns = queryContext.getDataModel().getLogicalTables().get(0).getColumns();
        // Keys are logical column names; Collectors.toMap throws IllegalStateException if two
        // measures share a name.
        return logicalColumns.stream().filter(logicalColumn -> logicalColumn.getKind() ==  ColumnKind.MEASURE).collect(Collectors.toMap(LogicalColumn::getName, logicalColumn -> logicalColumn));
    }

    /**
     * 获取物理字段对应逻辑字段
     */
    public static LogicalColumn getLogicalColumn(QueryContext queryContext, String dataSourceId, String mappingColumnName) {
        List<LogicalColumn> logicalColumns = queryContext.getDataModel().getLogicalTables().get(0).getColumns();
        for (LogicalColumn logicalColumn : logicalColumns) {
            List<ColumnMapping> mappings = logicalColumn.getMappings();
            if(mappings == null || mappings.isEmpty()) continue;
            for (ColumnMapping mapping : mappings) {
                // Both the physical table and the physical column must match; the first such
                // column in table order is returned, or null when none matches.
                if(mapping.getPhysicalTable().equals(dataSourceId) && mapping.getPhysicalColumnName().equals(mappingColumnName)){
                    return logicalColumn;
                }
            }
        }
        return null;
    }

    /**
     * 获取日期字段
     * @param queryContext 查询上下文
     * @param queryStruct 查询结构体
     */
    public static String getDateColumn(QueryContext queryContext, QueryStruct queryStruct) {
        List<LogicalColumn> logicalColumns = queryContext.getDataModel().getLogicalTables().get(0).getColumns();
        for (LogicalColumn logicalColumn : logicalColumns) {
            // The date column is found by its alias, not its type, so a model with no column
            // aliased 日期 yields null.
            if("日期".equals(logicalColumn.getAlias())){
                List<ColumnMapping> mappings = logicalColumn.getMappings();
                if(mappings != null && !mappings.isEmpty()) {
                    for (ColumnMapping mapping : mappings) {
                        if(mapping.getPhysicalTable().equals(queryStruct.getTableName())) {
                            return mapping.getPhysicalColumnName();
                        }
                    }
                }
            }
        }
        return null;
    }
}
