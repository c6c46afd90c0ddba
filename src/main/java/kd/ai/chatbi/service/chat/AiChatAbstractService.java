/*
 * Prepares and records chat requests for the concrete chat services. setDifyCommonParams fills the
 * message's extend map with session, user, tracing and gateway-auth values, then merges in
 * follow-up and drill-down parameters. getCommonHeader and getAgentAiHttpUrlWithAssistId build
 * KAPI headers and URLs, using an access token fetched through XhAccessTokenHelper. buildImRecord
 * turns a message into a ChatRecordModel. asyncChatRecord then writes that model on the shared
 * executor: the group row first, then the main record, then the collectors, then the two
 * tenant-schema rows. The remaining helpers look up the user, role, agent or topic names, and map
 * AI agent error codes to CBIErrorEnum values.
 */
package kd.ai.chatbi.service.chat;

import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.ai.chatbi.auth.impl.XhAccessTokenHelper;
import kd.ai.chatbi.common.config.ChatBiConfig;
import kd.ai.chatbi.common.cons.CBIConstant;
import kd.ai.chatbi.common.constants.ChatBiConstant;
import kd.ai.chatbi.common.entity.ChatRecordGroupModel;
import kd.ai.chatbi.common.entity.ChatRecordModel;
import kd.ai.chatbi.common.enums.ChatServiceEnum;
import kd.ai.chatbi.common.enums.DataAnalysisServiceEnum;
import kd.ai.chatbi.common.exception.CBIErrorEnum;
import kd.ai.chatbi.common.help.AgentCacheHelper;
import kd.ai.chatbi.common.help.ChatHelper;
import kd.ai.chatbi.common.utils.StringUtils;
import kd.ai.chatbi.common.vo.AiChatMessageVO;
import kd.ai.chatbi.dao.ChatRecordMapper;
import kd.ai.chatbi.imrecordcollect.ImRecordCollector;
import kd.ai.chatbi.imrecordcollect.ImRecordCollectorFactory;
import kd.ai.chatbi.service.ChartCollectService;
import kd.ai.chatbi.service.datanalysis.impl.agent.ADrillDownAnalysisService;
import kd.ai.chatbi.servicehelper.ServiceFactory;
import kd.ai.chatbi.utils.LogSanitizer;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.threads.DynamicExecutorService;
import kd.bos.threads.ThreadPools;

/**
 * 聊天服务抽象类
 */
public abstract class AiChatAbstractService {
    private static final Log log = LogFactory.getLog(AiChatAbstractService.class);
    /**
     * readStreamData uses the length of this prefix (five characters) as the offset for cutting
     * each streamed line.
     */
    public static final String StreamPrefix = "data:";

    /**
     * A single pool that every subclass shares; all the async methods in this class submit work
     * here, so the record writes may finish after the request that caused them has returned.
     */
    public static DynamicExecutorService EXECUTOR_HISTORY_SERVICE = ThreadPools.newDynamicExecutorService("chatbi_chat__ThreadPool", 3, 10);
    /**
     * buildImRecord calls toString on this extend entry without a null check, so callers must put
     * it in the extend map before building a record.
     */
    public static final String CHAT_MESSAGE_INPUTTYPE = "messageInputType";


