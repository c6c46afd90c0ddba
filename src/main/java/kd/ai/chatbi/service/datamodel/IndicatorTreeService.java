/*
 * Looks up the expression tree behind a metric of a data model and turns it into an
 * IndicatorExpression. A data model's row in t_cbi_metric_tree_config gives the id of one
 * metric-tree bill. Each entry row of that bill carries a root metric id and a JSON tree.
 * queryNode first looks for a row whose root metric is the wanted id. Failing that, it takes the
 * oldest row by modify time whose JSON text contains the id and walks down to that node. Both
 * public lookups go through queryIndicatorTree, which reports absence as exist=false.
 */
package kd.ai.chatbi.service.datamodel;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import kd.ai.chatbi.common.entity.ExpressionTreeNode;
import kd.ai.chatbi.common.entity.IndicatorExpression;
import kd.ai.chatbi.common.enums.DataSourceNDimensionConfigEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class IndicatorTreeService {
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    private static final String MODIFY_TIME = "modifytime";
    /**
     * Form key of the bill whose "entryentity" rows each hold one serialized tree.
     */
    private static final String METRIC_TREE_BILL = "cbi_datamodel_metric_tree";

    /**
     * Never fails on a missing key, because queryIndicatorTree always sets "exist". It is true
     * only when a node with a non-null children list was found.
     */
    public static boolean isIndicatorTreeExist(long dataModelId, long entryId) {
        Map<String, Object> result = queryIndicatorTree(dataModelId, entryId);
        return (boolean) result.get("exist");
    }

    /**
     * Returns null when no node is found, because the "formula" key is then absent from the map.
     */
    public static IndicatorExpression getIndicatorTree(long dataModelId, long entryId) {
        return (IndicatorExpression) queryIndicatorTree(dataModelId, entryId).get("formula");
    }

    /**
     * The map has "exist" in every case and "formula" only when a node was found.
     */
    private static Map<String, Object> queryIndicatorTree(long dataModelId, long entryId) {
        Map<String, Object> result = new HashMap<>(2);
        //1. 查指标树获取
        ExpressionTreeNode node = queryNode(String.valueOf(entryId), dataModelId);
        if (node == null) {
            result.put("exist", false);
            return result;
        }
        IndicatorExpression indicatorExpression = IndicatorExpression.parseFormula(node);
        result.put("exist", true);
        result.put("formula", indicatorExpression);
        return result;
    }

    /**
     * Takes the data model first and delegates to the private overload, which takes the id string
     * first. A null entryId becomes the string "null" through String.valueOf.
     */
    public static ExpressionTreeNode queryNode(long dataModelId, String entryId) {
        ExpressionTreeNode node = queryNode(String.valueOf(entryId), dataModelId);
        return node;
    }

    /**
     * Returns a node only when it has a non-null children list. A missing bill, an unmatched id or
     * a childless node all give null. JSON parse failures are rethrown as KDBizException with a
     * tree-parse message.
     */
    private static ExpressionTreeNode queryNode(String metricId, long dataModelId) {
        try {
            DynamicObjectCollection metricTrees = queryAllIndicator(dataModelId);
            if (metricTrees == null) {
                return null;
            }
            // Root ids are read as longs and compared as decimal strings, so metricId must be in
            // plain decimal form to match.
            Optional<DynamicObject> rootMetricOptional = metricTrees.stream()
                    .filter(obj -> metricId.equals(String.valueOf(obj.getLong(DataSourceNDimensionConfigEnum.METRIC_TREE_ROOT_METRIC.getKey()))))
                    .findFirst();

            // A root match is final. A childless or empty root returns null without trying the
            // containment search below.
            if (rootMetricOptional.isPresent()) {
                String nodeContent = rootMetricOptional.get().getString(DataSourceNDimensionConfigEnum.METRIC_TREE_CONTENT.getKey());
                final ExpressionTreeNode rootMetric = OBJECT_MAPPER.readValue(nodeContent, new TypeReference<ExpressionTreeNode>() {
                });
                if (rootMetric == null || rootMetric.getChildren() == null) {
                    return null;
                }
                return rootMetric;
            }
            //1.1 按修改时间升序排序后，取第一个包含该指标的指标树
            metricTrees.sort(Comparator.comparing(o -> o.getDate(MODIFY_TIME)));
            // This is a substring test on the raw JSON text. getChildNode then needs a node whose
            // id is exactly metricId, or the result is null.
            Optional<DynamicObject> nodeOptional = metricTrees.stream()
                    .filter(obj -> obj.getString(DataSourceNDimensionConfigEnum.METRIC_TREE_CONTENT.getKey()).contains(metricId))
                    .findFirst();
            if (!nodeOptional.isPresent()) {
                return null;
            }
            String nodeContent = nodeOptional.get().getString(DataSourceNDimensionConfigEnum.METRIC_TREE_CONTENT.getKey());
            ExpressionTreeNode nodeMetric = OBJECT_MAPPER.readValue(nodeContent, new TypeReference<ExpressionTreeNode>() {
            });
            final ExpressionTreeNode childNode = getChildNode(nodeMetric, metricId);
            if (childNode == null || childNode.getChildren() == null) {
                return null;
            }
            return childNode;
        } catch (JsonProcessingException e) {
            throw new KDBizException("指标树解析失败。");
        }
    }

    /**
     * Runs a depth-first, pre-order search: a node is checked before its children, and the first
     * match in child order wins. Returns null when no id equals metricId. Each visited node must
     * have a non-null id.
     */
    private static ExpressionTreeNode getChildNode(ExpressionTreeNode currentTreeNode, String metricId) {
        if (currentTreeNode.getId().equals(metricId)) {
            return currentTreeNode;
        }
        if (currentTreeNode.getChildren() == null) {
            return null;
        }
        for (ExpressionTreeNode childNode : currentTreeNode.getChildren()) {
            final ExpressionTreeNode child = getChildNode(childNode, metricId);
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    /**
     * Loads the one metric-tree bill for the data model and returns its entry rows, or null when
     * no bill is loaded.
     */
    private static DynamicObjectCollection queryAllIndicator(long dataModelId) {
        long billId = queryIndicatorTreeFormId(dataModelId);
        QFilter qFilter = new QFilter("id", "=", billId);
        final DynamicObject metricTree = BusinessDataServiceHelper.loadSingle(METRIC_TREE_BILL, new QFilter[]{qFilter});
        return metricTree == null ? null : metricTree.getDynamicObjectCollection("entryentity");
    }

    /**
     * Returns fid from the first matching config row, or 0 when there is none.
     */
    private static long queryIndicatorTreeFormId(long dataModelId) {
        String sql = "select fid from t_cbi_metric_tree_config where fdatamodelid  = ?";
        return DB.query(DBRoute.of("aidb"), sql, new Object[]{dataModelId}, (rs) -> {
            while (rs.next()) {
                return rs.getLong("fid");
            }
            return 0L;
        });
    }
}
