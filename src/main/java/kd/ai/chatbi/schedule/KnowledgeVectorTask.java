/*
 * Triggers vector saving for knowledge records through the search service. A comma-separated
 * "knowledgeId" parameter selects records directly, and each is saved with the "sync" flag from
 * the parameters. Otherwise five knowledge types are scanned in fixed order: metric, business,
 * dimension, caseSet, showConfig. Each type is queried with status codes "0,2,3" and every record
 * is saved with sync false. Per-record failures are logged and skipped. A failure in the service
 * lookup or in a query aborts the remaining scans, marks the map "error", reports progress 0 and
 * rethrows.
 */
package kd.ai.chatbi.schedule;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.ai.chatbi.common.entity.Knowledge;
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
 * 向量化定时任务
 *
 */
public class KnowledgeVectorTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(KnowledgeVectorTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        log.info("========== 开始向量化调度任务 ===========");

        map = Optional.ofNullable(map).orElseGet(HashMap::new);
        // The flag is read before the try and cannot fail. A missing value gives false, and
        // parseBoolean gives true only for "true" in any letter case, so "1" or "yes" give false.
        // The flag applies only to explicitly listed ids.
        boolean sync = Optional.ofNullable(map.get("sync")).map(String::valueOf).map(Boolean::parseBoolean).orElse(false);
        try {
            SearchService searchService = (SearchService) ServiceFactory.getService("SearchService");

            // 获取指定的知识ID，多个以逗号分隔
            Object knowledgeId = map.get("knowledgeId");
            // Listed ids take precedence: when present, none of the five type scans runs. A blank
            // value counts as absent.
            if (null != knowledgeId && StringUtils.isNotEmpty(String.valueOf(knowledgeId))) {
                String[] knowledgeIds = String.valueOf(knowledgeId).split(",");
                for (String knId : knowledgeIds) {
                    try {
                        // Non-numeric pieces such as " 7" with a space throw
                        // NumberFormatException. The exception is logged with that piece and the
                        // flag before the next id.
                        searchService.asyncSaveVector(Long.parseLong(String.valueOf(knId)), sync);
                        log.info("定时任务KnowledgeVectorTask向量化执行成功，knowledgeId：{}，sync:{}", knId, sync);
                    } catch (Exception e) {
                        log.error("定时任务KnowledgeVectorTask向量化执行失败，knowledgeId：{}，sync:{}", knId, sync, e);
                    }
                }
            } else {
                // 查询需要定时向量化的数据，指标、业务知识、维度、案例、自定义展示
                // 指标
                List<Knowledge> knowledges = searchService.queryKnowledgeByTypeAndStatus(VectorTypeEnum.metric.name(),
                    "0,2,3");
                // The five type scans share one shape: query by type name with the status codes
                // "0,2,3" as a single string, skip when the result is null or empty, then save
                // each record.
                if (CollectionUtils.isNotEmpty(knowledges)) {
                    for (Knowledge knowledge : knowledges) {
                        // The id is read before the try so the catch can log it.
                        Long knId = knowledge.getId();
                        try {
                            // Scan-driven saves always pass false, whatever the sync parameter
                            // says.
                            searchService.asyncSaveVector(knId, false);
                            log.info("定时任务KnowledgeVectorTask向量化执行成功，knowledge:{}",knowledge.getId());
                        } catch (Exception e) {
                            log.error("定时任务KnowledgeVectorTask向量化执行失败，knowledgeId：{}", knId, e);
                        }
                    }
                }
                // 业务知识
                knowledges = searchService.queryKnowledgeByTypeAndStatus(VectorTypeEnum.business.name(),
                    "0,2,3");
                if (CollectionUtils.isNotEmpty(knowledges)) {
                    for (Knowledge knowledge : knowledges) {
                        Long knId = knowledge.getId();
                        try {
                            searchService.asyncSaveVector(knId, false);
                            log.info("定时任务KnowledgeVectorTask向量化执行成功，knowledge:{}",knowledge.getId());
                        } catch (Exception e) {
                            log.error("定时任务KnowledgeVectorTask向量化执行失败，knowledgeId：{}", knId, e);
                        }
                    }
                }
                // 维度
                knowledges = searchService.queryKnowledgeByTypeAndStatus(VectorTypeEnum.dimension.name(),
                    "0,2,3");
                if (CollectionUtils.isNotEmpty(knowledges)) {
                    for (Knowledge knowledge : knowledges) {
                        try {
                            // Here the id is read inside the try, so the catch logs
                            // knowledge.getId() directly.
                            Long knId = knowledge.getId();
                            searchService.asyncSaveVector(knId, false);
                            log.info("定时任务KnowledgeVectorTask向量化执行成功，knowledge:{}",knowledge.getId());
                        } catch (Exception e) {
                            log.error("定时任务KnowledgeVectorTask向量化执行失败，knowledge：{}", knowledge.getId(), e);
                        }
                    }
                }
                // 案例
                knowledges = searchService.queryKnowledgeByTypeAndStatus(VectorTypeEnum.caseSet.name(),
                    "0,2,3");
                // Case-set records are scanned after dimensions; a failing query here leaves the
                // show-config scan undone and goes to the outer error path.
                if (CollectionUtils.isNotEmpty(knowledges)) {
                    for (Knowledge knowledge : knowledges) {
                        Long knId = knowledge.getId();
                        try {
                            searchService.asyncSaveVector(knId, false);
                            log.info("定时任务KnowledgeVectorTask向量化执行成功，knowledge:{}",knowledge.getId());
                        } catch (Exception e) {
                            log.error("定时任务KnowledgeVectorTask向量化执行失败，knowledgeId：{}", knId, e);
                        }
                    }
                }
                // 展示配置
                knowledges = searchService.queryKnowledgeByTypeAndStatus(VectorTypeEnum.showConfig.name(),
                    "0,2,3");
                if (CollectionUtils.isNotEmpty(knowledges)) {
                    for (Knowledge knowledge : knowledges) {
                        Long knId = knowledge.getId();
                        try {
                            searchService.asyncSaveVector(knId, false);
                            log.info("定时任务KnowledgeVectorTask向量化执行成功，knowledge:{}",knowledge.getId());
                        } catch (Exception e) {
                            log.error("定时任务KnowledgeVectorTask向量化执行失败，knowledgeId：{}", knId, e);
                        }
                    }
                }
            }
        } catch (Exception e) {
            log.error("定时任务KnowledgeVectorTask执行失败", e);
            // Status "error" is put into the map before progress feedback so the reported map
            // carries it; the rethrown exception has only fixed text.
            map.put("status", "error");
            feedbackProgress(0, e.getMessage(), map);
            throw new KDBizException("定时任务KnowledgeVectorTask执行失败");
        }
    }
}
