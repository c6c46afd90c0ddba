/*
 * Adds missing parent dimension levels to an aggregated query. completeDimensionHierarchy reads
 * the hierarchy trees and the first logical table's dimension columns from the context. It walks
 * each select alias through findParentNames and dfs to collect ancestor field codes.
 * filterByDataSource then turns those codes into physical column names for the query's table, and
 * addDimensionToQuery appends them to SELECT and GROUP BY. The same physical-to-logical map is
 * merged into the context's "extendSelect" map when one is present; the handle entry point itself
 * only writes the query SQL to the log.
 */
package kd.ai.chatbi.service.agent.sqlexecutor.handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.ai.chatbi.common.entity.DimensionNode;
import kd.ai.chatbi.common.utils.MapUtils;
import kd.ai.chatbi.sqlengine.api.QueryContext;
import kd.ai.chatbi.sqlengine.datamodel.ColumnKind;
import kd.ai.chatbi.sqlengine.datamodel.LogicalColumn;
import kd.ai.chatbi.sqlengine.sql.common.QueryStruct;
import kd.ai.chatbi.sqlengine.sql.tree.Expression;
import kd.ai.chatbi.sqlengine.sql.tree.Identifier;
import kd.ai.chatbi.sqlengine.sql.tree.SimpleGroupBy;
import kd.ai.chatbi.sqlengine.sql.tree.SingleColumn;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * @desc select 字段处理器
 */
public class DefauleSelectHandler extends BaseHandler{

    private static final Log log = LogFactory.getLog(DefauleFilterHandler.class);

    @Override
    public void handle(Map<String, Object> filterMap, QueryStruct queryStruct, QueryContext queryContext){
        log.info("SqlPhysicalSqlExecutor：DefauleSelectHandler执行前SQL:"+queryStruct.toSql());
        log.info("SqlPhysicalSqlExecutor：DefauleSelectHandler执行后SQL:"+queryStruct.toSql());
    }

    /**
     * Does nothing unless the context holds a "dataModelId" property. Each select item must carry
     * an alias, because Optional.get is called on it; the alias, not the expression, is the name
     * matched against hierarchy field codes.
     */
    public static void completeDimensionHierarchy(QueryStruct queryStruct, QueryContext queryContext){
        String dataModelId = (String)queryContext.getProperty("dataModelId");
        if(dataModelId != null){
            //获取维度层级信息
            List<DimensionNode> dimensionNodeList = getDimensionHierarchy(queryContext,queryStruct.getTableName());
            //获取当前查询所有字段
            List<Map<String,String>> fieldList = queryStruct.getSelectItems().stream()
                    .map(singleColumn -> MapUtils.<String, String>of("filed",singleColumn.getExpression().toString() , "alias",singleColumn.getAlias().get().getValue()))
                    .collect(Collectors.toList());

            // Only the first logical table of the data model is consulted, and only its
            // DIMENSION-kind columns; with none, no field is added.
            List<LogicalColumn> dimensionList = queryContext.getDataModel().getLogicalTables().get(0).getColumns().stream().filter(logicalColumn -> logicalColumn.getKind() == ColumnKind.DIMENSION).collect(Collectors.toList());

            //需要添加的维度分组字段
            Set<String> needAddField = new LinkedHashSet<>(4);

            if(!dimensionList.isEmpty()){
                // The LinkedHashSet keeps ancestors in discovery order and drops duplicates when
                // two selected fields share a parent.
                for(Map<String,String> field : fieldList){
                    String s = field.get("alias");
                    //检测是否需要添加父级维度
                    checkDimensionHierarchy(dimensionNodeList, s, needAddField,dimensionList);
                }

                //添加到select 和 group by 中
                if(!needAddField.isEmpty()){
                    // The query's table name must be a numeric data source id, otherwise
                    // Long.parseLong throws NumberFormatException.
                    long dataSourceId = Long.parseLong(queryStruct.getTableName());
                    //过滤dataSourceId不是当前数据源的维度
                    Map<String, String> needAddFieldMap = filterByDataSource(needAddField, dataSourceId, dimensionList);
                    addDimensionToQuery(queryStruct, needAddFieldMap);
                    // extendSelect receives the same physical-to-logical entries that were put
                    // into the query; when the property is absent, the columns are still added to
                    // the query.
                    Map<String,String > extendSelectMap = (Map<String,String >)queryContext.getProperty("extendSelect");
                    if(extendSelectMap != null){
                        extendSelectMap.putAll(needAddFieldMap);
                    }
                }
            }
        }

    }

