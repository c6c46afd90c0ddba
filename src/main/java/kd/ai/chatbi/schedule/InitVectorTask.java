/*
 * Seeds knowledge entries for every topic by calling insertKnowledge with the metric, business,
 * caseSet and showConfig type names in that order, passing the topic id and nulls for the other
 * two arguments. No call has its own catch, so the first exception skips all remaining types and
 * topics, marks the map with status "error", reports progress 0 and rethrows a business exception.
 */
package kd.ai.chatbi.schedule;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.ai.chatbi.common.enums.VectorTypeEnum;
import kd.ai.chatbi.common.vo.TopicVO;
import kd.ai.chatbi.service.SearchService;
import kd.ai.chatbi.service.TopicService;
import kd.ai.chatbi.servicehelper.ServiceFactory;
import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.util.CollectionUtils;

/**
 * 初始化向量定时任务
 */
public class InitVectorTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(InitVectorTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        log.info("========== 开始初始化向量调度任务 ===========");

        map = Optional.ofNullable(map).orElseGet(HashMap::new);
        try {
            // Services are looked up by name and cast; a missing or mismatched registration fails
            // inside the try and takes the error path.
            TopicService topicService = (TopicService) ServiceFactory.getService("TopicService");
            SearchService searchService = (SearchService) ServiceFactory.getService("SearchService");

            List<TopicVO> topicVOs = topicService.queryAllTopic();
            // A null or empty topic list ends the run without work or error.
            if (CollectionUtils.isNotEmpty(topicVOs)) {
                for (TopicVO topicVO : topicVOs) {
                    // 初始化指标
                    searchService.insertKnowledge(VectorTypeEnum.metric.name(), null, topicVO.getId(), null);
                    // 初始化业务知识
                    searchService.insertKnowledge(VectorTypeEnum.business.name(), null, topicVO.getId(), null);
                    // 初始化案例
                    searchService.insertKnowledge(VectorTypeEnum.caseSet.name(), null, topicVO.getId(), null);
                    // 初始化自定义展示
                    searchService.insertKnowledge(VectorTypeEnum.showConfig.name(), null, topicVO.getId(), null);
                }
            }
        } catch (Exception e) {
            log.error("定时任务InitVectorTask执行失败", e);
            map.put("status", "error");
            feedbackProgress(0, e.getMessage(), map);
            throw new KDBizException("定时任务InitVectorTask执行失败");
        }
    }
}