    /**
     * Mutates the message in place, both its extend map and its authConfig, so getExtend() and
     * getAuthConfig() must both be non-null. A new SimpleDateFormat is created on each call
     * because that class is not thread-safe.
     */
    protected void setDifyCommonParams(AiChatMessageVO aiChatMessageVo) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The third-party token is added only when the config flag is true. If fetching it fails,
        // getCallbackAccessToken returns "", so the key is still present.
        if (Boolean.parseBoolean(ChatBiConfig.getConfigValue("cbi_enable_third_app_token","false"))) {
            aiChatMessageVo.getExtend().put("all_access_token", getCallbackAccessToken());
        }
        aiChatMessageVo.getExtend().put("access_token", RequestContext.get().getGlobalSessionId());
        aiChatMessageVo.getExtend().put("chatSessionId", aiChatMessageVo.getSessionId());
        aiChatMessageVo.getExtend().put("query", aiChatMessageVo.getContent());
        aiChatMessageVo.getExtend().put("traceId", RequestContext.get().getTraceId());
        aiChatMessageVo.getExtend().put("requestId", aiChatMessageVo.getRequestId());
        aiChatMessageVo.getExtend().put("query_date", sdf.format(new Date()));
        aiChatMessageVo.getExtend().put("domain", RequestContext.get().getClientFullContextPath());
        // topic_id and chat_type use getOrDefault, so values the caller already supplied win;
        // chat_type falls back to "clear".
        aiChatMessageVo.getExtend().put("topic_id", aiChatMessageVo.getExtend().getOrDefault("topic_id", aiChatMessageVo.getTopicId()));
        aiChatMessageVo.getExtend().put("chat_type", aiChatMessageVo.getExtend().getOrDefault("chat_type", "clear"));
        aiChatMessageVo.getExtend().put("user_role", getUserRole());
        // Uses getUser(false), so the user name sent downstream has the user number appended.
        aiChatMessageVo.setUserName(getUser(false));
        // Unlike topic_id, agent_id is always overwritten with the message's topicId.
        aiChatMessageVo.getExtend().put("agent_id", aiChatMessageVo.getTopicId());
        // A non-blank subChatType takes precedence over chatType, so sub-analysis types reach
        // downstream as the chat type.
        String chatType = StringUtils.isNotBlank(aiChatMessageVo.getSubChatType()) ? aiChatMessageVo.getSubChatType() : aiChatMessageVo.getChatType();
        aiChatMessageVo.getExtend().put("chatType", chatType);
        // The placeholders are expanded and the result is written back into authConfig, so later
        // header-building code sees the resolved string; extend receives the value even when it is
        // blank or null.
        String gatewayAuthConfig = aiChatMessageVo.getAuthConfig().getString("gatewayAuthConfig");
        if (StringUtils.isNotBlank(gatewayAuthConfig)){
            gatewayAuthConfig = getGatewayAuthConfig(gatewayAuthConfig);
            aiChatMessageVo.getAuthConfig().put("gatewayAuthConfig",gatewayAuthConfig);
        }
        aiChatMessageVo.getExtend().put("gatewayAuthConfig",gatewayAuthConfig);
        aiChatMessageVo.getExtend().put("gatewayAuthType",getGatewayAuthType(aiChatMessageVo.getAuthConfig()));
        aiChatMessageVo.getExtend().put("DEBUG", ChatBiConfig.getConfigValue("cbi_dify_enable_debug", "False"));
        // These run last; drill-down results are merged with putAll, so any key they return
        // overrides the values set above.
        addFollowUpParams(aiChatMessageVo);
        addDrillDownParams(aiChatMessageVo);
    }

    /**
     * Maps "2" to "head" and "1" to "url"; anything else, including a missing key, yields "".
     */
    public static String getGatewayAuthType(JSONObject authConfig) {
        String type = authConfig.getString("gatewayAuthType");
        if ("2".equals(type)) {
            // header
            return "head";
        } else if ("1".equals(type)) {
            // url query
            return "url";
        }
        return "";
    }

    /**
     * Template substitution, replacing every occurrence. For example, "token={access_token}"
     * becomes "token=" plus the current global session id, and {user_id} becomes the plain user
     * name without the number. Callers pass only non-blank strings.
     */
    public static String getGatewayAuthConfig(String gatewayAuthConfig) {
        if (gatewayAuthConfig.contains("{user_id}")) {
            gatewayAuthConfig = gatewayAuthConfig.replace("{user_id}", getUser(true));
        }
        if (gatewayAuthConfig.contains("{access_token}")) {
            gatewayAuthConfig = gatewayAuthConfig.replace("{access_token}", RequestContext.get().getGlobalSessionId());
        }
        return gatewayAuthConfig;
    }

    /**
     * Runs only when isFollowUp parses as true (case-insensitive). The chart service is handed the
     * extend map, after which collectId is cached as "true" for the session. Any exception,
     * including a missing collectId, is logged and the message goes on without follow-up data.
     */
    private void addFollowUpParams(AiChatMessageVO aiChatMessageVo) {
        try {
            if (Boolean.parseBoolean(aiChatMessageVo.getExtend().getOrDefault("isFollowUp", "false").toString())){
                ChartCollectService chartCollectService = (ChartCollectService) ServiceFactory.getService("ChartCollectService");
                chartCollectService.queryChartDataByFollowUp(aiChatMessageVo.getExtend());
                AgentCacheHelper.cacheAgentCollect(aiChatMessageVo.getSessionId(),aiChatMessageVo.getExtend().get("collectId").toString(),"true");
            }
        } catch (Exception e) {
            log.error("followUp error", e);
        }
    }

    /**
     * Only the ADD sub-chat type triggers drill-down. A null parameter map is ignored, and
     * failures are logged rather than propagated.
     */
    private void addDrillDownParams(AiChatMessageVO aiChatMessageVo) {
        try {
            if (DataAnalysisServiceEnum.ADD.getType().equals(aiChatMessageVo.getSubChatType())) {
                ADrillDownAnalysisService drillDownAnalysisService = (ADrillDownAnalysisService) ServiceFactory.getService("ADrillDownAnalysisService");
                Map<String, Object> drillDownParams = drillDownAnalysisService.getADrillDownParams(aiChatMessageVo.getExtend());
                if (drillDownParams != null) {
                    aiChatMessageVo.getExtend().putAll(drillDownParams);
                }
            }
        } catch (Exception e) {
            log.error("addDrillDownParams error", e);
        }
    }


    /**
     * 流程类型时设置本地domain和租户编码
     *
     * @param extend
     * @param authConfig
     */
    protected static void setLocalDomain(Map<String, Object> extend, JSONObject authConfig) {
        // Only FLOW-type configs are rewritten; the tenant code falls back to the
        // domain.tenantCode setting when the request has none.
        if (ChatServiceEnum.FLOW.getType().equals(authConfig.getString("type"))) {
            String tenantCode = RequestContext.get().getTenantCode();
            if (StringUtils.isBlank(tenantCode)) {
                tenantCode = ChatBiConfig.getConfigValue("domain.tenantCode");
            }
            extend.put("tenantAlias", tenantCode);
            extend.put("domain", ChatBiConstant.getLocalDomain());
        }
    }


    protected static String getAgentAiHttpUrlWithAssistId(String urlSuffix, JSONObject authConfig, Map<String, String> headers) {
        String domain = authConfig.getString("domain");
        if (RequestContext.get().getClientFullContextPath().contains(domain)) {
            // 本地环境处理
            domain = ChatBiConfig.getConfigValue("cbi_local_url_suffix", "http://localhost:8080/ierp/");
            String tenantCode = RequestContext.get().getTenantCode();
            if (StringUtils.isBlank(tenantCode)) {
                tenantCode = ChatBiConfig.getConfigValue("domain.tenantCode");
            }
            headers.put("tenantAlias", tenantCode);
        }
        return domain.endsWith("/") ? domain + "kapi" + urlSuffix : domain + "/kapi" + urlSuffix;
    }


    /**
     * The same token is sent under two header spellings. X-Request-Id falls back to the trace id
     * when no request id is given.
     */
    protected static Map<String, String> getCommonHeader(JSONObject authConfig, String requestId) {
        Map<String, String> headers = new HashMap<>(8);
        String accessToken = getAccessToken(authConfig);
        headers.put("access_token", accessToken);
        headers.put("accessToken", accessToken);
        if (StringUtils.isNotBlank(requestId)) {
            headers.put("X-Request-Id", requestId);
        } else {
            headers.put("X-Request-Id", RequestContext.get().getTraceId());
        }
        headers.put("clientType", "COSMIC_APP");
        headers.put("Content-Type", "application/json");
        return headers;
    }

    /**
     * 当大模型不应答时，更新请求的停止状态
     *
     * @param requestId
     */
    public void asyncUpdateStopTimeWhenNotAnswer(String requestId) {
        // Returns immediately; the stop flag is written later on the shared pool.
        EXECUTOR_HISTORY_SERVICE.execute(() -> {
            ChatRecordMapper.updateIsStopWhenNotAnswer(requestId);
        });
    }

    /**
     * 异步更新聊天记录
     *
     * @param imRecord
     */
    protected void asyncChatRecord(ChatRecordModel imRecord) {
        // Inside the task, the topic name is resolved before anything is written, so both the
        // group row and the main record carry it.
        log.info("asyncImRecord: " + imRecord.getRequestId());
        EXECUTOR_HISTORY_SERVICE.execute(() -> {
            log.info("asyncChatRecord:{} save {} ", imRecord.getRequestId(), JSONObject.toJSONString(ChatRecordModel.filterFields(imRecord)));
            if (StringUtils.isBlank(imRecord.getTopicName())) {
                // A topic id that is not numeric (for example the string "null") throws here, and
                // the rest of this task is skipped.
                imRecord.setTopicName(getAgentOrTopicName(Long.valueOf(imRecord.getTopicId()), imRecord.getType()));
            }
            syncRecordImGroup(imRecord);
            ChatRecordMapper.insert(imRecord);
            asyncCollectImRecord(imRecord);
            // Must stay last: syncInsertRecordTS overwrites the model's content with the answer,
            // so the main insert and the collectors must run before it.
            syncInsertRecordTS(imRecord);

        });
    }

    /**
     * 收集聊天记录
     *
     * @param imRecord
     */
    private void asyncCollectImRecord(ChatRecordModel imRecord) {
        // The catch sits outside forEach, so an exception in one collector also skips every
        // collector after it.
        try {
            List<ImRecordCollector> collectors = ImRecordCollectorFactory.getCollector();
            if (!collectors.isEmpty()) {
                collectors.forEach(
                        collector -> {
                            collector.collect(imRecord);
                        }
                );
            }
        } catch (Exception e) {
            log.error("asyncCollectImRecord error", e);
        }
    }


    /**
     * 添加分组记录
     *
     * @param imRecord
     */
    protected void syncRecordImGroup(ChatRecordModel imRecord) {
        // One group per session: the question text becomes the group title, and the auth config is
        // stored encoded with Encrypters.
        ChatRecordGroupModel recordGroupModel = new ChatRecordGroupModel();
        recordGroupModel.setUserId(imRecord.getUserId());
        recordGroupModel.setTitle(imRecord.getContent());
        recordGroupModel.setSource(imRecord.getSource());
        recordGroupModel.setGroupId(imRecord.getGroupId());

        recordGroupModel.setAssistantId(imRecord.getAssistantId());
        recordGroupModel.setConfig(Encrypters.encode(imRecord.getAuthConfig()));
        recordGroupModel.setSessionId(imRecord.getSessionId());
        syncImGroupRecord(recordGroupModel);
    }


    /**
     * 插入租户schema下的聊天表（问句和回答各一条）
     *
     * @param imRecord
     */
    protected void syncInsertRecordTS(ChatRecordModel imRecord) {
        // Writes two rows from one model: an ask row with flag "0" holding the question, then an
        // answer row with flag "1" holding ansContent. The model keeps the answer as its content
        // afterwards. If the first insert fails, the second is skipped and the error is only
        // logged.
        try {
            imRecord.setAskOrAnswer("0");
            ChatRecordMapper.insertRecordTS(imRecord);
            imRecord.setAskOrAnswer("1");
            imRecord.setContent(imRecord.getAnsContent());
            ChatRecordMapper.insertRecordTS(imRecord);
        } catch (Exception exception) {
            log.error("syncInsertRecordTS-error:" + exception);
        }

    }


    protected void syncImGroupRecord(ChatRecordGroupModel imRecordGroup) {
        try {
            // Inserts the group only when no group exists yet for the session; an existing group
            // is left unchanged.
            ChatRecordGroupModel imRecordGroup1 = ChatRecordMapper.queryGroupBySessionId(imRecordGroup.getSessionId());
            if (imRecordGroup1 == null) {
                imRecordGroup.setCreateTime(new Date());
                imRecordGroup.setUpdateTime(new Date());
                ChatRecordMapper.insertGroup(imRecordGroup);
            }
        } catch (Exception exception) {
            log.error("syncImGroupRecord-error:{}", exception.getMessage(), exception);
        }
    }

    /**
     * 异步更新聊天记录的引申问句
     *
     * @param requestId
     * @param referralQuestion
     */
    protected void asyncChatReferralQuestion(String requestId, String referralQuestion) {
        EXECUTOR_HISTORY_SERVICE.execute(() -> {
            ChatRecordMapper.updateRepeatRequestReferralQuestion(requestId, referralQuestion);
        });
    }

    /**
     * 构建聊天记录
     *
     * @param aiChatMessageVO
     * @return ImRecord
     */
    protected ChatRecordModel buildImRecord(AiChatMessageVO aiChatMessageVO) {
        // Besides building the record, this resets the message's history and sets its userName,
        // userId and traceId. It returns null only for empty content; on any other failure the
        // error is logged and a partly filled record is returned.
        ChatRecordModel imRecord = new ChatRecordModel();
        aiChatMessageVO.setHistory(new StringBuilder());
        aiChatMessageVO.setUserName(getUser(Boolean.FALSE));
        try {
            // history and userName are already set on the message even when null is returned here.
            if (StringUtils.isEmpty(aiChatMessageVO.getContent())) {
                return null;
            }
            imRecord.setSource("web");
            imRecord.setType(aiChatMessageVO.getType());
            imRecord.setMessageInputType(aiChatMessageVO.getExtend().get(CHAT_MESSAGE_INPUTTYPE).toString());
            imRecord.setTraceId(RequestContext.get().getTraceId());
            imRecord.setGroupId(aiChatMessageVO.getGroupId());
            imRecord.setSessionId(aiChatMessageVO.getSessionId());
            imRecord.setGroupId(aiChatMessageVO.getGroupId());
            imRecord.setUserId(String.valueOf(RequestContext.get().getCurrUserId()));
            imRecord.setUserName(aiChatMessageVO.getUserName());
            imRecord.setCreateTime(new Date());
            imRecord.setAiSessionId(aiChatMessageVO.getAiSessionId());
            imRecord.setRequestId(aiChatMessageVO.getRequestId());
            if (aiChatMessageVO.getAuthConfig() != null) {
                imRecord.setAuthConfig(aiChatMessageVO.getAuthConfig().toJSONString());
            }
            String assistantId = aiChatMessageVO.getAssistantId();
            imRecord.setAssistantId(assistantId);
            imRecord.setAskTime(new Date());
            // The message content arrives base64-encoded and is stored decoded.
            imRecord.setContent(ChatHelper.base64Decoder(aiChatMessageVO.getContent()));
            Map<String, Object> extend = aiChatMessageVO.getExtend();
            if (null != extend) {
                imRecord.setDialogueType(String.valueOf(extend.get(CHAT_MESSAGE_INPUTTYPE)));
                imRecord.setTopicId(String.valueOf(aiChatMessageVO.getTopicId()));
                imRecord.setExtend(extend.toString());
            }
            // A requery marks the earlier request as repeated, synchronously on the calling
            // thread.
            if (StringUtils.isNotBlank(aiChatMessageVO.getRequeryId())) {
                imRecord.setRequeryId(aiChatMessageVO.getRequeryId());
                ChatRecordMapper.updateFrepeatrequest(aiChatMessageVO.getRequeryId(), imRecord.getUserId());
            }
            aiChatMessageVO.setUserId(imRecord.getUserId());
            aiChatMessageVO.setTraceId(imRecord.getTraceId());
            imRecord.setServiceType(aiChatMessageVO.getServiceType());
        } catch (Exception exception) {
            log.error("buildImRecord-error:{}", exception.getMessage(), exception);
        }
        return imRecord;
    }

    /**
     * 获取 KAPI 请求需要的accessToken
     *
     * @param jsonObject
     * @return
     */
    protected static String getAccessToken(JSONObject jsonObject) {
        // The token request is built from five authConfig fields; getCallbackAccessToken builds an
        // object of the same shape.
        Map<String, Object> params = new HashMap<String, Object>(8);
        params.put("domain", jsonObject.getString("domain"));
        params.put("phone", jsonObject.getString("phone"));
        params.put("appId", jsonObject.getString("appId"));
        params.put("appSecret", jsonObject.getString("appSecret"));
        params.put("accountId", jsonObject.getString("accountId"));
        XhAccessTokenHelper xhAccessTokenHelper = (XhAccessTokenHelper) ServiceFactory.getService("XhAccessTokenHelper");
        String accessToken = xhAccessTokenHelper.getAccessToken(params);
        return accessToken;
    }

    /**
     * @param data 返回报文 data:json
     * @return
     */
    public String readStreamData(String data) {
        // Strips the first five characters without checking that they are "data:". For example,
        // "data:{\"a\":1}" gives "{\"a\":1}", while a blank line or a bare "data:" is logged and
        // gives "".
        if (StringUtils.isBlank(data) || data.length() <= StreamPrefix.length()) {
            log.info("readStreamData:{}", data);
            return "";
        }
        return data.substring(StreamPrefix.length());
    }

    /**
     * AI Agent 应用出错
     */
    protected List<String> aiAgentErrors = Arrays.stream("gai.engine.001114,gai.engine.001115,gai.engine.001116,gai.engine.001117,gai.engine.001118".split(",")).collect(Collectors.toList());

    /**
     * AI Agent 应用出错
     *
     * @param errorCode
     * @return
     */
    protected CBIErrorEnum aiAgentError(String errorCode) {
        // Both 001118 and any unknown code map to CHAT_ASSISTANT_ERROR. A null code throws, as
        // switching on a null String does.
        switch (errorCode) {
            case "gai.engine.001114":
                return CBIErrorEnum.CHAT_ASSISTANT_NOT_ERROR;
            case "gai.engine.001115":
                return CBIErrorEnum.CHAT_ASSISTANT_FORBIDDEN_ERROR;
            case "gai.engine.001116":
                return CBIErrorEnum.CHAT_ASSISTANT_NO_AUTH_ERROR;
            case "gai.engine.001117":
                return CBIErrorEnum.CHAT_ASSISTANT_NO_ACCESS_ERROR;
            case "gai.engine.001118":
                return CBIErrorEnum.CHAT_ASSISTANT_ERROR;
            default:
                return CBIErrorEnum.CHAT_ASSISTANT_ERROR;
        }
    }

    /**
     * 获取回调使用的accessToken
     *
     * @return
     */
    protected String getCallbackAccessToken() {
        // The domain comes from config, falling back to the client context path. A fixed default
        // phone is used when the user has none. The phone and the secret are masked before
        // logging. Any failure yields "" instead of an exception.
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("domain", ChatBiConfig.getConfigValue("cbi_sys_k8s_domain", RequestContext.get().getClientFullContextPath()));
            jsonObject.put("phone", Optional.ofNullable(getUserPhoneFromBosUser()).orElse("17299999999"));
            jsonObject.put("appId", ChatBiConfig.getConfigValue("cbi_sys_appId", "cbi"));
            jsonObject.put("appSecret", ChatBiConfig.getConfigValue("cbi_sys_appSecret", ""));
            jsonObject.put("accountId", RequestContext.get().getAccountId());
            List<String> sensitiveKeys = Arrays.asList("phone", "appSecret");
            String safeLog = LogSanitizer.toSafeJson(jsonObject, sensitiveKeys);
            log.info("getCallbackAccessToken-jsonObject:{}", safeLog);
            return getAccessToken(jsonObject);
        } catch (Exception ex) {
            log.error("getCallbackAccessToken-error:{}", ex.getMessage(), ex);
            return "";
        }
    }

    /**
     * true gives the bare user name. false appends the user number with no separator, for example
     * "user" and "0001" give "user0001"; a blank number adds nothing.
     */
    protected static String getUser(Boolean isNotNeedNumber) {
        if (Boolean.TRUE.equals(isNotNeedNumber)) {
            return RequestContext.get().getUserName();

        }
        String number = getUserNumber();
        return RequestContext.get().getUserName() + (StringUtils.isNotBlank(number) ? number : "");
    }

    protected static String getUserPhoneFromBosUser() {
        String formId = "bos_user";
        // Loads the current user's bos_user record; returns null when there is none.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(Long.valueOf(RequestContext.get().getCurrUserId()), formId);
        if (dynamicObject != null) {
            return dynamicObject.getString("phone");
        }
        return null;
    }


    protected String getAgentOrTopicName(Long topicId, String type) {
        // ChatHelper.isAgent decides the source: the agent table for agents, the scheme table
        // otherwise.
        return ChatHelper.isAgent(type) ? getAgentName(topicId) : getTopicName(topicId);
    }

    /**
     * 获取智能体名称
     *
     * @param topicId
     * @return
     */
    protected String getAgentName(Long topicId) {
        String queryId = "SELECT fid,fname FROM t_cbi_agent_base where fid = ?";
        // Reads only the first matching row; returns null when no agent has this id.
        return DB.query(CBIConstant.DB_ROUTE, queryId, new Object[]{topicId}, resultSet -> {
            String name = null;
            if (resultSet.next()) {
                name = resultSet.getString("fname");
            }
            return name;
        });
    }

    /**
     * 获取主题名称
     *
     * @param topicId
     * @return
     */
    protected String getTopicName(Long topicId) {
        String queryId = "SELECT fid,fname FROM t_gai_cbi_single_scheme where fid = ?";
        // Same single-row lookup against the scheme table; null when absent.
        return DB.query(CBIConstant.DB_ROUTE, queryId, new Object[]{topicId}, resultSet -> {
            String name = null;
            if (resultSet.next()) {
                name = resultSet.getString("fname");
            }
            return name;
        });
    }

    protected static String getUserNumber() {
        String queryId = "select fnumber from t_sec_user where fid = ?";
        // Queried on the system route rather than the ChatBI route; null when the user row is
        // missing.
        return DB.query(CBIConstant.DB_ROUTE_SYS, queryId, new Object[]{Long.valueOf(RequestContext.get().getCurrUserId())}, resultSet -> {
            String number = null;
            if (resultSet.next()) {
                number = resultSet.getString("fnumber");
            }
            return number;
        });
    }


    /**
     * Never returns normally. A KDBizException is rethrown unchanged; any other exception is
     * replaced by a generic SERVICE_ERROR, and the original cause is not attached.
     */
    protected void error(Exception e) {
        if (e instanceof KDBizException) {
            throw (KDBizException) e;
        } else {
            throw new KDBizException(
                    new ErrorCode(
                            CBIErrorEnum.SERVICE_ERROR.getErrorCode(),
                            CBIErrorEnum.SERVICE_ERROR.getMessage()
                    ), new Object[0]);
        }
    }

    /**
     * The role is the orgname of the current user's chatbi_role_config entry; "" is returned when
     * there is no entry or the lookup throws.
     */
    protected String getUserRole() {
        try {
            String formId = "chatbi_role_config";
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(formId, new QFilter[]{new QFilter("userid", "=", Long.valueOf(RequestContext.get().getCurrUserId()))});
            if (dynamicObject == null) {
                return "";
            }
            return dynamicObject.getString("orgname");
        } catch (Exception e) {
            log.error("getUserRole-error:{}", e.getMessage(), e);
        }
        return "";
    }


}
