/*
 * Contract for implementations that post-process a SearchData result in place, given the agent
 * context.
 */
package kd.ai.chatbi.service.agent.afterprocess;

import kd.ai.chatbi.common.entity.SearchData;

public interface IAfterProcess {

    //数据的后处理
    void afterProcess(SearchData searchData, AfterProcessContext context);

}
