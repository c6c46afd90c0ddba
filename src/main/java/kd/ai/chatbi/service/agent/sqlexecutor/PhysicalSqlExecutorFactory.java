/*
 * Maps a data source type string, through SourceTypeEnum, to the executor that should run its
 * queries. The plain lookup returns instances obtained from TypesContainer's singleton registry by
 * class name. The agent lookup builds a new executor on every call around the caller's extension
 * parameters. Types not listed in a switch yield null, so callers must check the result before
 * use.
 */
package kd.ai.chatbi.service.agent.sqlexecutor;

import java.util.Map;

import kd.ai.chatbi.common.enums.SourceTypeEnum;
import kd.ai.chatbi.service.agent.sqlexecutor.handler.FromSimplePhysicalSqlExecutor;
import kd.ai.chatbi.service.agent.sqlexecutor.handler.SqlPhysicalSqlExecutor;
import kd.ai.chatbi.service.agent.sqlexecutor.handler.TrdSimplePhysicalSqlExecutor;
import kd.bos.dataentity.TypesContainer;

public class PhysicalSqlExecutorFactory {

    /**
     * 根据数据源类型获取PhysicalSqlExecutor实现类
     *
     * @param type 数据源type
     * @return 对应的PhysicalSqlExecutor实现类实例
     */
    public static AbstractPhysicalSqlExecutor getSqlExecutorBySourceType(String type) {
        //todo 校验type
        SourceTypeEnum sourceTypeEnum = SourceTypeEnum.getByValue(type);
        // Each source type gets its own executor class here, whereas the agent lookup below folds
        // FORM_PAGE and TRD_SOURCE into a single form executor.
        switch (sourceTypeEnum) {
            case FORM_PAGE:
                return (AbstractPhysicalSqlExecutor) TypesContainer.getOrRegisterSingletonInstance(FromSimplePhysicalSqlExecutor.class.getName());
            case ODS_SOURCE:
            case EXTERNAL_SOURCE:
                return (AbstractPhysicalSqlExecutor) TypesContainer.getOrRegisterSingletonInstance(SqlPhysicalSqlExecutor.class.getName());
            case TRD_SOURCE:
                return (AbstractPhysicalSqlExecutor) TypesContainer.getOrRegisterSingletonInstance(TrdSimplePhysicalSqlExecutor.class.getName());
            default:
                return null;
        }
    }

    /**
     * 根据数据源类型获取AgentPhysicalSqlExecutor实现类
     *
     * @param type 数据源type
     * @return 对应的PhysicalSqlExecutor实现类实例
     */
    public static AgentAbstractSqlExecutor getAgentSqlExecutorBySourceType(String type, Map<String, Object> extendParams) {
        //todo 校验type
        SourceTypeEnum sourceTypeEnum = SourceTypeEnum.getByValue(type);
        switch (sourceTypeEnum) {
            case FORM_PAGE:
            case TRD_SOURCE:
                return new AgentFormPhysicalSqlExecutor(extendParams);
            case ODS_SOURCE:
            case EXTERNAL_SOURCE:
                return new AgentSqlPhysicalSqlExecutor(extendParams);
            default:
                return null;
        }
    }

}
