/*
 * Runs a fixed chain of query rewriters over one query. The static block registers filter,
 * dimension-value mapping, select and cumulative-measure handlers in a LinkedHashMap, and
 * completeDefaultRuleHandle calls them in that insertion order with the same filter map,
 * QueryStruct and context. Each handler sees the changes made by the ones before it, and an
 * exception from one stops the rest.
 */
package kd.ai.chatbi.service.agent.sqlexecutor.handler;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.ai.chatbi.service.agent.sqlexecutor.IDataModeRuleHandler;
import kd.ai.chatbi.sqlengine.api.QueryContext;
import kd.ai.chatbi.sqlengine.sql.common.QueryStruct;

public class DefaultDataModelRuleHandler {
    /* 数据模型约束处理器，按插入顺序执行，执行顺序关系到后续的执行结果 */
    private static final LinkedHashMap<String, IDataModeRuleHandler> handlerMap = new LinkedHashMap<>(2);

    static {
        // 过滤字段处理器
        handlerMap.put("filter", new DefauleFilterHandler());
        // 维度值映射处理器
        handlerMap.put("dimensionMapping", new DimensionMappingHandler());
        // select 字段处理器
        handlerMap.put("select", new DefauleSelectHandler());
        // 累计度量处理器
        handlerMap.put("cumulativeMeasure", new CumulativeMeasureHandler());

    }

    public static void completeDefaultRuleHandle(Map<String, Object> filterMap, QueryStruct queryStruct, QueryContext context) {

        handlerMap.forEach((key, handler) -> handler.handle(filterMap, queryStruct, context));

    }
}
