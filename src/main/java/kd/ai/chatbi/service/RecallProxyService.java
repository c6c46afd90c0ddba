/*
 * Builds keyword write requests from an agent's configuration tables and from master-data forms,
 * and sends them to the remote "RecallService" through DispatchServiceHelper ("write",
 * "deleteAll"). It also runs "search" and post-processes the result into position-ordered tokens
 * and markdown tables. On the write side, each method reads its rows and groups them by a type
 * column into RecallWriteDTO values. A non-empty read is sent as INIT (or UPDATE for the
 * incremental path), and an empty read as DELETE for that index type. On the search side,
 * recallKeyword checks the index name, preloads replace tokens, searches, adds dates, connect
 * words and analysis keywords, enriches the extend maps, then builds tokens and markdown in that
 * order. The only shared state is the logger.
 */
package kd.ai.chatbi.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.ai.chatbi.common.config.ChatBiConfig;
import kd.ai.chatbi.common.constants.ChatBiConstant;
import kd.ai.chatbi.common.enums.RecallIndexTypeEnum;
import kd.ai.chatbi.common.enums.RecallValueTypeEnum;
import kd.ai.chatbi.common.enums.TokenTypeEnum;
import kd.ai.chatbi.common.exception.CBIErrorEnum;
import kd.ai.chatbi.common.exception.CbiExceptionUtil;
import kd.ai.chatbi.common.utils.DatePatternUtils;
import kd.ai.chatbi.common.utils.MapUtils;
import kd.ai.chatbi.common.utils.ORMUtil;
import kd.ai.chatbi.common.utils.SQLUtil;
import kd.ai.chatbi.common.vo.RecallWriteVO;
import kd.ai.chatbi.recallengine.common.entity.MatchResultDTO;
import kd.ai.chatbi.recallengine.common.entity.RecallResultDTO;
import kd.ai.chatbi.recallengine.common.entity.RecallSearchDTO;
import kd.ai.chatbi.recallengine.common.entity.RecallWriteDTO;
import kd.ai.chatbi.recallengine.common.entity.SystemConfig;
import kd.ai.chatbi.recallengine.common.entity.TokenDTO;
import kd.ai.chatbi.recallengine.common.enums.OprationTypeEnum;
import kd.ai.chatbi.recallengine.common.utils.NGram;
import kd.ai.chatbi.recallengine.common.utils.RecallResourceLoader;
import kd.ai.chatbi.utils.NumberUtil;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

/**
 * Stateless apart from the logger, so one instance can serve concurrent callers. Agent indexes are
 * named by the agent id as a decimal string, tool indexes by a "tools_" prefix, and master-data
 * indexes by the form number.
 */
public class RecallProxyService {

    /**
     * Instance logger; it is the only field, so the methods share no mutable data between calls.
     */
    private Log log = LogFactory.getLog(RecallProxyService.class);

    /**
     * 初始化数据配置关键词
     *
     * @param agentId 智能体id
     */
    public void writeDataConfigKeyword(long agentId) {
        // Resolves the agent's data-config id; queryDataOne yields null when the agent has no row,
        // which is treated as an error rather than as an empty configuration.
        Map<String, Object> dataConfig = SQLUtil.queryDataOne("select fid from t_cbi_agent_dataconfig where fagentbaseid = ?", Collections.singletonList("fid"), agentId);
        if (null == dataConfig) {
            log.error("RecallProxyService.writeDataConfigKeyword 查数配置信息不存在");
            throw new KDBizException(CbiExceptionUtil.buildErr(CBIErrorEnum.SERVICE_ERROR, "查数配置信息不存在"));
        }
        // The cast assumes the fid column comes back as a Long; any other numeric type would throw
        // ClassCastException here.
        Long dataConfigId = (Long) dataConfig.get("fid");
        
        List<RecallWriteDTO> recallWrites = new ArrayList<>();
        // 1 维度值配置
        List<Map<String, Object>> dimensionValues = SQLUtil.queryData("select fentryid,fdimensionid,fdimensionvaluename,fdimensionvaluealias from t_cbi_dimension_val_conf where fid = ?", Arrays.asList("fentryid", "fdimensionid", "fdimensionvaluename", "fdimensionvaluealias"), dataConfigId);
        // An empty result still produces a request: a DELETE of the dimensionValue type, so
        // entries left from an earlier full write do not linger. Otherwise the full set is sent as
        // INIT.
        if (CollectionUtils.isNotEmpty(dimensionValues)) {
            RecallWriteDTO recallWriteDTO = new RecallWriteDTO();
            recallWriteDTO.setType(RecallIndexTypeEnum.dimensionValue.name());
            recallWriteDTO.setOperationType(OprationTypeEnum.INIT.name());
            // Rows are grouped by dimension id turned into a string, so each dimension becomes one
            // ValueDTO whose valueType is that id. For example, rows with ids 10, 10 and 20 yield
            // value "10" with two contents and value "20" with one. setMatchResult later parses
            // this valueType back to a long.
            Map<String, List<Map<String, Object>>> fieldCodeDataConfigGroup = dimensionValues.stream().collect(Collectors.groupingBy(item -> String.valueOf(item.get("fdimensionid"))));
            List<RecallWriteDTO.ValueDTO> values = new ArrayList<>(16);
            for (Map.Entry<String, List<Map<String, Object>>> item : fieldCodeDataConfigGroup.entrySet()) {
                RecallWriteDTO.ValueDTO value = new RecallWriteDTO.ValueDTO();
                String itemValueType = item.getKey();
                List<Map<String, Object>> itemNameConfig = item.getValue();
                value.setValueType(itemValueType);
                List<RecallWriteDTO.ContentDTO> contents = itemNameConfig.stream().map(nc -> {
                    RecallWriteDTO.ContentDTO content = new RecallWriteDTO.ContentDTO();
                    // The content id is the row's entry id, while keyword and alias carry the
                    // value name and its alias exactly as read.
                    content.setId(String.valueOf(nc.get("fentryid")));
                    content.setKeyword(nc.get("fdimensionvaluename"));
                    content.setAlias(nc.get("fdimensionvaluealias"));
                    return content;
                }).collect(Collectors.toList());
                value.setContent(contents);
                values.add(value);
            }
            recallWriteDTO.setValue(values);
            recallWrites.add(recallWriteDTO);
            log.info("RecallProxyService.writeDataConfigKeyword 维度值配置初始化");
        } else {
            RecallWriteDTO recallWriteDTO = new RecallWriteDTO();
            recallWriteDTO.setType(RecallIndexTypeEnum.dimensionValue.name());
            recallWriteDTO.setOperationType(OprationTypeEnum.DELETE.name());
            recallWrites.add(recallWriteDTO);
            log.info("RecallProxyService.writeDataConfigKeyword 维度值配置清理");
        }
        // Both branches above add exactly one request, so this check always passes in this method.
        if (CollectionUtils.isNotEmpty(recallWrites)) {
            log.info("RecallProxyService.writeDataConfigKeyword 调用召回引擎写入数据配置");
            // The index name sent is the agent id as a string; this is the same name recallKeyword
            // later searches and that checkPremission accepts.
            DispatchServiceHelper.invokeBizService("ai", "chatbi", "RecallService", "write", new Object[]{String.valueOf(agentId), recallWrites});
        }
    }


    /**
     * 增量初始化数据配置关键词
     *
     * @param agentId      智能体id
     * @param lastSyncTime 上次同步时间
     */
    public void incrementWriteDataConfigKeyword(long agentId, LocalDateTime lastSyncTime) {
        // Same data-config lookup as the full write; a missing row aborts the incremental sync
        // with the same error.
        Map<String, Object> dataConfig = SQLUtil.queryDataOne("select fid from t_cbi_agent_dataconfig where fagentbaseid = ?", Collections.singletonList("fid"), agentId);
        if (null == dataConfig) {
            log.error("RecallProxyService.incrementWriteDataConfigKeyword 查数配置信息不存在");
            throw new KDBizException(CbiExceptionUtil.buildErr(CBIErrorEnum.SERVICE_ERROR, "查数配置信息不存在"));
        }
        Long dataConfigId = (Long) dataConfig.get("fid");

        List<RecallWriteDTO> recallWrites = new ArrayList<>();
        // 1 维度值配置
        List<Map<String, Object>> nameConfigs = SQLUtil.queryData("select fentryid,fdimensionid,fdimensionvaluename,fdimensionvaluealias from t_cbi_dimension_val_conf where fid = ? and fdimensionvalupdatetime > ?", Arrays.asList("fentryid", "fdimensionid", "fdimensionvaluename", "fdimensionvaluealias"), dataConfigId, lastSyncTime);
        // Only rows whose update time is strictly after lastSyncTime are read, and they are sent
        // as UPDATE. When nothing changed, no request is built at all, and unlike the full write
        // no DELETE is produced on this path.
        if (CollectionUtils.isNotEmpty(nameConfigs)) {
            RecallWriteDTO recallWriteDTO = new RecallWriteDTO();
            recallWriteDTO.setType(RecallIndexTypeEnum.dimensionValue.name());
            recallWriteDTO.setOperationType(OprationTypeEnum.UPDATE.name());
            // Grouping mirrors the full write: one ValueDTO per dimension id string, with the
            // changed entries of that dimension as its contents.
            Map<String, List<Map<String, Object>>> fieldDataConfigGroup = nameConfigs.stream().collect(Collectors.groupingBy(item -> String.valueOf(item.get("fdimensionid"))));
            List<RecallWriteDTO.ValueDTO> values = new ArrayList<>(16);
            for (Map.Entry<String, List<Map<String, Object>>> item : fieldDataConfigGroup.entrySet()) {
                RecallWriteDTO.ValueDTO value = new RecallWriteDTO.ValueDTO();
                String itemValueType = item.getKey();
                List<Map<String, Object>> itemNameConfig = item.getValue();
                value.setValueType(itemValueType);
                List<RecallWriteDTO.ContentDTO> contents = itemNameConfig.stream().map(nc -> {
                    RecallWriteDTO.ContentDTO content = new RecallWriteDTO.ContentDTO();
                    content.setId(String.valueOf(nc.get("fentryid")));
                    content.setKeyword(nc.get("fdimensionvaluename"));
                    content.setAlias(nc.get("fdimensionvaluealias"));
                    return content;
                }).collect(Collectors.toList());
                value.setContent(contents);
                values.add(value);
            }
            recallWriteDTO.setValue(values);
            recallWrites.add(recallWriteDTO);
            log.info("RecallProxyService.incrementWriteDataConfigKeyword 维度值配置增量初始化");
        }
        // The list stays empty when no row changed, and then the remote call is skipped.
        if (CollectionUtils.isNotEmpty(recallWrites)) {
            log.info("RecallProxyService.incrementWriteDataConfigKeyword 调用召回引擎增量写入数据配置");
            DispatchServiceHelper.invokeBizService("ai", "chatbi", "RecallService", "write", new Object[]{String.valueOf(agentId), recallWrites});
        }
    }