    /**
     * Keys are physical column names and become the select expression and group-by term; values
     * become the alias. A key whose text already equals an existing select expression is skipped
     * entirely, so it is not added to GROUP BY either. Example: {"f_region":"region"} adds SELECT
     * f_region AS region and appends f_region to GROUP BY.
     */
    private static void addDimensionToQuery(QueryStruct queryStruct, Map<String, String> needAddField) {

        if(!needAddField.isEmpty()){
            List<SingleColumn> selectItems = queryStruct.getSelectItems();
            needAddField.forEach((key,value) -> {
                //已经存在的字段 不再添加
                if(selectItems.stream().noneMatch(singleColumn -> singleColumn.getExpression().toString().equals(key))){
                    selectItems.add(new SingleColumn(new Identifier(key, false),new Identifier(value, false)));

                    // The group-by list is copied and a new SimpleGroupBy is set for each added
                    // column; a query without GROUP BY only gains the select item.
                    SimpleGroupBy groupBy = queryStruct.getGroupBy();
                    if(groupBy != null){
                        List<Expression> groupByList = new ArrayList<>(groupBy.getExpressions());
                        groupByList.add(new Identifier(key, false));
                        SimpleGroupBy simpleGroupBy = new SimpleGroupBy(groupByList);
                        queryStruct.setGroupBy(simpleGroupBy);
                    }
                }
            });

        }

    }

    /**
     * Resolves each ancestor logical name to the physical column whose mapping points at this data
     * source, comparing the table with the id's decimal string. Example: name "region" mapped to
     * table "1001", column "f_region", with dataSourceId 1001 gives {"f_region":"region"}; names
     * without such a mapping are dropped. The HashMap result does not keep the input set's order.
     */
    private static Map<String, String> filterByDataSource(Set<String> needAddField,long dataSourceId,List<LogicalColumn> dimensionList) {

        Map<String, String> result = new HashMap<>(4);
        needAddField.forEach(fieldName -> {
            for(LogicalColumn logicalColumn : dimensionList){
                if(logicalColumn.getName().equals(fieldName)){
                    logicalColumn.getMappings().forEach(mapping -> {
                        if(mapping.getPhysicalTable().equals(String.valueOf(dataSourceId))){
                            result.put(mapping.getPhysicalColumnName(), logicalColumn.getName());
                        }
                    });
                }
            }
        });
        return result;

    }

    /**
     * Unions the ancestors of field found across every hierarchy tree; a null or empty hierarchy
     * adds nothing.
     */
    private static void checkDimensionHierarchy(List<DimensionNode> dimensionHierarchy, String field, Set<String> needAddField,List<LogicalColumn> logicalColumns) {

        if(dimensionHierarchy == null || dimensionHierarchy.isEmpty()){
            return;
        }else {
            //遍历dimensionHierarchy 寻找是否存在树级关系
            for(DimensionNode dimensionNode : dimensionHierarchy){
                //递归查找当前维度的上级维度
                needAddField.addAll(findParentNames(dimensionNode,field));
            }
        }
    }

    /**
     * Returns the field codes of all ancestors of every node whose field code equals targetName; a
     * null root or an absent target gives an empty set.
     */
    public static Set<String> findParentNames( DimensionNode root,String targetName) {
        Set<String> result = new HashSet<>();
        if (root == null) {
            return result;
        }
        // 用于在DFS中追踪从根到当前节点的路径
        List<String> parentPath = new ArrayList<>();
        dfs(root, targetName, parentPath, result);

        return result;
    }

    /**
     * DFS遍历，记录所有上级维度名称
     */
    private static void dfs( DimensionNode node,String targetName,List<String> parentPath, Set<String> result) {
        // Example: in tree A > B > C with target C, parentPath is [A, B] on reaching C, so result
        // becomes {A, B}; if C also appears in another branch, that branch's ancestors are added
        // as well.
        if (targetName.equals(node.getFieldCode())) {
            // 将从根节点到本节点前的所有名称加入result
            // parentPath 存的是当前节点的所有祖先节点
            result.addAll(parentPath);
            // 此处不return，继续在子树下查找同名节点
        }

        // 把当前节点加入parentPath，表示它可能成为后续节点的上级维度
        parentPath.add(node.getFieldCode());

        // 递归子节点
        if (node.getChildren() != null) {
            for (DimensionNode child : node.getChildren()) {
                dfs(child, targetName, parentPath, result);
            }
        }

        // 回溯，移除当前节点，避免影响其他兄弟分支
        parentPath.remove(parentPath.size() - 1);
    }

}
