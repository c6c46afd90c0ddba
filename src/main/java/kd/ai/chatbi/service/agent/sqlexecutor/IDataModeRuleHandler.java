package kd.ai.chatbi.service.agent.sqlexecutor;

import java.util.Map;

import kd.ai.chatbi.sqlengine.api.QueryContext;
import kd.ai.chatbi.sqlengine.sql.common.QueryStruct;

/**
 * 数据模型规则处理接口
 */
public interface IDataModeRuleHandler {


    /**
     * 按数据模型规则处理查询结构与过滤条件
     *
     * @param filterMap   查询过滤条件
     * @param queryStruct 查询结构体
     * @param queryContext 查询上下文
     */
    void handle(Map<String, Object> filterMap, QueryStruct queryStruct, QueryContext queryContext);

}