    /**
     * 初始化推荐问题配置关键词
     *
     * @param agentId 智能体id
     */
    public void writeRcommQuestionConfigKeyword(long agentId) {
        // 推荐问题
        List<RecallWriteDTO> recallWrites = new ArrayList<>();
        // 基本信息 fid
        List<Map<String, Object>> recommQuestions = SQLUtil.queryData("select fid from t_cbi_agent_baseinfo where fagentbaseid = ?", Collections.singletonList("fid"), agentId);
        // The first query only resolves the base-info id; if the agent has no base-info row
        // nothing is sent, not even a DELETE. The variable is then reused for the question rows.
        if (CollectionUtils.isNotEmpty(recommQuestions)) {
            // Only the first base-info row is used; any further rows for the same agent are
            // ignored.
            Long businessConfigId = (Long) recommQuestions.get(0).get("fid");
            // 推荐问题配置
            recommQuestions = SQLUtil.queryData("select fid,fseq,frecommendedqueries from t_cbi_recommend_queries where fid = ?", Arrays.asList("fid", "fseq", "frecommendedqueries"), businessConfigId);
            // Questions present are sent as INIT, and an empty question table becomes a DELETE of
            // the recommQuestion type.
            if (CollectionUtils.isNotEmpty(recommQuestions)) {
                RecallWriteDTO recallWriteDTO = new RecallWriteDTO();
                recallWriteDTO.setType(RecallIndexTypeEnum.recommQuestion.name());
                recallWriteDTO.setOperationType(OprationTypeEnum.INIT.name());
                // Each question becomes its own ValueDTO with one content whose valueType, keyword
                // and alias are all the question text. The content id is the queried fid, which
                // the query filters to the base-info id, so all contents share that id.
                List<RecallWriteDTO.ValueDTO> values = recommQuestions.stream().map(item -> {
                    RecallWriteDTO.ValueDTO value = new RecallWriteDTO.ValueDTO();
                    // toString on a null question column would throw NullPointerException and
                    // abort the whole write.
                    value.setValueType(item.get("frecommendedqueries").toString());
                    RecallWriteDTO.ContentDTO content = new RecallWriteDTO.ContentDTO();
                    content.setId(item.get("fid").toString());
                    content.setKeyword(item.get("frecommendedqueries").toString());
                    content.setAlias(item.get("frecommendedqueries").toString());
                    value.setContent(Collections.singletonList(content));
                    return value;
                }).collect(Collectors.toList());
                recallWriteDTO.setValue(values);
                recallWrites.add(recallWriteDTO);
                log.info("RecallProxyService.writeSearchConfigKeyword 推荐问题初始化");
            } else {
                RecallWriteDTO recallWriteDTO = new RecallWriteDTO();
                recallWriteDTO.setType(RecallIndexTypeEnum.recommQuestion.name());
                recallWriteDTO.setOperationType(OprationTypeEnum.DELETE.name());
                recallWrites.add(recallWriteDTO);
                log.info("RecallProxyService.writeSearchConfigKeyword 推荐问题清理");
            }
        }

        // The list is empty only when the base-info row was missing.
        if (CollectionUtils.isNotEmpty(recallWrites)) {
            log.info("RecallProxyService.writeSearchConfigKeyword 调用召回引擎写入查数配置");
            DispatchServiceHelper.invokeBizService("ai", "chatbi", "RecallService", "write", new Object[]{String.valueOf(agentId), recallWrites});
        }
    }

    /**
     * 初始化查询策略配置关键词
     *
     * @param agentId 智能id
     */
    public void writeSearchConfigKeyword(long agentId, boolean nameConfig, boolean packageConfig, boolean filterConfig, boolean fallbackConfig) {
        // 获取业务查数配置信息
        Map<String, Object> bizData = SQLUtil.queryDataOne("select fid from t_cbi_agent_bizdata where fagentbaseid = ?", Collections.singletonList("fid"), agentId);
        // Unlike the recommended-question write, a missing business config aborts with an
        // exception instead of silently sending nothing.
        if (null == bizData) {
            log.info("RecallProxyService.writeSearchConfigKeyword 业务查数配置信息不存在");
            throw new KDBizException(CbiExceptionUtil.buildErr(CBIErrorEnum.SERVICE_ERROR, "业务查数配置信息不存在"));
        }
        List<RecallWriteDTO> recallWrites = new ArrayList<>();
        // Casting the Object to primitive long unboxes through Long; a null fid throws
        // NullPointerException and a non-Long value throws ClassCastException.
        long businessConfigId = (long) bizData.get("fid");
        // 1.1 指标/维度查数配置
        if(nameConfig) {
            // Rows are read in descending fseq; groupingBy keeps encounter order inside each
            // group, so contents stay in that order per index type.
            List<Map<String, Object>> nameConfigs = SQLUtil.queryData("select fentryid,findextype,findexfield,findexalias from t_cbi_agent_biz_namecf where fid = ? order by fseq desc", Arrays.asList("fentryid", "findextype", "findexfield", "findexalias"), businessConfigId);
            if (CollectionUtils.isNotEmpty(nameConfigs)) {
                RecallWriteDTO recallWriteDTO = new RecallWriteDTO();
                recallWriteDTO.setType(RecallIndexTypeEnum.nameConfig.name());
                recallWriteDTO.setOperationType(OprationTypeEnum.INIT.name());
                // The grouping key is cast to String; a row with a null type makes groupingBy
                // throw NullPointerException, because that collector rejects null keys.
                Map<String, List<Map<String, Object>>> nameConfigTypeGroup = nameConfigs.stream().collect(Collectors.groupingBy(item -> (String) item.get("findextype")));
                List<RecallWriteDTO.ValueDTO> values = new ArrayList<>(16);
                for (Map.Entry<String, List<Map<String, Object>>> item : nameConfigTypeGroup.entrySet()) {
                    RecallWriteDTO.ValueDTO value = new RecallWriteDTO.ValueDTO();
                    String itemValueType = item.getKey();
                    List<Map<String, Object>> itemNameConfig = item.getValue();
                    value.setValueType(itemValueType);
                    List<RecallWriteDTO.ContentDTO> contents = itemNameConfig.stream().map(nc -> {
                        RecallWriteDTO.ContentDTO content = new RecallWriteDTO.ContentDTO();
                        content.setId(String.valueOf(nc.get("fentryid")));
                        content.setKeyword(nc.get("findexfield"));
                        content.setAlias(nc.get("findexalias"));
                        return content;
                    }).collect(Collectors.toList());
                    value.setContent(contents);
                    values.add(value);
                }
                recallWriteDTO.setValue(values);
                recallWrites.add(recallWriteDTO);
                log.info("RecallProxyService.writeSearchConfigKeyword 指标/维度查数配置初始化");
            } else {
                RecallWriteDTO recallWriteDTO = new RecallWriteDTO();
                recallWriteDTO.setType(RecallIndexTypeEnum.nameConfig.name());
                recallWriteDTO.setOperationType(OprationTypeEnum.DELETE.name());
                recallWrites.add(recallWriteDTO);
                log.info("RecallProxyService.writeSearchConfigKeyword 指标/维度查数配置清理");
            }
        }
        // 1.2 业务查询配置
        if (packageConfig) {
            // Only packages with status '1' are read, ordered by ascending fseq; disabled packages
            // therefore fall into the DELETE branch when none are enabled.
            List<Map<String, Object>> packageConfigs = SQLUtil.queryData("select fentryid,fpackagetype,fpackagename,fpackagealias from t_cbi_agent_biz_packagecf where fid = ? and fpackagestatus = '1' order by fseq asc", Arrays.asList("fentryid", "fpackagetype", "fpackagename", "fpackagealias"), businessConfigId);
            if (CollectionUtils.isNotEmpty(packageConfigs)) {
                RecallWriteDTO recallWriteDTO = new RecallWriteDTO();
                recallWriteDTO.setType(RecallIndexTypeEnum.packageConfig.name());
                recallWriteDTO.setOperationType(OprationTypeEnum.INIT.name());
                Map<String, List<Map<String, Object>>> packageConfigTypeGroup = packageConfigs.stream().collect(Collectors.groupingBy(item -> (String) item.get("fpackagetype")));
                List<RecallWriteDTO.ValueDTO> values = new ArrayList<>(16);
                for (Map.Entry<String, List<Map<String, Object>>> item : packageConfigTypeGroup.entrySet()) {
                    RecallWriteDTO.ValueDTO value = new RecallWriteDTO.ValueDTO();
                    String itemValueType = item.getKey();
                    List<Map<String, Object>> itemPackageConfig = item.getValue();
                    value.setValueType(itemValueType);
                    List<RecallWriteDTO.ContentDTO> contents = itemPackageConfig.stream().map(nc -> {
                        RecallWriteDTO.ContentDTO content = new RecallWriteDTO.ContentDTO();
                        content.setId(String.valueOf(nc.get("fentryid")));
                        content.setKeyword(nc.get("fpackagename"));
                        content.setAlias(nc.get("fpackagealias"));
                        return content;
                    }).collect(Collectors.toList());
                    value.setContent(contents);
                    values.add(value);
                }
                recallWriteDTO.setValue(values);
                recallWrites.add(recallWriteDTO);
                log.info("RecallProxyService.writeSearchConfigKeyword 业务查询配置初始化");
            } else {
                RecallWriteDTO recallWriteDTO = new RecallWriteDTO();
                recallWriteDTO.setType(RecallIndexTypeEnum.packageConfig.name());
                recallWriteDTO.setOperationType(OprationTypeEnum.DELETE.name());
                recallWrites.add(recallWriteDTO);
                log.info("RecallProxyService.writeSearchConfigKeyword 业务查询配置清理");
            }
        }
        // 1.3 过滤条件配置
        if (filterConfig) {
            // Only enabled filter rows are read; the alias condition column is carried along for
            // the extend payload.
            List<Map<String, Object>> filterConfigs = SQLUtil.queryData("select fentryid,ffiltertype,ffiltername,ffilteralias,faliascondition from t_cbi_agent_biz_filtercf where fid = ? and ffilterstatus = '1'", Arrays.asList("fentryid", "ffiltertype", "ffiltername", "ffilteralias", "faliascondition"), businessConfigId);
            if (CollectionUtils.isNotEmpty(filterConfigs)) {
                RecallWriteDTO recallWriteDTO = new RecallWriteDTO();
                recallWriteDTO.setType(RecallIndexTypeEnum.filterConfig.name());
                recallWriteDTO.setOperationType(OprationTypeEnum.INIT.name());
                Map<String, List<Map<String, Object>>> filterConfigTypeGroup = filterConfigs.stream().collect(Collectors.groupingBy(item -> (String) item.get("ffiltertype")));
                List<RecallWriteDTO.ValueDTO> values = new ArrayList<>(16);
                for (Map.Entry<String, List<Map<String, Object>>> item : filterConfigTypeGroup.entrySet()) {
                    RecallWriteDTO.ValueDTO value = new RecallWriteDTO.ValueDTO();
                    String itemValueType = item.getKey();
                    List<Map<String, Object>> itemFilterConfig = item.getValue();
                    value.setValueType(itemValueType);
                    List<RecallWriteDTO.ContentDTO> contents = itemFilterConfig.stream().map(nc -> {
                        RecallWriteDTO.ContentDTO content = new RecallWriteDTO.ContentDTO();
                        content.setId(String.valueOf(nc.get("fentryid")));
                        content.setKeyword(nc.get("ffiltername"));
                        content.setAlias(nc.get("ffilteralias"));
                        // The alias condition is stored under "info" in the extend JSON; on the
                        // search side setMarkdown turns this "info" into the definition line of a
                        // filter term.
                        JSONObject extend = new JSONObject();
                        extend.put("info", nc.get("faliascondition"));
                        // The write DTO takes extend as a JSON string, whereas search results
                        // expose extend as a map.
                        content.setExtend(extend.toJSONString());
                        return content;
                    }).collect(Collectors.toList());
                    value.setContent(contents);
                    values.add(value);
                }
                recallWriteDTO.setValue(values);
                recallWrites.add(recallWriteDTO);
                log.info("RecallProxyService.writeSearchConfigKeyword 口语化过滤条件配置初始化");
            } else {
                RecallWriteDTO recallWriteDTO = new RecallWriteDTO();
                recallWriteDTO.setType(RecallIndexTypeEnum.filterConfig.name());
                recallWriteDTO.setOperationType(OprationTypeEnum.DELETE.name());
                recallWrites.add(recallWriteDTO);
                log.info("RecallProxyService.writeSearchConfigKeyword 口语化过滤条件配置清理");
            }
        }
        // 1.4 兜底配置
        if (fallbackConfig) {
            // Only the 'notExistMeasure' question type is read, so the grouping below produces at
            // most one ValueDTO.
            List<Map<String, Object>> fallbackConfigs = SQLUtil.queryData("select fentryid,fquestiontype,fqueryfield,ffallbackalias from t_cbi_agent_biz_fallback where fid = ? and ffallbackstatus = '1' and fquestiontype = 'notExistMeasure'", Arrays.asList("fentryid", "fquestiontype", "fqueryfield", "ffallbackalias"), businessConfigId);
            if (CollectionUtils.isNotEmpty(fallbackConfigs)) {
                RecallWriteDTO recallWriteDTO = new RecallWriteDTO();
                recallWriteDTO.setType(RecallIndexTypeEnum.fallbackConfig.name());
                recallWriteDTO.setOperationType(OprationTypeEnum.INIT.name());
                Map<String, List<Map<String, Object>>> fallbackConfigTypeGroup = fallbackConfigs.stream().collect(Collectors.groupingBy(item -> (String) item.get("fquestiontype")));
                List<RecallWriteDTO.ValueDTO> values = new ArrayList<>(16);
                for (Map.Entry<String, List<Map<String, Object>>> item : fallbackConfigTypeGroup.entrySet()) {
                    RecallWriteDTO.ValueDTO value = new RecallWriteDTO.ValueDTO();
                    String itemValueType = item.getKey();
                    List<Map<String, Object>> itemFallbackConfig = item.getValue();
                    value.setValueType(itemValueType);
                    List<RecallWriteDTO.ContentDTO> contents = itemFallbackConfig.stream().map(nc -> {
                        RecallWriteDTO.ContentDTO content = new RecallWriteDTO.ContentDTO();
                        content.setId(String.valueOf(nc.get("fentryid")));
                        content.setKeyword(nc.get("fqueryfield"));
                        content.setAlias(nc.get("ffallbackalias"));
                        return content;
                    }).collect(Collectors.toList());
                    value.setContent(contents);
                    values.add(value);
                }
                recallWriteDTO.setValue(values);
                recallWrites.add(recallWriteDTO);
                log.info("RecallProxyService.writeSearchConfigKeyword 兜底配置初始化");
            } else {
                RecallWriteDTO recallWriteDTO = new RecallWriteDTO();
                recallWriteDTO.setType(RecallIndexTypeEnum.fallbackConfig.name());
                recallWriteDTO.setOperationType(OprationTypeEnum.DELETE.name());
                recallWrites.add(recallWriteDTO);
                log.info("RecallProxyService.writeSearchConfigKeyword 兜底配置清理");
            }
        }
        // With all four flags false the list is empty and no remote call is made.
        if (CollectionUtils.isNotEmpty(recallWrites)) {
            log.info("RecallProxyService.writeSearchConfigKeyword 调用召回引擎写入查数配置");
            DispatchServiceHelper.invokeBizService("ai", "chatbi", "RecallService", "write", new Object[]{String.valueOf(agentId), recallWrites});
        }
    }

