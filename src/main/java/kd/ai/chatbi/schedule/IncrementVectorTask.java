/*
 * Triggers incremental vectorization of knowledge records through the search service. A
 * comma-separated "knowledgeId" job parameter selects the records directly. Without it, the task
 * queries dimension knowledge with status "1" from form-page or external sources and triggers each
 * result. Each record has its own try, so a bad id or a failing call is logged and the loop goes
 * on. Only a failure outside those blocks marks the parameter map as errored, reports progress and
 * rethrows.
 */
package kd.ai.chatbi.schedule;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.ai.chatbi.common.entity.Knowledge;
import kd.ai.chatbi.common.enums.SourceTypeEnum;
import kd.ai.chatbi.common.enums.VectorTypeEnum;
import kd.ai.chatbi.service.SearchService;
import kd.ai.chatbi.servicehelper.ServiceFactory;
import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

/**
 * 增量向量化定时任务
 *
 */
public class IncrementVectorTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(IncrementVectorTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        log.info("========== 开始增量向量化调度任务 ===========");

        // A null parameter map becomes an empty one, so the reads below and the error-path put
        // need no null checks.
        map = Optional.ofNullable(map).orElseGet(HashMap::new);
        try {
            SearchService searchService = (SearchService) ServiceFactory.getService("SearchService");

            // 获取指定的知识ID，多个以逗号分隔
            Object knowledgeId = map.get("knowledgeId");
            // A blank value falls through to the query branch; a value such as "1001,1002"
            // triggers ids 1001 and 1002 in that order.
            if (null != knowledgeId && StringUtils.isNotEmpty(String.valueOf(knowledgeId))) {
                String[] knowledgeIds = String.valueOf(knowledgeId).split(",");
                for (String knId : knowledgeIds) {
                    try {
                        // An element that is not a plain number throws NumberFormatException here
                        // and is logged for that element only; examples are " 1002" with a space,
                        // or the empty piece in "1001,,1002".
                        searchService.asyncIncrementVector(Long.parseLong(String.valueOf(knId)));
                        log.info("定时任务IncrementVectorTask增量向量化执行成功，knowledgeId：{}", knId);
                    } catch (Exception e) {
                        log.error("定时任务IncrementVectorTask增量向量化执行失败，knowledgeId：{}", knId, e);
                    }
                }
            } else {
                // 查询需要定时增量向量化的维度知识（表单页面及外部数据源）
                LinkedHashMap<String, Object> filter = new LinkedHashMap<>(3);
                filter.put("fstatus", "1");
                filter.put("ftype", VectorTypeEnum.dimension.name());
                // Both source-type values reach the query as one comma-joined string.
                filter.put("fsourcetype", String.join(",", SourceTypeEnum.FORM_PAGE.getValue(),
                    SourceTypeEnum.EXTERNAL_SOURCE.getValue()));

                List<Knowledge> knowledges = searchService.queryKnowledge(filter, false);
                // A null or empty result ends the run without work or error.
                if (CollectionUtils.isNotEmpty(knowledges)) {
                    for (Knowledge knowledge : knowledges) {
                        try {
                            searchService.asyncIncrementVector(knowledge.getId());
                            log.info("定时任务IncrementVectorTask增量向量化执行成功，knowledge id:{},knowledge:{},sourceType:{},type:{}",
                                knowledge.getId(), knowledge.getKnowledge(), knowledge.getSourceType(), knowledge.getType());
                        } catch (Exception e) {
                            log.error(
                                "定时任务IncrementVectorTask增量向量化执行失败，knowledge id:{},knowledge:{},sourceType:{},type:{},e:{}",
                                knowledge.getId(), knowledge.getKnowledge(), knowledge.getSourceType(), knowledge.getType(), e);
                        }
                    }
                }
            }
        } catch (Exception e) {
            log.error("定时任务IncrementVectorTask执行失败", e);
            map.put("status", "error");
            // The map already carries status "error" when progress is fed back. The thrown
            // exception holds only fixed text, so the cause message survives only in the log and
            // in this feedback.
            feedbackProgress(0, e.getMessage(), map);
            throw new KDBizException("定时任务IncrementVectorTask执行失败");
        }
    }
}
