/*
 * Agent executor that runs the base class's rewrite-and-dispatch path unchanged and only reports
 * SIMPLE as its capability to the SQL engine.
 */
package kd.ai.chatbi.service.agent.sqlexecutor;

import java.util.Map;

import kd.ai.chatbi.sqlengine.execute.PhysicalSqlExecutorCapability;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class AgentFormPhysicalSqlExecutor extends AgentAbstractSqlExecutor {
    private static final Log log = LogFactory.getLog(AgentFormPhysicalSqlExecutor.class);

    public AgentFormPhysicalSqlExecutor(Map<String, Object> extendParams) {
        super(extendParams);
    }

    @Override
    public PhysicalSqlExecutorCapability getCapability() {
        return PhysicalSqlExecutorCapability.SIMPLE;
    }

}