    /**
     * 初始化查询策略配置兜底应答关键词
     *
     * @param agentId 智能id
     */
    public void writeSearchConfigFallbackResponseKeyword(long agentId, boolean fallbackConfig) {
        // 获取基本信息配置
        Map<String, Object> bizData = SQLUtil.queryDataOne("select fid from t_cbi_agent_baseinfo where fagentbaseid = ?", Collections.singletonList("fid"), agentId);
        // This variant reads the base-info record rather than the business-data record, and fails
        // the same way when it is missing.
        if (null == bizData) {
            log.info("RecallProxyService.writeSearchConfigKeyword 基本信息配置信息不存在");
            throw new KDBizException(CbiExceptionUtil.buildErr(CBIErrorEnum.SERVICE_ERROR, "基本信息配置信息不存在"));
        }
        List<RecallWriteDTO> recallWrites = new ArrayList<>();
        // Same unboxing cast as in writeSearchConfigKeyword: a null or non-Long fid throws.
        long businessConfigId = (long) bizData.get("fid");
        // 1 兜底配置
        if(fallbackConfig) {
            List<Map<String, Object>> fallbackConfigs = SQLUtil.queryData("select fentryid,fquestiontype,fqueryfield,ffallbackalias from t_cbi_fallback_response where fid = ? and ffallbackstatus = '1' and fquestiontype = 'notExistMeasure'", Arrays.asList("fentryid", "fquestiontype", "fqueryfield", "ffallbackalias"), businessConfigId);
            // As elsewhere, an empty read sends a DELETE of fallbackConfig and a non-empty one an
            // INIT with a single 'notExistMeasure' group.
            if (CollectionUtils.isNotEmpty(fallbackConfigs)) {
                RecallWriteDTO recallWriteDTO = new RecallWriteDTO();
                recallWriteDTO.setType(RecallIndexTypeEnum.fallbackConfig.name());
                recallWriteDTO.setOperationType(OprationTypeEnum.INIT.name());
                Map<String, List<Map<String, Object>>> fallbackConfigTypeGroup = fallbackConfigs.stream().collect(Collectors.groupingBy(item -> (String) item.get("fquestiontype")));
                List<RecallWriteDTO.ValueDTO> values = new ArrayList<>(16);
                for (Map.Entry<String, List<Map<String, Object>>> item : fallbackConfigTypeGroup.entrySet()) {
                    RecallWriteDTO.ValueDTO value = new RecallWriteDTO.ValueDTO();
                    String itemValueType = item.getKey();
                    List<Map<String, Object>> itemFallbackConfig = item.getValue();
                    value.setValueType(itemValueType);
                    List<RecallWriteDTO.ContentDTO> contents = itemFallbackConfig.stream().map(nc -> {
                        RecallWriteDTO.ContentDTO content = new RecallWriteDTO.ContentDTO();
                        content.setId(String.valueOf(nc.get("fentryid")));
                        content.setKeyword(nc.get("fqueryfield"));
                        content.setAlias(nc.get("ffallbackalias"));
                        return content;
                    }).collect(Collectors.toList());
                    value.setContent(contents);
                    values.add(value);
                }
                recallWriteDTO.setValue(values);
                recallWrites.add(recallWriteDTO);
                log.info("RecallProxyService.writeSearchConfigKeyword 兜底配置初始化");
            } else {
                RecallWriteDTO recallWriteDTO = new RecallWriteDTO();
                recallWriteDTO.setType(RecallIndexTypeEnum.fallbackConfig.name());
                recallWriteDTO.setOperationType(OprationTypeEnum.DELETE.name());
                recallWrites.add(recallWriteDTO);
                log.info("RecallProxyService.writeSearchConfigKeyword 兜底配置清理");
            }
        }

        // The list is empty only when the flag is false.
        if (CollectionUtils.isNotEmpty(recallWrites)) {
            log.info("RecallProxyService.writeSearchConfigKeyword 调用召回引擎写入查数配置");
            DispatchServiceHelper.invokeBizService("ai", "chatbi", "RecallService", "write", new Object[]{String.valueOf(agentId), recallWrites});
        }
    }

    /**
     * 查询索引向量化状态
     *
     * @param agentId 智能id
     * @return
     */
    public String queryVectorStatus(long agentId, String type) {
        // Passes the agent id as the index name together with the caller's type string and casts
        // the remote result to String; a non-String result would throw ClassCastException.
        log.info("RecallProxyService.queryVectorStatus 查询索引状态，agentId:{}", agentId);
        return (String) DispatchServiceHelper.invokeBizService("ai", "chatbi", "RecallService", "queryVectorStatus", new Object[]{String.valueOf(agentId), type});
    }

    /**
     * 删除索引
     *
     * @param agentId 智能id
     */
    public void deleteAll(long agentId) {
        // Removes every index type for the agent in one remote call; compare deleteByType, which
        // removes one type.
        log.info("RecallProxyService.deleteAll 删除索引，agentId:{}", agentId);
        DispatchServiceHelper.invokeBizService("ai", "chatbi", "RecallService", "deleteAll", new Object[]{String.valueOf(agentId)});
    }

    /**
     * 根据索引类型删除索引
     *
     * @param agentId 智能id
     * @param type    索引类型
     */
    public void deleteByType(long agentId, RecallIndexTypeEnum type) {
        // Builds the same payload as the empty-config branches: a single DELETE request with no
        // values for the given type.
        List<RecallWriteDTO> recallWrites = new ArrayList<>();
        RecallWriteDTO recallWriteDTO = new RecallWriteDTO();
        recallWriteDTO.setType(type.name());
        recallWriteDTO.setOperationType(OprationTypeEnum.DELETE.name());
        recallWrites.add(recallWriteDTO);
        DispatchServiceHelper.invokeBizService("ai", "chatbi", "RecallService", "write", new Object[]{String.valueOf(agentId), recallWrites});
    }

