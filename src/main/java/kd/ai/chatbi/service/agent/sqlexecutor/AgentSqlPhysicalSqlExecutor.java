/*
 * Agent-side SQL executor that only passes its extension parameters to the
 * AgentAbstractSqlExecutor constructor and adds no behavior of its own.
 */
package kd.ai.chatbi.service.agent.sqlexecutor;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class AgentSqlPhysicalSqlExecutor extends AgentAbstractSqlExecutor {
    private static final Log log = LogFactory.getLog(AgentSqlPhysicalSqlExecutor.class);


    public AgentSqlPhysicalSqlExecutor(Map<String, Object> extendParams) {
        super(extendParams);
    }


}
