/*
 * Copies dimension values from data models into the dimension value table of each published
 * agent's data config, then has the recall proxy rebuild that agent's keywords. execute delegates
 * to updateDimensionValue, which selects announced agents and their data configs that name sync
 * dimensions, then picks a mode once per run: full sync inside the 00:50–01:30 window when the
 * full-sync config is true, incremental sync otherwise. Both per-config methods walk the
 * configured dimensions, work out new values, trim them to the total and per-dimension caps, and
 * insert them in batches of 500 with a running sequence number. An agent is written to the shared
 * updateAgent list only after its keyword write and sync-time update, and that list drives the
 * final log of updated agent names.
 */
package kd.ai.chatbi.schedule;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.ai.chatbi.common.config.ChatBiConfig;
import kd.ai.chatbi.common.cons.CBIConstant;
import kd.ai.chatbi.common.enums.AgentStatusEnum;
import kd.ai.chatbi.common.exception.CBIErrorEnum;
import kd.ai.chatbi.common.utils.StringUtils;
import kd.ai.chatbi.service.AgentDataConfigService;
import kd.ai.chatbi.service.RecallProxyService;
import kd.ai.chatbi.servicehelper.ServiceFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 维度值增量同步定时任务
 */
public class IncrementDimensionSynchronizationTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(IncrementDimensionSynchronizationTask.class);
    /**
     * Form ids and field names are used only with QueryServiceHelper; the delete, count, insert
     * and update statements below name their tables directly.
     */
    private static final String AGENT_BASE_FORM_ID = "cbi_agent_base";
    private static final String AGENT_DATA_CONFIG_FORM_ID = "cbi_agent_dataconfig";
    private static final String SYNCHRONIZATION_DIMENSION = "synchronizationdimension_tag";
    private static final String SYNCHRONIZATION_TIME = "synchronizationtime";
    private static final String AGENT_BASE_ID = "agentbaseid";
    private static final String DATA_MODEL_ID = "datamodelid";

    /**
     * 维度值条目
     */
    private static final String ENTRY_ENTITY = "entryentity";
    /**
     * 获取智能体维度值配置单维度最大值,默认10W
     */
    private static final String MAX_RECALL_SINGLE_DIMENSION_VALUES_COUNT = "max_recall_single_dimension_values_count";
    /**
     * Both defaults are strings because they pass through Integer.parseInt on every per-config
     * call, so a non-numeric config value throws there and fails the whole run through execute.
     */
    private static final String MAX_RECALL_SINGLE_DIMENSION_VALUES_COUNT_DEF = "100000";
    /**
     * 获取智能体维度值配置总维度最大值,默认20W
     */
    private static final String MAX_RECALL_TOTAL_DIMENSION_VALUES_COUNT = "max_recall_total_dimension_values_count";
    private static final String MAX_RECALL_TOTAL_DIMENSION_VALUES_COUNT_DEF = "200000";
    /**
     * 是否做维度值全量同步
     * false 走增量同步
     * true 走全量同步
     */
    private static final String FULL_DIMENSION_SYNCHRONIZATION = "full_dimension_synchronization";
    /**
     * 是否做上次未做过同步的维度值
     * false 只同步已初始化过的智能体
     * true 未初始化过的智能体也同步
     */
    private static final String SYNCHRONIZATION_UNINIT_DIMENSION = "synchronization_uninit_dimension";
    /**
     * Both services are looked up once, when the class loads, and every run of the task shares
     * them.
     */
    private static final AgentDataConfigService agentDataConfigService = (AgentDataConfigService) ServiceFactory.getService("AgentDataConfigService");
    private static final RecallProxyService recallProxyService = (RecallProxyService) ServiceFactory.getService("RecallProxyService");
    /**
     * shortenDimension keeps a value only while it is shorter than this, so stored values are at
     * most 199 characters.
     */
    private static final int MAX_DIMENSION_VALUE_LENGTH = 200;

    /**
     * On any exception the task puts status "error" into the map, reports progress 0 with the
     * exception message, and throws a KDBizException that carries only a fixed message.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        logger.info("========== 开始维度增量同步调度任务 ===========");
        logger.info("========== 启动时间：{} ===========", LocalDateTime.now());
        try {
            // 更新维度值
            updateDimensionValue();
        } catch (Exception e) {
            logger.error("定时任务IncrementDimensionSynchronizationTask执行失败", e);
            map.put("status", "error");
            feedbackProgress(0, e.getMessage(), map);
            throw new KDBizException("定时任务IncrementDimensionSynchronizationTask执行失败");
        }
        logger.info("========== 结束时间：{} ===========", LocalDateTime.now());
    }

    /**
     * Agents are queried first so their ids can filter the data configs and their names can label
     * the final log.
     */
    private void updateDimensionValue() {
        long beginTime = System.currentTimeMillis();
        // 查询发布智能体
        QFilter announced = new QFilter("status", "=", AgentStatusEnum.ANNOUNCED.getCode());
        // 也可以手动配置来初始化从未做过同步的智能体
        if (!chatBiConfigCheck(SYNCHRONIZATION_UNINIT_DIMENSION)) {
            // Unless synchronization_uninit_dimension is exactly "true", agents whose initstatus
            // is "0" are left out.
            QFilter initStatus = new QFilter("initstatus", "!=", "0");
            announced.and(initStatus);
        }
        DynamicObjectCollection announcedAgent = QueryServiceHelper.query(AGENT_BASE_FORM_ID, "id,name", new QFilter[]{announced});
        // 构建ID到名称的映射
        Map<Long, String> agent = announcedAgent.stream()
                .map(item -> new AbstractMap.SimpleEntry<>(item.getLong("id"), item.getString("name")))
                .collect(Collectors.toMap(
                        AbstractMap.SimpleEntry::getKey,
                        AbstractMap.SimpleEntry::getValue,
                        (k, v) -> k // 处理重复键
                ));
        // The ids come from the map keys, so an agent returned twice by the query appears once,
        // and the merge function keeps the first name seen.
        List<Long> agentIds =  new ArrayList<>(agent.keySet());
        // 查询智能体配置
        QFilter queryIds = new QFilter(AGENT_BASE_ID, "in", agentIds);
        // 过滤空的数据，只处理配置了同步维度的智能体
        QFilter synQf = new QFilter(SYNCHRONIZATION_DIMENSION, "is not null", null);
        // Only the "is not null" filter guards the dimension field; a blank value still passes and
        // yields an empty set in extractPairs, so no dimension of that config is processed.
        DynamicObjectCollection agentDataConfig = QueryServiceHelper.query(AGENT_DATA_CONFIG_FORM_ID,
                String.join(",", "id", SYNCHRONIZATION_DIMENSION, SYNCHRONIZATION_TIME, AGENT_BASE_ID, DATA_MODEL_ID),
                new QFilter[]{queryIds, synQf});
        logger.info("要更新的智能体数据配置单据：{}", agentDataConfig);
        // Filled by both per-config methods; an agent with several data configs can be added more
        // than once, which the contains check at the end absorbs.
        List<Long> updateAgent = new ArrayList<>(16);
        // now is read once, so every config in this run uses the same mode. For example, 01:00
        // with the flag true gives a full sync, while exactly 00:50:00 gives an incremental one
        // because the window is open at both ends.
        LocalDateTime now = LocalDateTime.now();
        // 在00:50-01:30之间且开启了全量同步时做全量更新，否则做增量更新
        if (isInMidnight(now) && chatBiConfigCheck(FULL_DIMENSION_SYNCHRONIZATION)){
            logger.info("当前时间：{}, 维度值全量更新。", now);
            agentDataConfig.stream().filter(Objects::nonNull).forEach(dataConfig -> {
                updateDimensionValueEachDay(dataConfig.getLong(DATA_MODEL_ID), dataConfig.getLong("id"), dataConfig.getString(SYNCHRONIZATION_DIMENSION),
                        dataConfig.getLong(AGENT_BASE_ID), updateAgent);
            });
        } else {
            logger.info("当前时间：{}, 维度值增量更新。", now);
            agentDataConfig.stream().filter(Objects::nonNull).forEach(dataConfig -> {
                updateDimensionValueEachHour(dataConfig.getLong(DATA_MODEL_ID), dataConfig.getLong("id"), dataConfig.getString(SYNCHRONIZATION_DIMENSION),
                        dataConfig.getDate(SYNCHRONIZATION_TIME), dataConfig.getLong(AGENT_BASE_ID), updateAgent);
            });
        }
        // The elapsed time is logged with integer division, so 2500 ms is shown as 2s.
        long endTime = System.currentTimeMillis();
        // 在循环外部仅执行一次过滤操作
        List<String> updateAgentNames = agent.entrySet()
                .stream()
                .filter(entry -> updateAgent.contains(entry.getKey()))
                .map(Map.Entry::getValue)
                .collect(Collectors.toList());

        // 记录耗时（秒）及已更新的智能体名称
        logger.info("智能体更新耗费时间：{}s, 智能体维度值同步成功，已更新的智能体名称:{}", (endTime - beginTime) / 1000, updateAgentNames);
    }

    /**
     * 根据上次同步时间进行增量更新
     *
     * @param dataModelId        模型ID
     * @param dataConfigId       智能体数据配置单ID
     * @param synDimension       同步维度
     * @param modifyDate         上次同步时间
     * @param agentId            智能体ID
     * @param updateAgent        已更新的智能体
     */
    private void updateDimensionValueEachHour(Long dataModelId, Long dataConfigId, String synDimension, Date modifyDate, Long agentId, List<Long> updateAgent) {
        // 维度模糊匹配配置总维度最大值
        int MAX_TOTAL = Integer.parseInt(ChatBiConfig.getConfigValue(MAX_RECALL_TOTAL_DIMENSION_VALUES_COUNT, MAX_RECALL_TOTAL_DIMENSION_VALUES_COUNT_DEF));
        // 维度模糊匹配配置单维度最大值
        int MAX_SINGLE = Integer.parseInt(ChatBiConfig.getConfigValue(MAX_RECALL_SINGLE_DIMENSION_VALUES_COUNT, MAX_RECALL_SINGLE_DIMENSION_VALUES_COUNT_DEF));
        // Dimensions are collected into a set, which merges duplicates but keeps no config order,
        // so the dimension that meets the total cap first is not chosen by its position in the
        // config.
        Set<String> dimensions = extractPairs(synDimension);
        // 当前智能体是否更新过维度值，只有更新的值的智能体，才更新时间
        boolean isUpdate = false;
        // 是否已经超过维度相似度配置的最大值
        boolean isOverLimit = false;
        // 查询模型所有维度
        Map<String, Long> flatDimension = agentDataConfigService.queryFlatDimensions(dataModelId);
        logger.info("更新智能体：{}", agentId);
        for (String dimension : dimensions) {
            // seq is read from the database for each dimension, so it already counts rows inserted
            // for earlier dimensions in this run; with 120 stored rows, the next row gets fseq
            // 121.
            try {
                // 总量，之前的总数量+1
                int seq = queryDimensionValueCount(dataConfigId) + 1;
                // 查询此时间点之后变动的模型维度值
                Set<String> modifyDimensions = agentDataConfigService.queryDimensionValues(dataModelId, dimension, modifyDate);
                // 未变动过的数据不更新，先查看维度是否发生变化
                if (modifyDimensions.isEmpty()) {
                    // A dimension with no values changed since modifyDate is skipped without
                    // touching isUpdate. When modifyDate is null, the query receives null, which
                    // is also what the full sync passes.
                    continue;
                }
                // 将维度值长度限制在200以内
                modifyDimensions = shortenDimension(modifyDimensions);
                // 查询存在于智能体中的维度值
                Set<String> existDimensions = agentDataConfigService.queryDimensionValuesFromDataConfig(dataConfigId, dimension);
                // Values are shortened before this comparison, so they match the stored values,
                // which were shortened in the same way. The call removes the values already stored
                // from modifyDimensions in place.
                removeAllOptimized(modifyDimensions, existDimensions);
                // 上次存在过的也不更新
                if (modifyDimensions.isEmpty()) {
                    continue;
                }
                // Total cap: with MAX_TOTAL 200000 and 199900 stored rows, seq is 199901 and the
                // limit is 99, so 99 of the new values are kept, leaving 199999 rows. Because the
                // set has no order, which values are kept is arbitrary. isOverLimit makes the loop
                // stop after this dimension is inserted.
                if (seq + modifyDimensions.size() > MAX_TOTAL) {
                    int limit = Math.max(MAX_TOTAL - seq, 0);
                    modifyDimensions = modifyDimensions.stream().limit(limit).collect(Collectors.toSet());
                    logger.info("维度模糊匹配配置总维度最大值：{}，已超过，剩余维度值不再进行继续同步，seq：{}， news：{}, "
                            , MAX_TOTAL, seq, modifyDimensions.size());
                    isOverLimit = true;
                }
                // Per-dimension cap: with 99990 stored values, 30 new ones and MAX_SINGLE 100000,
                // the limit is 10. A negative result is clamped to 0.
                if (modifyDimensions.size() + existDimensions.size() > MAX_SINGLE) {
                    int limit = Math.max(MAX_SINGLE - existDimensions.size(), 0);
                    modifyDimensions = modifyDimensions.stream().limit(limit).collect(Collectors.toSet());
                    logger.info("维度模糊匹配配置单维度最大值：{}，已超过，剩余维度值不再进行继续同步，old：{}， news：{}, "
                            , MAX_SINGLE, existDimensions.size(), modifyDimensions.size());
                }
                // Either cap can leave nothing; continue then skips the insert and also the break
                // below, even when isOverLimit was just set.
                if (modifyDimensions.isEmpty()) {
                    continue;
                }
                // The new object is never saved; it serves only to supply the entry type that
                // generateInsertSql uses to generate row ids.
                DynamicObject dataConfig = BusinessDataServiceHelper.newDynamicObject(AGENT_DATA_CONFIG_FORM_ID);
                DynamicObjectCollection dimensionEntry = dataConfig.getDynamicObjectCollection(ENTRY_ENTITY);
                // 插入此次更新的维度值，返回最新的数量
                seq = insertIntoDb(dataConfigId, dimension, modifyDimensions, dimensionEntry, seq, flatDimension.get(dimension));
                // This logs the size of the set actually passed to insertIntoDb, after both caps.
                logger.info("更新维度：{}, 更新维度数：{}", dimension, modifyDimensions.size());
                isUpdate = true;
                // Once the total cap has been reached and this dimension is written, the agent's
                // remaining dimensions wait for a later run.
                if(isOverLimit){
                    logger.warn("维度模糊匹配配置总维度最大值：{}，已超过，剩余维度值不再进行继续同步", MAX_TOTAL);
                    break;
                }
            } catch (Exception e) {
                // A privacy-field error is logged first. Every exception, that one included, is
                // rethrown, which ends this agent and every config after it in the run.
                if (e instanceof KDBizException) {
                    if (!CBIErrorEnum.PRIVACY_FIELDS_NOT_SUPPORTED.getErrorCode().equals(((KDBizException) e).getErrorCode().getCode())) {
                        throw e;
                    }
                    logger.error("维度值同步获取失败，不支持隐私字段【%s】", dimension);
                }
                throw e;
            }
        }
        if (isUpdate) {
            // The incremental keyword write gets the previous sync time read before this run, not
            // the new one. It is converted in the server zone, the zone the update times are stored in.
            // The stored time is moved to now only after this call returns, so if the write
            // throws, the next run starts again from the same point.
            // An agent without a previous sync time gets the full keyword write.
            if (modifyDate == null) {
                logger.info("智能体向量化并写入同步时间");
                recallProxyService.writeDataConfigKeyword(agentId);
            } else {
                LocalDateTime localDateTime = LocalDateTime.ofInstant(modifyDate.toInstant(), ZoneId.systemDefault());
                logger.info("智能体向量化并写入同步时间：{}", localDateTime);
                recallProxyService.incrementWriteDataConfigKeyword(agentId, localDateTime);
            }
            updateSynchronizationTime(dataConfigId);
            // The agent counts as updated only once the keyword write and the time update have
            // both returned.
            updateAgent.add(agentId);
        }
    }

    /**
     * 将维度值长度限制在200以内
     * @param dimensionSet 维度
     * @return 结果
     */
    private Set<String> shortenDimension(Set<String> dimensionSet) {
        // Example: a 250-character value and a 200-character value both become their first 199
        // characters, while a 150-character value is kept as is. Values that shorten to the same
        // text merge into one set entry.
        return dimensionSet.stream()
                .map(dimension -> dimension.length() < MAX_DIMENSION_VALUE_LENGTH ? dimension :
                        dimension.substring(0, MAX_DIMENSION_VALUE_LENGTH - 1))
                .collect(Collectors.toSet());
    }

    /**
     * 全量更新全部维度值，并删除已不存在的维度值
     *
     * @param dataModelId        模型ID
     * @param dataConfigId       智能体数据配置单ID
     * @param synDimension       同步维度
     * @param agentId            智能体ID
     * @param updateAgent        已更新的智能体
     */
    private void updateDimensionValueEachDay(Long dataModelId, Long dataConfigId, String synDimension, Long agentId, List<Long> updateAgent) {
        // 维度模糊匹配配置总维度最大值
        int MAX_TOTAL = Integer.parseInt(ChatBiConfig.getConfigValue(MAX_RECALL_TOTAL_DIMENSION_VALUES_COUNT, MAX_RECALL_TOTAL_DIMENSION_VALUES_COUNT_DEF));
        // 维度模糊匹配配置单维度最大值
        int MAX_SINGLE = Integer.parseInt(ChatBiConfig.getConfigValue(MAX_RECALL_SINGLE_DIMENSION_VALUES_COUNT, MAX_RECALL_SINGLE_DIMENSION_VALUES_COUNT_DEF));
        // The flow matches the incremental path, except that all current model values are
        // compared, and stored values no longer in the model are deleted.
        Set<String> dimensions = extractPairs(synDimension);
        // 当前智能体是否更新过维度值，只有更新的值的智能体，才更新时间
        boolean isUpdate = false;
        // 是否已经超过维度相似度配置的最大值
        boolean isOverLimit = false;
        // 查询模型所有维度
        Map<String, Long> flatDimension = agentDataConfigService.queryFlatDimensions(dataModelId);
        logger.info("更新智能体：{}", agentId);
        for (String dimension : dimensions) {
            try {
                // 总量，之前的总数量+1
                int seq = queryDimensionValueCount(dataConfigId) + 1;
                // 查询模型当前的全部维度值
                Set<String> nowSet = agentDataConfigService.queryDimensionValues(dataModelId, dimension, null);
                // Shortening happens before the comparison so that values longer than the limit
                // match their stored, shortened form.
                nowSet = shortenDimension(nowSet);
                // 查询存在于智能体中的维度值
                Set<String> oldSet = agentDataConfigService.queryDimensionValuesFromDataConfig(dataConfigId, dimension);
                // Identical sets mean no insert, no delete and no keyword write for this
                // dimension.
                if(nowSet.equals(oldSet)){
                    continue;
                }
                // Example: current {A,B,C} and stored {B,D} give news {A,C} and deletes {D}.
                Set<String> news = new HashSet<>(nowSet);
                news.removeAll(oldSet);
                Set<String> deletes = new HashSet<>(oldSet);
                deletes.removeAll(nowSet);
                // 删除已不存在的维度值
                if (!deletes.isEmpty()) {
                    // Deletion happens before the cap checks, and seq is lowered by the number
                    // deleted so that the total cap reflects the rows that remain.
                    deleteDimensionValue(dataConfigId, dimension, deletes);
                    // 总量减去删除的数量
                    seq -= deletes.size();
                }
                // With MAX_TOTAL 200000 and seq 199990 after deletions, 20 new values are cut to
                // 10.
                if (seq + news.size() > MAX_TOTAL) {
                    int limit = Math.max(0, MAX_TOTAL - seq);
                    news = news.stream().limit(limit).collect(Collectors.toSet());
                    logger.info("维度模糊匹配配置总维度最大值：{}，已超过，剩余维度值不再进行继续同步，seq：{}， news：{}, "
                            , MAX_TOTAL, seq, news.size());
                    isOverLimit = true;
                }
                // The per-dimension limit uses oldSet's size, which still includes the values
                // deleted above; with 100000 old values and 5 deletions, for example, the limit is
                // 0.
                if (news.size() + oldSet.size() > MAX_SINGLE) {
                    int limit = Math.max(0, MAX_SINGLE - oldSet.size());
                    news = news.stream().limit(limit).collect(Collectors.toSet());
                    logger.info("维度模糊匹配配置单维度最大值：{}，已超过，剩余维度值不再进行继续同步，old：{}， news：{}, "
                            , MAX_SINGLE, oldSet.size(), news.size());
                }
                logger.info("更新维度：{}, 删除维度:{}, 新增维度数：{}", dimension, deletes.size(), news.size());
                // news can be empty here when only deletions occurred; insertIntoDb then writes
                // nothing, but isUpdate is still set so the keywords are rebuilt.
                DynamicObject dataConfig = BusinessDataServiceHelper.newDynamicObject(AGENT_DATA_CONFIG_FORM_ID);
                DynamicObjectCollection dimensionEntry = dataConfig.getDynamicObjectCollection(ENTRY_ENTITY);
                // 插入此次更新的维度值，返回最新的数量
                seq = insertIntoDb(dataConfigId, dimension, news, dimensionEntry, seq, flatDimension.get(dimension));
                isUpdate = true;
                if(isOverLimit){
                    logger.warn("维度模糊匹配配置总维度最大值：{}，已超过，剩余维度值不再进行继续同步", MAX_TOTAL);
                    break;
                }
            } catch (Exception e) {
                if (e instanceof KDBizException) {
                    if (!CBIErrorEnum.PRIVACY_FIELDS_NOT_SUPPORTED.getErrorCode().equals(((KDBizException) e).getErrorCode().getCode())) {
                        throw e;
                    }
                    logger.error("维度值同步获取失败，不支持隐私字段【%s】", dimension);
                }
                throw e;
            }
        }
        // The full path always does the full keyword write, whatever the previous sync time was.
        if (isUpdate) {
            logger.info("智能体向量化并写入同步时间");
            recallProxyService.writeDataConfigKeyword(agentId);
            updateSynchronizationTime(dataConfigId);
            updateAgent.add(agentId);
        }
    }

    /**
     * 删除维度值
     * @param dataConfigId   智能体数据配置单ID
     * @param dimension      维度
     * @param deletes        删除的维度值
     */
    private void deleteDimensionValue(Long dataConfigId, String dimension, Set<String> deletes) {
        // Example: 1200 values give three statements of 500, 500 and 200 placeholders, each with
        // two leading parameters for fid and dimension name.
        List<Set<String>> sets = splitSet(deletes, 500);
        for (Set<String> set : sets) {
            // 每个维度值使用一个参数占位符
            String deleteIn = set.stream()
                    .map(s -> "?")
                    .collect(Collectors.joining(","));
            // Only "?" placeholders are built into the SQL; the config id, the dimension and every
            // value are bound as parameters.
            String deleteSql = "delete from t_cbi_dimension_val_conf where fid = ? and fdimensionname = ? and fdimensionvaluename in (" + deleteIn + ")";
            List<Object> params = new ArrayList<>(set.size() + 2);
            params.add(dataConfigId);
            params.add(dimension);
            params.addAll(set);
            DB.execute(DBRoute.of("aidb"), deleteSql, params.toArray());
        }
    }

    /**
     * 更新同步时间
     * @param dataConfigId 智能体数据配置单ID
     */
    private void updateSynchronizationTime(Long dataConfigId) {
        // The new sync time is the JVM's current time, and the next incremental run uses it as
        // modifyDate.
        String updateSql1 = "update t_cbi_agent_dataconfig set fsynchronizationtime = ? where fid = ?";
        Date currentDate = new Date();
        DB.update(DBRoute.of("aidb"), updateSql1,  new Object[]{currentDate, dataConfigId});
    }

    /**
     * 查询现在存在于智能体中的维度值数量
     * @param dataConfigId 智能体数据配置单ID
     * @return 维度值数量
     */
    private int queryDimensionValueCount(Long dataConfigId) {
        // The count spans every dimension of the config, which is why it serves as the running
        // total for the total cap and as the next fseq base.
        String countSql = "select count(*) as total from t_cbi_dimension_val_conf where fid = ?";
        return DB.query(DBRoute.of("aidb"), countSql, new Object[]{dataConfigId}, rs -> {
            // 检查是否有下一行数据
            if (rs.next()) {
                // 获取“total”列的值并返回
                return rs.getInt("total");
            } else {
                // 如果未找到对应的行，返回0
                return 0;
            }
        });
    }

    /**
     * 将维度更新至数据库
     * @param dataConfigId 智能体数据配置单ID
     * @param dimension 维度名称
     * @param modifyDimensions 此次需要插入的维度值
     * @param dimensionEntry 维度实体
     * @param seq 维度总量
     * @param dimensionId 维度ID
     * @return 最新的总量
     */
    private int insertIntoDb(Long dataConfigId, String dimension, Set<String> modifyDimensions, DynamicObjectCollection dimensionEntry, int seq, Long dimensionId) {
        // Example: seq 121 with 1200 values inserts rows numbered 121–620, 621–1120 and 1121–1320,
        // and returns 1321 for the next dimension.
        String insertSql = "insert into t_cbi_dimension_val_conf (fid,fentryid,fseq,fdimensionname,fdimensionvaluename,fdimensionid,fdimensionvalupdatetime) values (?,?,?,?,?,?,?)";
        List<Set<String>> modifySets = splitSet(modifyDimensions, 500);
        for (Set<String> modifySet : modifySets) {
            // 拼接需要更新的insert语句
            List<Object[]> insertData = generateInsertSql(modifySet, dataConfigId, dimensionEntry.getDynamicObjectType(), dimension, seq, dimensionId);
            seq += insertData.size();
            // 批量写入数据库
            DB.executeBatch(CBIConstant.DB_ROUTE, insertSql, insertData);
        }
        return seq;
    }

    /**
     * 拆分set
     *
     * @param originalSet 原始set
     * @param batchSize   拆分后set最大值
     * @return 拆分结果
     */
    private List<Set<String>> splitSet(Set<String> originalSet, int batchSize) {
        // Null or empty input yields an empty list, so callers run no statement at all.
        if (originalSet == null || originalSet.isEmpty()) {
            return new ArrayList<>();
        }
        // The range end is a ceiling division: 1200 values with a batch size of 500 give
        // (1200+499)/500 = 3 batches. Batch contents follow the source set's iteration order.
        List<String> list = new ArrayList<>(originalSet);
        // 按批量大小拆分，保持顺序（LinkedHashSet）
        return IntStream.range(0, (list.size() + batchSize - 1) / batchSize)
                .mapToObj(i -> list.subList(i * batchSize, Math.min((i + 1) * batchSize, list.size())))
                .map(LinkedHashSet::new) // 保持原始顺序
                .collect(Collectors.toList());
    }

    /**
     * 生成insert语句的参数
     *
     * @param modifyDimensions 待更新的维度值
     * @param fId dataConfigId
     * @param type 维度实体
     * @param dimensionName 维度名称
     * @param seq 维度总量
     * @param dimensionId 维度ID
     * @return 待执行的insert参数集合
     */
    private List<Object[]> generateInsertSql(Set<String> modifyDimensions, Long fId, DynamicObjectType type, String dimensionName, int seq, Long dimensionId) {
        // All rows of one batch share one timestamp, and each row gets its own entry id from ORM
        // for the given entry type.
        List<Object[]> insertSqlList = new ArrayList<>(modifyDimensions.size());
        Date now = new Date();
        // 拼接insert参数
        for (String dimension : modifyDimensions) {
            // The array positions follow the column list of insertSql: fid, fentryid, fseq,
            // dimension name, value, dimension id, update time.
            Object[] insertSql = new Object[7];
            insertSql[0] = fId;
            insertSql[1] = ORM.create().genLongId(type);
            insertSql[2] = seq;
            insertSql[3] = dimensionName;
            insertSql[4] = dimension;
            insertSql[5] = dimensionId;
            insertSql[6] = now;
            insertSqlList.add(insertSql);
            seq++;
        }
        return insertSqlList;
    }

    /**
     * 从小集合中移除大集合中已存在的元素
     * @param smallSet 小集合
     * @param largeSet 大集合
     * @param <T> 集合元素类型
     */
    private <T> void removeAllOptimized(Set<T> smallSet, Set<T> largeSet) {
        // 遍历小集合，逐个检查元素
        Iterator<T> iterator = smallSet.iterator();
        // Only the first set is iterated and changed in place, so the work grows with its size
        // while the second set is used only for lookups.
        while (iterator.hasNext()) {
            T element = iterator.next();
            if (largeSet.contains(element)) {
                iterator.remove(); // 直接删除小集合中的元素
            }
        }
    }

    /**
     * 提取维度name
     * @param input 输入
     * @return 结果
     */
    private Set<String> extractPairs(String input) {
        // Blank input returns an immutable empty set. Segments are not trimmed, so "a, b" yields
        // "a" and " b", while "a,,b" drops the empty middle segment to give {a,b}.
        if (StringUtils.isBlank(input)) {
            return Collections.emptySet();
        }
        // 按逗号分割成单个元素
        return Arrays.stream(input.split(","))
                .filter(s -> !s.isEmpty()) // 过滤空字符串
                .collect(Collectors.toSet());
    }

    /**
     * 是否在凌晨
     * @return 结果
     */
    private boolean isInMidnight(LocalDateTime dateTime) {
        // 提取本地时间（不关心日期和时区）
        LocalTime time = dateTime.toLocalTime();
        // 定义目标时间范围 (00:50:00 - 01:30:00)
        LocalTime start = LocalTime.of(0, 50); // 小时, 分钟
        // Both bounds are excluded, so 00:50:00 and 01:30:00 return false and 00:50:01 returns
        // true. The time checked is the LocalDateTime.now() passed in from updateDimensionValue.
        LocalTime end = LocalTime.of(1, 30);
        // 判断时间是否在范围内（开区间）
        return time.isAfter(start) && time.isBefore(end);
    }

    /**
     * 检查配置项是否为true
     *
     * @param configName 配置key
     * @return 结果
     */
    private boolean chatBiConfigCheck(String configName) {
        // Only the exact lowercase string "true" enables an option; a missing key defaults to
        // "false", and "TRUE" or "yes" also count as false.
        String value = ChatBiConfig.getConfigValue(configName, "false");
        return "true".equals(value);
    }
}