    /**
     * 查询关键字
     *
     * @param indexName      索引名
     * @param content        查询内容
     * @param types          查询索引类型 当types为空时，查询关键词类型
     * @param similarity     是否相似度
     * @param topK           返回召回数量
     * @param searchType     搜索类型
     * @param dataFormat     输出格式 json/markdown
     * @param analysisKeyword 是否分析关键词
     * @param selectTokens 已选分词信息
     * @param token 是否构建token
     * @return
     */
    public RecallResultDTO recallKeyword(String indexName, String content, List<String> types, boolean similarity, Integer topK, Integer searchType, String dataFormat, boolean analysisKeyword, List<TokenDTO> selectTokens, boolean token) {
        // A non-numeric index name without the "tools_" prefix, or an agent id with no base row,
        // yields null instead of an exception, so callers must handle a null result.
        if(!checkPremission(indexName)){
            return null;
        }
        long start = System.currentTimeMillis();
        // TreeMap keyed by start index keeps tokens in text order for later passes; a later token
        // with the same start replaces the earlier one.
        Map<Integer, TokenDTO> tokenMap = new TreeMap<>();
        if(CollectionUtils.isNotEmpty(selectTokens)){
            for (TokenDTO selectToken : selectTokens) {
                // Caller-chosen tokens are locked against editing and preloaded, so they both go
                // to the search engine and occupy their start positions.
                selectToken.setEditable(false);
                tokenMap.put(selectToken.getStartIndex(),selectToken);
            }
        }
        List<MatchResultDTO.ContentDTO> replaceMatchResults = null;
        // Question rewriting applies only when the index name is a numeric agent id; "tools_"
        // indexes skip it.
        if(NumberUtil.isLong(indexName)) {
            // 匹配问题替换内容
            replaceMatchResults = matchReplaceKeyword(Long.parseLong(indexName), content);
            if(CollectionUtils.isNotEmpty(replaceMatchResults)){
                for (MatchResultDTO.ContentDTO contentDTO : replaceMatchResults) {
                    TokenDTO tokenDTO = new TokenDTO();
                    tokenDTO.setType(TokenTypeEnum.REPLACE.name());
                    tokenDTO.setText(contentDTO.getText());
                    tokenDTO.setStartIndex(contentDTO.getStartIndex());
                    tokenDTO.setEndIndex(contentDTO.getEndIndex());
                    tokenDTO.setFuzzMatchText(contentDTO.getKeyword());
                    tokenDTO.setExactMatch(new ArrayList<>());
                    // A replace token overwrites any selected token that starts at the same index.
                    tokenMap.put(contentDTO.getStartIndex(),tokenDTO);
                }
            }
        }
        RecallSearchDTO recallSearch = new RecallSearchDTO();
        recallSearch.setIndexName(indexName);
        recallSearch.setContent(content);
        // A null or empty types list falls back to the keyword types; the reassigned local is also
        // what the systemConfig check further down tests.
        types = Optional.ofNullable(types).filter(CollectionUtils::isNotEmpty).orElseGet(RecallIndexTypeEnum::getKeywordTypes);
        // Limits nameConfig hits to the dimension and measure value types; other types carry no
        // value-type restriction here.
        recallSearch.setValueType(MapUtils.of(RecallIndexTypeEnum.nameConfig.name(), Arrays.asList(RecallValueTypeEnum.dimension.name(), RecallValueTypeEnum.measure.name())));
        recallSearch.setTypes(types);
        recallSearch.setSimilarityMatch(similarity);
        recallSearch.setTopK(topK);
        recallSearch.setSearchType(searchType);
        // Only selected and replace tokens exist at this point; dates and connect words are added
        // after the search and are never sent to the engine.
        recallSearch.setTokens(new ArrayList<>(tokenMap.values()));
        RecallResultDTO recallResult = (RecallResultDTO) DispatchServiceHelper.invokeBizService("ai", "chatbi", "RecallService", "search", new Object[]{recallSearch});
        // A null search result is returned as is, skipping all enrichment below.
        if (null == recallResult) {
            return recallResult;
        }
        // Adds date-range and connect-word tokens to the same map, so setToken later treats them
        // as already occupied positions.
        matchDateAndConnectWord(content,tokenMap);
        if (analysisKeyword) {
            // Requires a numeric index name, since Long.parseLong throws NumberFormatException for
            // a "tools_" name; the result's exact list must be non-null and mutable because hits
            // are appended to it.
            recallResult.getExactMatch().addAll(matchAnalysisKeyword(Long.parseLong(indexName), content));
        }
        // 处理系统配置模糊匹配，如当前、本年
        if(types.contains(RecallIndexTypeEnum.systemConfig.name())) {
            // Runs only when system config was among the searched types; it appends unmatched
            // fuzzy system configs to the similarity list.
            setFuzzySystemConfigMatch(recallResult);
        }
        // 查询维度信息，用于补充维度枚举值的附属信息
        List<Map<String, Object>> dimensions = queryDimensions(indexName);
        // 处理完全匹配的func_config
        if (CollectionUtils.isNotEmpty(recallResult.getExactMatch())) {
            for (MatchResultDTO exactMatch : recallResult.getExactMatch()) {
                // Each call also fetches the system config remotely, so this costs one remote call
                // per match result.
                setMatchResult(dimensions, exactMatch);
            }
        }
        // 处理模糊匹配的func_config
        if (CollectionUtils.isNotEmpty(recallResult.getSimilarityMatch())) {
            for (MatchResultDTO similarityMatch : recallResult.getSimilarityMatch()) {
                setMatchResult(dimensions, similarityMatch);
            }
        }

        if(token){
            // Tokens are built after enrichment, because setToken reads the "info" that
            // setMatchResult placed in each dimension value's extend.
            setToken(content, recallResult, tokenMap);
        }
        // Any format other than "json", including null, builds markdown. Only "markdown" then
        // drops the structured lists; for example, null keeps both the lists and the markdown.
        if(!"json".equals(dataFormat)) {
            // 输出markdown格式
            setMarkdown(recallResult);
            if ("markdown".equals(dataFormat)) {
                recallResult.setExactMatch(null);
                recallResult.setSimilarityMatch(null);
            }
        }
        long end = System.currentTimeMillis();
        // Serializes the whole result for the log, so large recalls produce large log lines.
        log.info("RecallProxyService.recallKeyword 召回关键字完成，耗时:{}ms，recallResult:{}", (end - start), JSONObject.toJSONString(recallResult));
        return recallResult;
    }

    /**
     * Returns distinct (dimension id, name) pairs for the agent's data config. A non-numeric index
     * name is absorbed by catching NumberFormatException and yields null, as does a missing data
     * config.
     */
    private List<Map<String, Object>> queryDimensions(String indexName) {
        List<Map<String, Object>> dimensions = null;
        try {
            Long dataConfigId = getDataConfigId(Long.parseLong(indexName));
            if (null != dataConfigId) {
                dimensions = SQLUtil.queryData("select distinct fdimensionid,fdimensionname from t_cbi_dimension_val_conf where fid = ?", Arrays.asList("fdimensionid", "fdimensionname"), dataConfigId);
            }
        } catch (NumberFormatException ignored) {
        }
        return dimensions;
    }

    /**
     * 形成token
     * @param content
     * @param recallResult
     * @param tokenMap
     */
    private void setToken(String content, RecallResultDTO recallResult,Map<Integer, TokenDTO> tokenMap) {
        // 处理召回匹配结果token
        List<MatchResultDTO.ContentDTO> allMatchs = getAllMatchContents(recallResult);
        // Turns every recall hit into a token at its start index. The token type depends on the
        // index type: nameConfig upper-cases the value type (e.g. "measure" becomes "MEASURE"),
        // systemConfig gives "FUNC_" plus the value type, dimensionValue gives DIMENSION_VAL and
        // replaceKeyword gives REPLACE. Any other type, such as packageConfig, filterConfig or
        // analysisKeyword, is skipped.
        for (MatchResultDTO.ContentDTO contentDTO : allMatchs) {
            Integer startIndex = contentDTO.getStartIndex();
            if(null == startIndex){
                continue;
            }
            Integer endIndex = contentDTO.getEndIndex();
            TokenDTO tokenDTO = tokenMap.get(startIndex);
            String type = null;
            String fieldName = null;
            // valueOf throws IllegalArgumentException if a hit carries a type name the enum does
            // not define.
            RecallIndexTypeEnum recallIndexType = RecallIndexTypeEnum.valueOf(contentDTO.getType());
            switch (recallIndexType){
                case nameConfig:
                    type = contentDTO.getValueType().toUpperCase();
                    fieldName = contentDTO.getKeyword();
                    break;
                case systemConfig:
                    // 单字的系统配置不生成token
                    if(contentDTO.getText().length() == 1){
                        continue;
                    }
                    type = "FUNC_"+contentDTO.getValueType();
                    break;
                case dimensionValue:
                    type = TokenTypeEnum.DIMENSION_VAL.name();
                    // The field name is the dimension name that setMatchResult stored under
                    // "info"; it is null when that enrichment did not happen.
                    fieldName = (String) Optional.ofNullable(contentDTO.getExtend()).map(e -> e.get("info")).orElse(null);
                    break;
                case replaceKeyword:
                    type = TokenTypeEnum.REPLACE.name();
                    break;
                default:
                    continue;
            }
            // A new token gets only text and match lists here; its own type is assigned later, in
            // the gap-filling loop, from its first exact or similarity match.
            if(null == tokenDTO){
                tokenDTO = new TokenDTO();
                tokenDTO.setText(contentDTO.getText());
                List<TokenDTO.MatchDTO> exactMatchs = new ArrayList<>();
                List<TokenDTO.MatchDTO> similarityMatchs = new ArrayList<>();
                TokenDTO.MatchDTO matchDTO = new TokenDTO.MatchDTO();
                matchDTO.setType(type);
                matchDTO.setFieldName(fieldName);
                matchDTO.setMatchType(contentDTO.getMatchType());
                matchDTO.setFuzzMatchText(contentDTO.getKeyword());
                // getExactMatch returns a Boolean that is unboxed, so a hit with a null flag would
                // throw NullPointerException.
                if(contentDTO.getExactMatch()){
                    exactMatchs.add(matchDTO);
                }else{
                    similarityMatchs.add(matchDTO);
                }
                tokenDTO.setExactMatch(exactMatchs);
                tokenDTO.setSimilarityMatch(similarityMatchs);
            }else{
                // 如果是时间范围内的词汇，且未超出时间内容结束位置，则不处理
                if(TokenTypeEnum.DATE_RANGE.name().equals(tokenDTO.getType()) && tokenDTO.getEndIndex() >= endIndex){
                    continue;
                }
                // 如果是相同词汇，则合并匹配结果，如 全省
                TokenDTO.MatchDTO matchDTO = new TokenDTO.MatchDTO();
                matchDTO.setType(type);
                matchDTO.setFieldName(fieldName);
                matchDTO.setMatchType(contentDTO.getMatchType());
                matchDTO.setFuzzMatchText(contentDTO.getKeyword());
                // Text, and below start and end, are overwritten by each further hit at the same
                // start, so the last hit processed decides the token's span.
                tokenDTO.setText(contentDTO.getText());
                if(contentDTO.getExactMatch()){
                    tokenDTO.getExactMatch().add(matchDTO);
                }else if(null == tokenDTO.getType() || (!TokenTypeEnum.DATE_RANGE.name().equals(tokenDTO.getType()) && !TokenTypeEnum.DATE_UNIT.name().equals(tokenDTO.getType()))){
                    tokenDTO.getSimilarityMatch().add(matchDTO);
                }
            }
            tokenDTO.setStartIndex(startIndex);
            tokenDTO.setEndIndex(endIndex);
            tokenDTO.setFieldName(fieldName);
            tokenMap.put(startIndex,tokenDTO);
        }
        // 添加数字token
        List<String> numbers = NumberUtil.getNumberList(content);
        int startIndex = 0;
        int endIndex = 0;
        for (String word : numbers) {
            startIndex = content.indexOf(word,endIndex);
            endIndex = startIndex + word.length();
            int finalStartIndex = startIndex;
            int finalEndIndex = endIndex;
            boolean hasMatch = tokenMap.values().stream().anyMatch(st -> (finalStartIndex >= st.getStartIndex() && finalStartIndex < st.getEndIndex()) || (finalEndIndex <= st.getEndIndex() && finalEndIndex > st.getStartIndex()));
            if(hasMatch){
                continue;
            }
            TokenDTO tokenDTO = new TokenDTO();
            tokenDTO.setText(word);
            tokenDTO.setStartIndex(startIndex);
            // The stored end index is inclusive (the last character), matching the other tokens,
            // whereas the local endIndex is exclusive and serves as the next search start.
            tokenDTO.setEndIndex(endIndex - 1);
            tokenDTO.setType(TokenTypeEnum.NUMBER.name());
            tokenMap.put(startIndex,tokenDTO);
        }
        // 添加未匹配到的词汇
        Map<Integer, TokenDTO> newTokenMap = new TreeMap<>();
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < content.length()) {
            TokenDTO tokenDTO = tokenMap.get(i);
            if(null == tokenDTO){
                sb.append(content.charAt(i));
                i++;
            }else{
                // When a token start is reached with text buffered, only the gap token is emitted
                // and the index is reset to the same position. For "ABCDE" with a token at 2..4,
                // the gap "AB" becomes 0..1, i returns to 2, and the next pass emits the token and
                // moves i to 5.
                String text = sb.toString();
                if(StringUtils.isNotEmpty(text)){
                    int index = i - text.length();
                    tokenDTO = new TokenDTO();
                    tokenDTO.setText(text);
                    tokenDTO.setStartIndex(index);
                    tokenDTO.setEndIndex(i - 1);
                    tokenDTO.setType(NumberUtil.isNumber(text) ? TokenTypeEnum.NUMBER.name() : TokenTypeEnum.UNM.name());
                    newTokenMap.put(index,tokenDTO);
                }else{
                    // Exact matches win: the first exact match sets type and field name, and
                    // similarity matches are discarded.
                    List<TokenDTO.MatchDTO> exactMatch = tokenDTO.getExactMatch();
                    if(CollectionUtils.isNotEmpty(exactMatch)){
                        tokenDTO.setType(exactMatch.get(0).getType());
                        tokenDTO.setFieldName(exactMatch.get(0).getFieldName());
                        tokenDTO.setSimilarityMatch(null);
                    }else{
                        List<TokenDTO.MatchDTO> similarityMatch = tokenDTO.getSimilarityMatch();
                        if(CollectionUtils.isNotEmpty(similarityMatch)){
                            // 取匹配文本最短的3个同义词
                            similarityMatch = similarityMatch.stream().sorted(Comparator.comparingInt(a -> a.getFuzzMatchText().length())).limit(3).collect(Collectors.toList());
                            tokenDTO.setType(similarityMatch.get(0).getType());
                            tokenDTO.setFuzzMatchText(similarityMatch.get(0).getFuzzMatchText());
                            tokenDTO.setFieldName(similarityMatch.get(0).getFieldName());
                            tokenDTO.setSimilarityMatch(similarityMatch);
                        }
                    }
                    // Stored under the token's own start index, which equals i here because only
                    // tokens found at position i reach this branch.
                    newTokenMap.put(tokenDTO.getStartIndex(),tokenDTO);
                }
                sb = new StringBuilder();
                // Continues just after the token's inclusive end; for a gap token this lands back
                // on the current index, as described above.
                i = tokenDTO.getEndIndex() + 1;
            }

            // 检查循环结束时的剩余部分
            if (i == content.length()) {
                String text = sb.toString();
                if (StringUtils.isNotEmpty(text)) {
                    int index = i - text.length();
                    tokenDTO = new TokenDTO();
                    tokenDTO.setText(text);
                    tokenDTO.setStartIndex(index);
                    tokenDTO.setEndIndex(i - 1);
                    tokenDTO.setType(NumberUtil.isNumber(text) ? TokenTypeEnum.NUMBER.name() : TokenTypeEnum.UNM.name());
                    newTokenMap.put(index, tokenDTO);
                }
            }
        }

