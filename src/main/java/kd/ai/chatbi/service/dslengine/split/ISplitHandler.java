package kd.ai.chatbi.service.dslengine.split;

import java.util.List;

/**
 * 拆分处理器接口,用于处理一拆多
 */
public interface ISplitHandler {

    /**
     * 参数如果返回的是空列表,表示业务查询计划不进行拆分
     */
   List<BusinessQueryPlan> execute(BusinessQueryPlan businessQueryPlan,SplitContext splitContext);
}