        recallResult.setTokens(new ArrayList<>(newTokenMap.values()));
    }

    /**
     * Collects the candidate hits for tokenization and drops overlaps. Both exact and similarity
     * lists must be non-null; similarity hits are ordered by descending score before merging.
     */
    private static List<MatchResultDTO.ContentDTO> getAllMatchContents(RecallResultDTO recallResult) {
        List<MatchResultDTO.ContentDTO> allMatchs = new ArrayList<>(8);
        // 获取完全匹配的所有内容
        List<MatchResultDTO.ContentDTO> exactContents = recallResult.getExactMatch()
                .stream()
                .map(MatchResultDTO::getValue)
                .flatMap(Collection::stream)
                .map(MatchResultDTO.ValueDTO::getContent)
                .flatMap(Collection::stream).collect(Collectors.toList());
        // 获取模糊匹配的所有内容
        List<MatchResultDTO.ContentDTO> similarityContents = recallResult.getSimilarityMatch()
                .stream()
                .map(MatchResultDTO::getValue)
                .flatMap(Collection::stream)
                .map(MatchResultDTO.ValueDTO::getContent)
                .flatMap(Collection::stream)
                .sorted((a, b) -> Float.compare(b.getScore(), a.getScore()))
                .collect(Collectors.toList());
        // 合并完全匹配和模糊匹配
        allMatchs.addAll(exactContents);
        // Exact hits come before similarity hits. The later stream sort is stable, so for equal
        // spans an exact hit is still handled first and similarity hits keep their score order.
        allMatchs.addAll(similarityContents);

        // Hits without start or end are removed by the filter below; fuzzy system configs added by
        // setFuzzySystemConfigMatch have no positions and so never become tokens.
        if (!allMatchs.isEmpty()) {
            // 按 startIndex 升序，endIndex 降序排序，确保包裹的词在前面
            List<MatchResultDTO.ContentDTO> sortedMatches = allMatchs.stream()
                    .filter(m -> null != m.getStartIndex() && null != m.getEndIndex())
                    .sorted(Comparator.comparingInt(MatchResultDTO.ContentDTO::getStartIndex)
                            .thenComparing(MatchResultDTO.ContentDTO::getEndIndex, Comparator.reverseOrder()))
                    .collect(Collectors.toList());
            if (!sortedMatches.isEmpty()) {
                List<MatchResultDTO.ContentDTO> filteredMatches = new ArrayList<>();
                MatchResultDTO.ContentDTO lastAdded = null;
                for (MatchResultDTO.ContentDTO current : sortedMatches) {
                    // A hit is kept when it starts after the last kept hit ends, or when it ends
                    // exactly where that hit ends. With a kept span 2..5: another 2..5 or 3..5 is
                    // kept, 3..4 is dropped, and 6..7 is kept and becomes the new reference.
                    if (lastAdded == null || current.getStartIndex() > lastAdded.getEndIndex()) {
                        filteredMatches.add(current);
                        lastAdded = current;
                    }else{
                        if(current.getEndIndex().equals(lastAdded.getEndIndex())){
                            filteredMatches.add(current);
                        }
                    }
                }
                // When every hit lacked a position, the filtered list is empty and the unfiltered
                // list is returned instead; setToken then skips those hits because their start is
                // null.
                allMatchs = filteredMatches;
            }
        }
        return allMatchs;
    }

    /**
     * 匹配日期和连接词，构建token
     * @param content
     * @param tokenMap
     */
    private void matchDateAndConnectWord(String content, Map<Integer,TokenDTO> tokenMap) {
        // 加上日期范围，如 20240101到20240102
        List<String> dateRange = DatePatternUtils.extractDateRange(content);
        // Each extracted date range is placed at every occurrence not already claimed. An occupied
        // start makes the search resume from that token's end, and at least one past the start, so
        // the loop always advances.
        if (!dateRange.isEmpty()) {
            for (String word : dateRange) {
                int startIndex = 0;
                int endIndex = 0;
                while (true) {
                    startIndex = content.indexOf(word, endIndex);
                    if (startIndex > -1 && tokenMap.containsKey(startIndex)) {
                        endIndex = Math.max(tokenMap.get(startIndex).getEndIndex(), startIndex + 1);
                        continue;
                    }
                    if (startIndex == -1) {
                        break;
                    }

                    // For a 17-character range such as "20240101到20240102" found at index 3, the
                    // token spans 3..19 inclusive and the next search starts at 20.
                    endIndex = startIndex + word.length();
                    TokenDTO tokenDTO = new TokenDTO();
                    tokenDTO.setText(word);
                    tokenDTO.setStartIndex(startIndex);
                    tokenDTO.setEndIndex(endIndex - 1);
                    tokenDTO.setType(TokenTypeEnum.DATE_RANGE.name());
                    tokenDTO.setFieldName("日期");
                    tokenMap.put(startIndex, tokenDTO);
                }
            }
        }

        //加上连接词
        for (String word : NGram.CONNECT_WORDS) {
            int startIndex = 0;
            int endIndex = 0;
            while ((startIndex = content.indexOf(word, endIndex)) != -1) {
                endIndex = startIndex + word.length();
                TokenDTO tokenDTO = new TokenDTO();
                tokenDTO.setText(word);
                tokenDTO.setStartIndex(startIndex);
                tokenDTO.setEndIndex(endIndex - 1);
                tokenDTO.setType(TokenTypeEnum.UNM.name());
                tokenMap.put(startIndex,tokenDTO);
            }
        }
    }

    /**
     * 获取智能体分析关键词
     * @param content
     * @return
     */
    private List<MatchResultDTO> matchAnalysisKeyword(Long agentId,String content){
        // Returns at most one match result holding every analysis-keyword hit, or an empty list
        // when nothing matches.
        List<MatchResultDTO> matchResultDTOs = new ArrayList<>();
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("agentbaseid", "=", agentId));
        qFilters.add(new QFilter("status", "=", "1"));
        qFilters.add(new QFilter("keyword", "is not null", null));
        // Reads the enabled analysis records of the agent that have a keyword value; each record
        // may hold several keywords separated by commas.
        DynamicObjectCollection keywordDos = QueryServiceHelper.query("cbi_agent_analysis", "keyword", qFilters.toArray(new QFilter[0]));
        if (CollectionUtils.isNotEmpty(keywordDos)) {
            // Splits on commas without trimming or removing duplicates, so "a, b" yields "a" and "
            // b", and a keyword listed twice produces its hits twice.
            List<Map<String, String>> typeDatas = keywordDos.stream()
                    .map(item -> item.getString("keyword"))
                    .filter(StringUtils::isNotEmpty)
                    .map(kw -> kw.split(","))
                    .flatMap(Arrays::stream)
                    .map(kw -> {
                        HashMap<String, String> map = new HashMap(2);
                        map.put("type", RecallIndexTypeEnum.analysisKeyword.name());
                        map.put("keyword", kw);
                        return map;
                    })
                    .collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(typeDatas)) {
                List<MatchResultDTO.ValueDTO> values = new ArrayList(4);
                // The n-gram index of the question is built once and reused for every keyword.
                Map<Integer, List<Object[]>> nGram = NGram.getNGramHasIndex(content);
                List<MatchResultDTO.ContentDTO> contents = typeDatas.stream()
                        .map(item -> {
                            String keyword = item.get("keyword");
                            List<Map<String, Object>> matchNgrams = NGram.matchNgram(content, nGram, keyword, null, true);
                            if(CollectionUtils.isEmpty(matchNgrams)){
                                return null;
                            }
                            return matchNgrams.stream()
                                    .map(matchNgram -> {
                                        MatchResultDTO.ContentDTO c = new MatchResultDTO.ContentDTO();
                                        c.setKeyword(keyword);
                                        c.setMatchType(matchNgram.get("type"));
                                        c.setAliasContent(matchNgram.get("content"));
                                        c.setStartIndex(matchNgram.get("startIndex"));
                                        c.setEndIndex(matchNgram.get("endIndex"));
                                        // Analysis hits are marked exact with score 1; setMarkdown
                                        // excludes them from the exact table, and setToken skips
                                        // their type.
                                        c.setExactMatch(true);
                                        c.setValueType(RecallIndexTypeEnum.analysisKeyword.name());
                                        c.setType(RecallIndexTypeEnum.analysisKeyword.name());
                                        c.setScore(1F);
                                        return c;
                                    }).collect(Collectors.toList());
                        })
                        .filter(Objects::nonNull)
                        .flatMap(Collection::stream)
                        .collect(Collectors.toList());
                if(CollectionUtils.isNotEmpty(contents)){
                    MatchResultDTO.ValueDTO value = new MatchResultDTO.ValueDTO();
                    value.setValueType(RecallIndexTypeEnum.analysisKeyword.name());
                    value.setContent(contents);
                    values.add(value);
                }
                if (CollectionUtils.isNotEmpty(values)) {
                    MatchResultDTO matchResult = new MatchResultDTO();
                    matchResult.setType(RecallIndexTypeEnum.analysisKeyword.name());
                    matchResult.setValue(values);
                    matchResultDTOs.add(matchResult);
                }
            }
        }
        return matchResultDTOs;
    }

    /**
     * 问题替换
     * @param agentId
     * @param content
     * @return
     */
    private List<MatchResultDTO.ContentDTO> matchReplaceKeyword(Long agentId, String content){
        // Reads the agent's enabled top-level rewrite rules (parent entry 0) as pairs of a phrase
        // to find and the phrase to replace it with.
        String sql = "select t.fquestionphrase,t.frewritingphrase from t_cbi_question_rewriting t left join t_cbi_advanced_settings t1 on t.fid = t1.fid where t1.fagentbaseid = ? and t.frewritingenable = '1' and t.fparententryid = 0";
        List<Map<String, Object>> result = SQLUtil.queryData(sql, Arrays.asList("fquestionphrase", "frewritingphrase"), agentId);
        if (CollectionUtils.isNotEmpty(result)) {
            MatchResultDTO matchResult = new MatchResultDTO();
            matchResult.setType(RecallIndexTypeEnum.replaceKeyword.name());
            // A mutable holder lets the lambda keep its search cursor; it is reset per phrase, so
            // each phrase is searched from the start of the question.
            AtomicInteger index = new AtomicInteger(0);
            return result.stream().filter(item -> content.contains((String) item.get("fquestionphrase"))).map(item -> {
                List<MatchResultDTO.ContentDTO> contentDTOs = new ArrayList<>(2);
                String fquestionphrase = (String) item.get("fquestionphrase");
                // 每个短语都从头开始查找
                index.set(0);
                int startIndx;
                // Finds every non-overlapping occurrence. For question "ABAB" and phrase "AB",
                // hits span 0..1 and 2..3, and the cursor moves to 2 and then to 4.
                while((startIndx = content.indexOf(fquestionphrase, index.get())) != -1){
                    int endIndex = startIndx + fquestionphrase.length() - 1;
                    MatchResultDTO.ContentDTO contentDTO = new MatchResultDTO.ContentDTO();
                    // The keyword of the hit is the rewrite target, while text keeps the phrase as
                    // written; recallKeyword copies these into the replace token's fuzzy text and
                    // text.
                    contentDTO.setKeyword(item.get("frewritingphrase"));
                    contentDTO.setText(fquestionphrase);
                    contentDTO.setMatchType("VALUE");
                    contentDTO.setStartIndex(startIndx);
                    contentDTO.setEndIndex(endIndex);
                    contentDTO.setExactMatch(true);
                    contentDTO.setValueType(RecallIndexTypeEnum.replaceKeyword.name());
                    contentDTO.setType(RecallIndexTypeEnum.replaceKeyword.name());
                    index.set(endIndex + 1);
                    contentDTOs.add(contentDTO);
                }
                return contentDTOs;
            }).flatMap(Collection::stream)
            .collect(Collectors.toList());
        }else{
            // No rules for the agent means no replace tokens.
            return Collections.emptyList();
        }
    }

    /**
     * 查询关键字
     *
     * @param indexName  索引名
     * @param content    查询内容
     * @param types      查询索引类型
     * @param similarity 是否相似度
     * @param topK       返回召回数量
     * @param searchType 搜索类型
     * @return
     */
    public RecallResultDTO recallKeywordCommon(String indexName, String content, List<String> types, boolean similarity, Integer topK, Integer searchType) {
        // A plain search: no permission check, no default types, no token or markdown
        // post-processing, and exact matching switched off in the request.
        long start = System.currentTimeMillis();
        RecallSearchDTO recallSearch = new RecallSearchDTO();
        recallSearch.setIndexName(indexName);
        recallSearch.setContent(content);
        recallSearch.setTypes(types);
        recallSearch.setSimilarityMatch(similarity);
        recallSearch.setTopK(topK);
        recallSearch.setSearchType(searchType);
        recallSearch.setExactMatch(false);
        RecallResultDTO recallResult = (RecallResultDTO) DispatchServiceHelper.invokeBizService("ai", "chatbi", "RecallService", "search", new Object[]{recallSearch});
        if (null == recallResult) {
            return recallResult;
        }
        long end = System.currentTimeMillis();
        log.info("RecallProxyService.recallKeywordCommon 召回关键字完成，耗时:{}ms，recallResult:{}", (end - start), JSONObject.toJSONString(recallResult));
        return recallResult;
    }

    /**
     * 获取查数配置id
     *
     * @param agentId 智能体id
     * @return
     */
    private Long getDataConfigId(long agentId) {
        // Shared lookup for the search side; returns null when the agent has no data config
        // instead of throwing, unlike the write methods.
        Map<String, Object> dataConfig = SQLUtil.queryDataOne("select fid from t_cbi_agent_dataconfig where fagentbaseid = ?", Collections.singletonList("fid"), agentId);
        if (null == dataConfig) {
            return null;
        }
        Long dataConfigId = (Long) dataConfig.get("fid");
        return dataConfigId;
    }

    /**
     * 设置系统配置信息
     *
     * @param exactMatch
     */
    private static void setMatchResult(List<Map<String, Object>> dimensions, MatchResultDTO exactMatch) {
        // Fills each hit's extend with descriptive info and a keyword-type label; the system
        // config is fetched remotely and grouped by function name on every call.
        Map<String, List<Map<String, Object>>> systemConfig = (Map<String, List<Map<String, Object>>>) DispatchServiceHelper.invokeBizService("ai", "chatbi", "RecallService", "getSystemConfig", new Object[]{});
        Map<String, List<Map<String, Object>>> functionMap = systemConfig.get(RecallIndexTypeEnum.systemConfig.name()).stream().collect(Collectors.groupingBy(item -> (String) item.get("functionName")));
        // 处理维度枚举值
        RecallIndexTypeEnum recallIndexType = RecallIndexTypeEnum.valueOf(exactMatch.getType());
        // For dimension values, the value type is the dimension id string written earlier, matched
        // against the agent's dimensions. When value "1001" matches dimension id 1001, every
        // content gets "info" set to that dimension's name and the dimension-value label.
        if (CollectionUtils.isNotEmpty(dimensions) && RecallIndexTypeEnum.dimensionValue == recallIndexType) {
            for (MatchResultDTO.ValueDTO value : exactMatch.getValue()) {
                for (Map<String, Object> dimension : dimensions) {
                    // Long.parseLong throws NumberFormatException if a dimension-value hit carries
                    // a non-numeric value type.
                    if (Long.parseLong(value.getValueType()) == (long) dimension.get("fdimensionid")) {
                        value.getContent().forEach(c -> {
                            Map<String, Object> extend = new HashMap<>();
                            extend.put("info", dimension.get("fdimensionname"));
                            extend.put("keywordType", "维度枚举值");
                            c.setExtend(extend);
                        });
                        break;
                    }
                }
            }
        }
        // 处理函数配置
        exactMatch.getValue().forEach(value -> {
            // The label comes from the enum, except nameConfig, which picks the dimension-name or
            // measure-name label from the value type.
            String keyworkType = recallIndexType.keywordType;
            if (RecallIndexTypeEnum.nameConfig == recallIndexType) {
                keyworkType = value.getValueType().equals(RecallValueTypeEnum.dimension.name()) ? "维度名" : "指标名";
            }
            for (MatchResultDTO.ContentDTO c : value.getContent()) {
                // Reuses an existing extend, so the dimension name set just above survives.
                Map<String, Object> extend = Optional.ofNullable(c.getExtend()).orElseGet(HashMap::new);
                // 维度名的info为EVERY
                if (RecallIndexTypeEnum.nameConfig == recallIndexType) {
                    if (value.getValueType().equals(RecallValueTypeEnum.dimension.name())) {
                        // Dimension names get "info" set to "EVERY", and measure names keep
                        // whatever extend they had.
                        extend.put("info", "EVERY");
                    }
                } else {
                    // 处理系统配置
                    if (StringUtils.isNotEmpty(recallIndexType.funcName)) {
                        List<Map<String, Object>> func = functionMap.get(recallIndexType.funcName);
                        if (CollectionUtils.isNotEmpty(func)) {
                            extend = Optional.ofNullable((String) func.get(0).get("extend")).map(JSON::parseObject).orElseGet(JSONObject::new);
                        } else {
                            extend.put("info", recallIndexType.funcName);
                        }
                    }
                }
                // The label is added last so that it survives the replacement above.
                if (StringUtils.isNotEmpty(keyworkType)) {
                    extend.put("keywordType", keyworkType);
                }
                c.setExtend(extend);
            }
        });
    }

    /**
     * 设置模糊匹配系统配置
     *
     * @param recallResult 召回结果
     */
    private void setFuzzySystemConfigMatch(RecallResultDTO recallResult) {
        // Both lists of the result must be non-null, and the similarity list must be mutable,
        // because a new match result is appended to it.
        List<MatchResultDTO> exactMatchs = recallResult.getExactMatch();
        List<MatchResultDTO> similarityMatchs = recallResult.getSimilarityMatch();
        // 全匹配的系统配置
        List<MatchResultDTO.ContentDTO> exactSystemConfigs = exactMatchs.stream()
                .filter(e -> RecallIndexTypeEnum.systemConfig.name().equals(e.getType())).map(MatchResultDTO::getValue)
                .flatMap(Collection::stream).map(MatchResultDTO.ValueDTO::getContent).flatMap(Collection::stream).collect(Collectors.toList());
        // 系统配置
        SystemConfig systemConfig = RecallResourceLoader.loadSystemConfig();
        if (null != systemConfig) {
            // Only FUZZY system configs are considered, and one is added only when no exact
            // system-config hit has the same keyword. For example, with fuzzy "current" and "this
            // year" and an exact hit on "current", only "this year" is added.
            List<SystemConfig.Config> fuzzyConfigs = systemConfig.getConfigs().stream().filter(c -> "FUZZY".equals(c.getMatchType())).collect(Collectors.toList());
            // 过滤全匹配
            List<SystemConfig.Config> unMatchFuzzyConfigs = fuzzyConfigs.stream().filter(f -> exactSystemConfigs.stream().noneMatch(e -> e.getKeyword().equals(f.getKeyword()))).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(unMatchFuzzyConfigs)) {
                MatchResultDTO systemMatchResultDTO = new MatchResultDTO();
                systemMatchResultDTO.setType(RecallIndexTypeEnum.systemConfig.name());
                List<MatchResultDTO.ValueDTO> values = new ArrayList(4);
                Map<String, List<SystemConfig.Config>> valueTypeMap = unMatchFuzzyConfigs.stream().collect(Collectors.groupingBy(SystemConfig.Config::getValueType));
                for (Map.Entry<String, List<SystemConfig.Config>> valueType : valueTypeMap.entrySet()) {
                    List<MatchResultDTO.ContentDTO> contents = valueType.getValue().stream()
                            .map(item -> {
                                String keyword = item.getKeyword();
                                String alias = item.getAlias();
                                MatchResultDTO.ContentDTO c = new MatchResultDTO.ContentDTO();
                                c.setKeyword(keyword);
                                c.setAlias(alias);
                                c.setExtend(item.getExtend());
                                // Score 0 ranks these entries last in convertMarkdown's score
                                // ordering; they carry no positions, so they never become tokens.
                                c.setScore(0F);
                                c.setType(RecallIndexTypeEnum.systemConfig.name());
                                return c;
                            }).collect(Collectors.toList());
                    if(CollectionUtils.isNotEmpty(contents)){
                        MatchResultDTO.ValueDTO value = new MatchResultDTO.ValueDTO();
                        value.setValueType(valueType.getKey());
                        value.setContent(contents);
                        values.add(value);
                    }
                }
                systemMatchResultDTO.setValue(values);
                // Grouped by value type into a single systemConfig match result appended after the
                // engine's similarity results.
                similarityMatchs.add(systemMatchResultDTO);
            }
        }
    }

    /**
     * 查询原数据
     *
     * @param indexName 索引名
     * @return
     */
    public Map<String, List<Map<String, Object>>> querySourceData(String indexName, List<String> types) {
        // Same index-name check as recallKeyword; a rejected name yields null.
        if(!checkPremission(indexName)){
            return null;
        }
        Map<String, List<Map<String, Object>>> sourceData = (Map<String, List<Map<String, Object>>>) DispatchServiceHelper.invokeBizService("ai", "chatbi", "RecallService", "sourceData", new Object[]{indexName});
        // TreeMap orders the output by index type name.
        Map<String, List<Map<String, Object>>> convertData = new TreeMap<>();
        // The source data must contain a systemConfig list, otherwise get returns null and stream
        // throws NullPointerException.
        Map<String, List<Map<String, Object>>> functionMap = sourceData.get(RecallIndexTypeEnum.systemConfig.name()).stream().collect(Collectors.groupingBy(item -> (String) item.get("functionName")));
        for (Map.Entry<String, List<Map<String, Object>>> entry : sourceData.entrySet()) {
            String k = entry.getKey();
            // valueOf runs before the type filter, so an unknown type name throws even when the
            // caller did not ask for it; a null or empty types list keeps every type.
            RecallIndexTypeEnum recallIndexType = RecallIndexTypeEnum.valueOf(k);
            if (CollectionUtils.isNotEmpty(types) && !types.contains(k)) {
                continue;
            }
            List<Map<String, Object>> v = entry.getValue();
            List<Map<String, Object>> values = v.stream()
                    .map(item -> {
                        String keyworkType = recallIndexType.keywordType;
                        Map<String, Object> map = new HashMap(4);
                        map.put("keyword", item.get("keyword"));
                        map.put("alias", item.get("alias"));
                        // A null or empty extend string becomes null rather than an empty object,
                        // and later steps create an object only when they need to write into it.
                        JSONObject extend = Optional.ofNullable((String) item.get("extend")).filter(StringUtils::isNotEmpty).map(JSON::parseObject).orElse(null);
                        // 处理维度枚举值
                        if (recallIndexType == RecallIndexTypeEnum.dimensionValue) {
                            // Dimension values expose the dimension name from "info" and, unlike
                            // the other types, carry no valueType key.
                            map.put("dimensionName", Optional.ofNullable(extend).map(e -> e.getString("info")).orElse(null));
                        } else if (recallIndexType == RecallIndexTypeEnum.nameConfig) {
                            // 处理维度名和指标名
                            keyworkType = "指标名";
                            // Name entries default to the measure-name label and switch to the
                            // dimension-name label with info "EVERY" when their value type is
                            // dimension, mirroring setMatchResult.
                            if (RecallValueTypeEnum.dimension.name().equals(item.get("valueType"))) {
                                keyworkType = "维度名";
                                extend = Optional.ofNullable(extend).orElseGet(JSONObject::new);
                                extend.put("info", "EVERY");
                            }
                            map.put("valueType",item.get("valueType"));
                        } else {
                            map.put("valueType",item.get("valueType"));
                        }
                        // 处理函数配置
                        if (StringUtils.isNotEmpty(recallIndexType.funcName)) {
                            List<Map<String, Object>> func = functionMap.get(recallIndexType.funcName);
                            if (CollectionUtils.isNotEmpty(func)) {
                                // As in setMatchResult, a configured function replaces the extend
                                // entirely; otherwise info becomes the function name on the
                                // existing or a new extend.
                                extend = Optional.ofNullable((String) func.get(0).get("extend")).map(JSON::parseObject).orElseGet(JSONObject::new);
                            } else {
                                extend = Optional.ofNullable(extend).orElseGet(JSONObject::new);
                                extend.put("info", recallIndexType.funcName);
                            }
                        }
                        if (StringUtils.isNotEmpty(keyworkType)) {
                            extend = Optional.ofNullable(extend).orElseGet(JSONObject::new);
                            extend.put("keywordType", keyworkType);
                        }
                        map.put("extend",extend);
                        return map;
                    }).collect(Collectors.toList());
            convertData.put(k, values);
        }
        return convertData;
    }

    /**
     * 召回智能体形象索引关键字
     *
     * @param content
     * @param topK
     * @return
     */
    public RecallResultDTO recallKeywordAgentPhoto(String content, Integer topK) {
        // Searches the shared agent-photo index with similarity on and search type 1; it goes
        // through recallKeywordCommon, so there is no permission check or post-processing.
        return recallKeywordCommon(String.valueOf(ChatBiConstant.AGENT_PHOTO_INDEX_ID), content, Lists.newArrayList(RecallIndexTypeEnum.agentPhoto.name()), true, topK, 1);
    }

    /**
     * 设置markdown格式数据
     *
     * @param recallResult
     */
    private void setMarkdown(RecallResultDTO recallResult) {
        // Renders the result into markdown tables and sets them on the result. Every content
        // rendered must have a non-null extend, which setMatchResult guarantees for hits enriched
        // in recallKeyword.
        StringBuilder exactSb = new StringBuilder();
        StringBuilder filterConfigSb = new StringBuilder();
        exactSb.append("| 用户输入的片段 | 关键词字典中的词 | 同义词 | 关键词类型 | 附属信息 |\n");
        exactSb.append("| - | - | - | - | - |\n");
        if (CollectionUtils.isNotEmpty(recallResult.getExactMatch())) {
            for (MatchResultDTO exactMatch : recallResult.getExactMatch()) {
                // Replace and analysis hits are left out of the exact table; they still appear in
                // the structured list and the tokens.
                if(RecallIndexTypeEnum.replaceKeyword.name().equals(exactMatch.getType())
                        ||RecallIndexTypeEnum.analysisKeyword.name().equals(exactMatch.getType())){
                    continue;
                }
                for (MatchResultDTO.ValueDTO value : exactMatch.getValue()) {
                    for (MatchResultDTO.ContentDTO content : value.getContent()) {
                        Map<String, Object> extend = content.getExtend();
                        exactSb.append("| ").append(content.getText());
                        String info = Optional.ofNullable(extend.get("info")).map(Object::toString)
                                .orElse("");
                        // Filter-config terms also produce a definition line built from the
                        // keyword and its "info", and their info cell in the table is left blank
                        // so the definition is not shown twice.
                        if (RecallIndexTypeEnum.filterConfig.name().equals(exactMatch.getType())) {
                            filterConfigSb.append(String.format(" - “%s”的定义是“%s”", content.getKeyword(), extend.get("info"))).append("\n");
                            info = "";
                        }
                        exactSb.append(" | ").append(content.getKeyword()).append(" | ").append(content.getAlias()).append(" | ").append(Optional.ofNullable(extend.get("keywordType")).orElse("")).append(" | ").append(info).append(" |\n");
                    }
                }
            }
        }

        recallResult.setExactMarkdown(exactSb.toString());

        // When similarity hits exist, there are four tables. Measures come from name and package
        // hits with value type measure or measureGroup, up to 50 rows. Dimensions come from the
        // same list with value type dimension, up to 10 rows. Dimension values cover all value
        // types, up to 20 rows. System configs allow up to 1000 rows.
        Map<String, Object> similarityMarkdown = new HashMap(2);
        if (CollectionUtils.isNotEmpty(recallResult.getSimilarityMatch())) {
            List<MatchResultDTO> similarityMatch = recallResult.getSimilarityMatch();
            // groupingBy rejects a null key, so every similarity match result must carry a type.
            Map<String, List<MatchResultDTO>> typeMatchMap = similarityMatch.stream().collect(Collectors.groupingBy(MatchResultDTO::getType));
            List<MatchResultDTO> matchs1 = new ArrayList<>(8);
            List<MatchResultDTO> nameConfigs = typeMatchMap.get(RecallIndexTypeEnum.nameConfig.name());
            List<MatchResultDTO> packageConfigs = typeMatchMap.get(RecallIndexTypeEnum.packageConfig.name());
            List<MatchResultDTO> systemConfigs = typeMatchMap.get(RecallIndexTypeEnum.systemConfig.name());
            if (CollectionUtils.isNotEmpty(nameConfigs)) {
                matchs1.addAll(nameConfigs);
            }
            if(CollectionUtils.isNotEmpty(packageConfigs)){
                matchs1.addAll(packageConfigs);
            }
            List<MatchResultDTO> matchs2 = new ArrayList<>(8);
            List<MatchResultDTO> dimensionValues = typeMatchMap.get(RecallIndexTypeEnum.dimensionValue.name());
            if (CollectionUtils.isNotEmpty(dimensionValues)) {
                matchs2.addAll(dimensionValues);
            }
            similarityMarkdown.put("measure",convertMarkdown(matchs1,Arrays.asList(RecallValueTypeEnum.measure.name(),RecallValueTypeEnum.measureGroup.name()),50));
            similarityMarkdown.put("dimension",convertMarkdown(matchs1,Collections.singletonList(RecallValueTypeEnum.dimension.name()),10));
            similarityMarkdown.put("dimensionValueAndFilter",convertMarkdown(matchs2,null,20));
            similarityMarkdown.put("systemConfig",convertMarkdown(systemConfigs,null,1000));
        } else {
            // Without similarity hits only the three header-only tables are stored, and the
            // systemConfig key is absent.
            StringBuilder similaritySb = new StringBuilder();
            similaritySb.append("| 相似度排序 | 关键词字典的词 | 同义词 | 关键词类型 | 附属信息 |\n"
                    + "| - | - | - | - | - |\n");
            similarityMarkdown.put("measure",similaritySb.toString());
            similarityMarkdown.put("dimension",similaritySb.toString());
            similarityMarkdown.put("dimensionValueAndFilter",similaritySb.toString());
        }

        recallResult.setSimilarityMarkdown(similarityMarkdown);
        // 处理查询函数
        recallResult.setQueryFuncMarkdown(getFuncMarkdownByValueType(recallResult, "QUERY"));
        recallResult.setFilterFuncMarkdown(getFuncMarkdownByValueType(recallResult, "FILTER"));
        recallResult.setFilterConfigMarkdown(filterConfigSb.toString());
    }

    /**
     * Returns just the header when there are no matches. A null valueTypes list keeps every value
     * type; contents are ranked by descending score, cut to size and numbered from 1.
     */
    private static String convertMarkdown(List<MatchResultDTO> matchs, List<String> valueTypes, int size){
        StringBuilder sb = new StringBuilder();
        sb.append("| 相似度排序 | 关键词字典的词 | 同义词 | 关键词类型 | 附属信息 |\n"
                + "| - | - | - | - | - |\n");
        if(CollectionUtils.isEmpty(matchs)){
            return sb.toString();
        }
        List<MatchResultDTO.ContentDTO> contents = matchs.stream()
                .map(MatchResultDTO::getValue)
                .flatMap(Collection::stream)
                .filter(content -> null == valueTypes || valueTypes.contains(content.getValueType()))
                .map(MatchResultDTO.ValueDTO::getContent)
                .flatMap(Collection::stream)
                .sorted(Comparator.comparing(MatchResultDTO.ContentDTO::getScore, Comparator.reverseOrder()))
                .limit(size)
                .collect(Collectors.toList());
        for (int i = 0; i < contents.size(); i++) {
            MatchResultDTO.ContentDTO content = contents.get(i);
            // Each rendered content must have a non-null extend; missing keywordType or info
            // render as empty cells.
            Map<String, Object> extend = content.getExtend();
            sb.append("| ").append(i + 1).append(" | ")
                    .append(content.getKeyword()).append(" | ")
                    .append(content.getAlias()).append(" | ")
                    .append(Optional.ofNullable(extend.get("keywordType")).orElse("")).append(" | ")
                    .append(Optional.ofNullable(extend.get("info")).orElse("")).append(" |\n");
        }
        return sb.toString();
    }

    /**
     * 写入工具索引数据
     *
     * @param recallWriteVO
     * @return
     */
    public boolean writeKeywordByTools(RecallWriteVO recallWriteVO) {
        // The caller supplies the index name, which must start with "tools_"; a null name throws
        // NullPointerException.
        String indexName = recallWriteVO.getIndexName();
        if(!indexName.startsWith("tools_")){
            throw new KDBizException("非法的索引名称");
        }
        // Writing is off unless the config value parses as true; Boolean.parseBoolean accepts only
        // "true", ignoring case, so any other value, including the default, rejects the call.
        String tools = ChatBiConfig.getConfigValue("cbi_write_tools_index","false");
        if(!Boolean.parseBoolean(tools)){
            throw new KDBizException("不支持写入索引数据");
        }
        // The remote result is unboxed to boolean, so a null return would throw
        // NullPointerException.
        return (boolean) DispatchServiceHelper.invokeBizService("ai", "chatbi", "RecallService", "write", new Object[]{recallWriteVO.getIndexName(), recallWriteVO.getRecallWrites()});
    }

    /**
     * 删除索引数据
     * @param indexName
     * @return
     */
    public boolean deleteKeywordIndexByTools(String indexName) {
        // Same prefix and config gate as writeKeywordByTools; true is returned whenever the remote
        // call does not throw.
        if(!indexName.startsWith("tools_")){
            throw new KDBizException("非法的索引名称");
        }
        String tools = ChatBiConfig.getConfigValue("cbi_write_tools_index","false");
        if(!Boolean.parseBoolean(tools)){
            throw new KDBizException("不支持删除索引数据");
        }
        DispatchServiceHelper.invokeBizService("ai", "chatbi", "RecallService", "deleteAll", new Object[]{indexName});
        return true;
    }

    /**
     * "tools_" names pass without any lookup. Numeric names pass only when a cbi_agent_base record
     * with that id exists, and any other name fails.
     */
    private boolean checkPremission(String indexName) {
        if(indexName.startsWith("tools_")){
            return true;
        }
        if(!NumberUtil.isLong(indexName)){
            return false;
        }
        List<QFilter> qFilters = Collections.singletonList(new QFilter("id", "=",Long.parseLong(indexName)));
        DynamicObject dynamicObject = ORMUtil.queryOne("cbi_agent_base", "name,number", qFilters, true);
        if(null == dynamicObject){
            return false;
        }
        return true;
    }

    /**
     * 获取系统配置函数匹配结果
     *
     * @param recallResult 召回结果
     * @param valueType    匹配类型
     * @return
     */
    private static String getFuncMarkdownByValueType(RecallResultDTO recallResult, String valueType) {
        // Joins the "desc" entries of matching system-config contents with blank lines. For
        // example, two QUERY contents with descs "a" and "b" give "a\n\nb"; the value type
        // compares ignoring case, and contents without a desc are skipped.
        List<MatchResultDTO> matchs = new ArrayList<>(8);
        List<MatchResultDTO> exactMatch = recallResult.getExactMatch();
        List<MatchResultDTO> similarityMatch = recallResult.getSimilarityMatch();
        if (CollectionUtils.isNotEmpty(exactMatch)) {
            exactMatch = exactMatch.stream().filter(m -> RecallIndexTypeEnum.systemConfig.name().equals(m.getType())).collect(Collectors.toList());
            matchs.addAll(exactMatch);
        }
        if (CollectionUtils.isNotEmpty(similarityMatch)) {
            similarityMatch = similarityMatch.stream().filter(m -> RecallIndexTypeEnum.systemConfig.name().equals(m.getType())).collect(Collectors.toList());
            matchs.addAll(similarityMatch);
        }
        return matchs.stream().filter(
                        m -> RecallIndexTypeEnum.systemConfig.name().equals(m.getType()))
                .map(MatchResultDTO::getValue)
                .flatMap(Collection::stream)
                .filter(v -> valueType.equalsIgnoreCase(v.getValueType()))
                .map(MatchResultDTO.ValueDTO::getContent).flatMap(Collection::stream)
                .map(content -> (String) content.getExtend().get("desc"))
                .filter(StringUtils::isNotEmpty)
                .collect(Collectors.joining("\n\n"));
    }

    /**
     * 初始化主数据配置关键词
     *
     * @param basedataId 主数据配置ID
     */
    public void writeBasedataKeyword(long basedataId) {
        // The timestamp is taken before reading, so the stored sync time marks when this run
        // started.
        LocalDateTime now = LocalDateTime.now();
        // 获取主数据知识配置
        Map<String, Object> basedata = SQLUtil.queryDataOne("select fnumber,fbasedata,fappid,fdatafilter from t_cbi_basedata_know where fid = ? and fenable = '1' ", Arrays.asList("fnumber", "fbasedata", "fappid", "fdatafilter"), basedataId);
        // A missing or disabled knowledge config ends the method silently, without writing or
        // updating the sync time.
        if (null == basedata) {
            return;
        }
        String formId = (String) basedata.get("fnumber");
        String dataFilter = (String) basedata.get("fdatafilter");
        // 获取主数据字段配置
        List<Map<String, Object>> fields = SQLUtil.queryData("select fentryid,ffieldcode,ffieldname from t_cbi_basedata_field where fid = ? and ffieldstatus = '1'", Arrays.asList("ffieldcode", "ffieldname"), basedataId);
        // No enabled fields likewise ends without any write or sync-time update.
        if (CollectionUtils.isEmpty(fields)) {
            return;
        }
        List<Map<String, Object>> alias = SQLUtil.queryData("select faliasfieldname,ffieldvalue,ffieldvaluealias from t_cbi_basedata_alias where fid = ?", Arrays.asList("faliasfieldname", "ffieldvalue", "ffieldvaluealias"), basedataId);
        // Alias rows are grouped by alias field name, which must equal a field code to be found
        // below; a null alias field name makes groupingBy throw.
        Map<String, List<Map<String, Object>>> aliasMap = alias.stream().collect(Collectors.groupingBy(map -> (String) map.get("faliasfieldname"), Collectors.toList()));
        List<RecallWriteDTO> recallWrites = new ArrayList<>();
        RecallWriteDTO recallWriteDTO = new RecallWriteDTO();
        recallWriteDTO.setType(RecallIndexTypeEnum.dimensionValue.name());
        recallWriteDTO.setOperationType(OprationTypeEnum.INIT.name());
        List<RecallWriteDTO.ValueDTO> values = new ArrayList<>(16);
        // Each enabled field becomes one ValueDTO keyed by its field code, holding the field's
        // distinct non-empty values in the form.
        for (Map<String, Object> field : fields) {
            String fieldCode = (String) field.get("ffieldcode");
            List<QFilter> qFilters = new ArrayList<>();
            // The stored data filter is deserialized and converted to a QFilter on the form; this
            // is redone for every field.
            if(StringUtils.isNotEmpty(dataFilter)){
                FilterCondition filterCondition = SerializationUtils.fromJsonString(dataFilter,FilterCondition.class);
                QFilter dataQFilter = PermCommonUtil.getQFilterFromEntNumFilterCondition(formId, filterCondition);
                qFilters.add(dataQFilter);
            }
            qFilters.add(new QFilter(fieldCode,"is not null",null));
            qFilters.add(new QFilter(fieldCode,"!=",""));
            DataSet dataSet = QueryServiceHelper.queryDataSet("CBI.writeBasedataKeyword", formId, "id,"+fieldCode, qFilters.toArray(new QFilter[0]),null);
            // Grouping by the field value with the minimum id keeps one row per distinct value,
            // represented by its smallest id. For example, (5,"A"), (3,"A") and (7,"B") become
            // ("A",3) and ("B",7).
            dataSet = dataSet.groupBy(new String[]{fieldCode}).min("id").finish();
            dataSet = dataSet.distinct();
            if (!dataSet.isEmpty()) {
                List<Map<String, Object>> datas = new ArrayList<>(8);
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    long businessId = row.getLong("id");
                    String fieldValue = row.getString(fieldCode);
                    Map<String, Object> data = new HashMap<>(2);
                    data.put("businessId", businessId);
                    data.put("fieldValue", fieldValue);
                    // The alias search is linear per value, and the first alias row whose value
                    // equals the field value wins; fieldValue is non-null because null values were
                    // filtered out.
                    if (!aliasMap.isEmpty()) {
                        List<Map<String, Object>> maps = aliasMap.get(fieldCode);
                        if (CollectionUtils.isNotEmpty(maps)) {
                            for (Map<String, Object> map : maps) {
                                if(fieldValue.equals(map.get("ffieldvalue"))){
                                    data.put("fieldAlias", map.get("ffieldvaluealias"));
                                    break;
                                }
                            }
                        }
                    }
                    datas.add(data);
                }
                RecallWriteDTO.ValueDTO value = new RecallWriteDTO.ValueDTO();
                value.setValueType(fieldCode);
                List<RecallWriteDTO.ContentDTO> contents = datas.stream().map(nc -> {
                    RecallWriteDTO.ContentDTO content = new RecallWriteDTO.ContentDTO();
                    content.setId(String.valueOf(nc.get("businessId")));
                    content.setKeyword(nc.get("fieldValue"));
                    content.setAlias(nc.get("fieldAlias"));
                    return content;
                }).collect(Collectors.toList());
                value.setContent(contents);
                values.add(value);
            }
            // Each field's data set is closed after reading, whether or not it had rows.
            dataSet.close();
        }
        // A single INIT request is sent even when every field produced no values.
        recallWriteDTO.setValue(values);
        recallWrites.add(recallWriteDTO);
        log.info("RecallProxyService.writeBasedataKeyword 调用召回引擎写入主数据知识");
        // The index name is the form number, so master-data indexes are separate from agent
        // indexes named by numeric ids.
        DispatchServiceHelper.invokeBizService("ai", "chatbi", "RecallService","write", new Object[]{String.valueOf(formId), recallWrites});
        // The sync time is stored only after the remote write returns without throwing.
        SQLUtil.execute(" update t_cbi_basedata_know set fsynctime = ? where fid = ? ",Arrays.asList(Timestamp.valueOf(now),basedataId).toArray());
    }

    /**
     * 主数据关键字召回
     * @param formId
     * @param content
     * @param fieldCodes
     * @param topK
     * @return
     */
    public RecallResultDTO recallBasedataKeyword(String formId, String content, List<String> fieldCodes, Integer topK, Integer searchType) {
        // Searches only dimension values restricted to the given field codes, with similarity on;
        // there is no index-name check and no token or markdown post-processing.
        long start = System.currentTimeMillis();
        RecallSearchDTO recallSearch = new RecallSearchDTO();
        recallSearch.setIndexName(formId);
        recallSearch.setContent(content);
        recallSearch.setTypes(Collections.singletonList(RecallIndexTypeEnum.dimensionValue.name()));
        recallSearch.setValueType(MapUtils.of(RecallIndexTypeEnum.dimensionValue.name(),fieldCodes));
        recallSearch.setSimilarityMatch(true);
        recallSearch.setTopK(topK);
        recallSearch.setSearchType(searchType);
        RecallResultDTO recallResult = (RecallResultDTO) DispatchServiceHelper.invokeBizService("ai", "chatbi", "RecallService", "search", new Object[]{recallSearch});
        if (null == recallResult) {
            return recallResult;
        }
        long end = System.currentTimeMillis();
        log.info("RecallProxyService.recallBasedataKeyword 主数据关键字召回完成，formId:{}，耗时:{}ms，recallResult:{}",formId, (end - start), JSONObject.toJSONString(recallResult));
        return recallResult;
    }

    /**
     * 删除主数据关键字
     * @param formId
     */
    public void deleteBasedataKeyword(String formId) {
        // Deletes the whole index named by the form number, the same name writeBasedataKeyword
        // writes to.
        DispatchServiceHelper.invokeBizService("ai", "chatbi", "RecallService", "deleteAll", new Object[]{String.valueOf(formId)});
        log.info("RecallProxyService.deleteBasedataKeyword 删除主数据索引完成，formId:{}", formId);
    }
}
