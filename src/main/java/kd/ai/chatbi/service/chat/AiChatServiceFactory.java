/*
 * Picks the chat service implementation for an incoming message by resolving a connection config
 * and reading its "type" field. getAiChatService calls getServiceType. When the message has no
 * topic id, getServiceType reuses the config of an earlier request through historyRecord.
 * Otherwise it checks that the topic or agent exists and that the user may view it. It then loads
 * the config, either from the assistant connection tables via getAuthConfig or from ChatBiConfig
 * via getOtherAuthConfig. The config may be merged with analysis settings or compared against the
 * session's saved config. The message VO is mutated along the way: its topic id, auth config and
 * service type are all set here.
 */
package kd.ai.chatbi.service.chat;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.ai.chatbi.common.config.ChatBiConfig;
import kd.ai.chatbi.common.cons.CBIConstant;
import kd.ai.chatbi.common.entity.ChatRecordGroupModel;
import kd.ai.chatbi.common.entity.ChatRecordModel;
import kd.ai.chatbi.common.enums.ChatServiceEnum;
import kd.ai.chatbi.common.enums.DataAnalysisServiceEnum;
import kd.ai.chatbi.common.exception.CBIErrorEnum;
import kd.ai.chatbi.common.help.AiChatCacheHelper;
import kd.ai.chatbi.common.help.ChatHelper;
import kd.ai.chatbi.common.utils.MapUtils;
import kd.ai.chatbi.common.utils.ORMUtil;
import kd.ai.chatbi.common.utils.StringUtils;
import kd.ai.chatbi.common.vo.AiChatMessageVO;
import kd.ai.chatbi.dao.ChatRecordMapper;
import kd.ai.chatbi.service.TopicService;
import kd.ai.chatbi.service.agent.AgentInfoService;
import kd.ai.chatbi.servicehelper.ServiceFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.PermissionService;

public class AiChatServiceFactory {
    private static final Log log = LogFactory.getLog(AiChatServiceFactory.class);

    /**
     * Maps the resolved type to a service class name: agent and flow types map to their own
     * services, and every other value goes to the DIFY service. That includes null, which
     * historyRecord returns when nothing is found. The instance comes from the container as a
     * singleton keyed by class name.
     */
    public static AiChatService getAiChatService(AiChatMessageVO aiChatMessageVO) {
        String className ="";
        String serviceType = getServiceType(aiChatMessageVO);
        if (ChatServiceEnum.AGENT.getType().equals(serviceType))
            className= ChatServiceEnum.AGENT.getServiceName();
        else if (ChatServiceEnum.FLOW.getType().equals(serviceType))
            className= ChatServiceEnum.FLOW.getServiceName();
        else
            className= ChatServiceEnum.DIFY.getServiceName();
        // This can store null when no history or cached config was found, even though a DIFY
        // service is still returned.
        aiChatMessageVO.setServiceType(serviceType);
        return (AiChatService) TypesContainer.getOrRegisterSingletonInstance(className);
    }

    /**
     * Steps run in a fixed order: the topic id is filled in, history is used when the id is empty,
     * permission is checked, the config is loaded, then it is either merged or checked against the
     * session. Long.valueOf on the topic id throws for non-numeric ids before any lookup happens.
     */
    public static String getServiceType(AiChatMessageVO aiChatMessageVO){


        // 主题id为空时取扩展参数中的topic_id
        if (StringUtils.isBlank(aiChatMessageVO.getTopicId()) && aiChatMessageVO.getExtend().get("topic_id") != null){
            // A topic_id from the extension map is only used when the VO's own topic id is blank.
            aiChatMessageVO.setTopicId(aiChatMessageVO.getExtend().get("topic_id").toString());
        }

        //如果主题id为空，按历史记录取连接配置
        if (StringUtils.isEmpty(aiChatMessageVO.getTopicId()))
            return historyRecord(aiChatMessageVO);

        if (StringUtils.isEmpty(aiChatMessageVO.getTopicId())) {
            log.error("getServiceType-error:{}", "未找到智能体id");
            throw new KDBizException(new ErrorCode(CBIErrorEnum.PARA_ERROR.getErrorCode(), CBIErrorEnum.PARA_ERROR.getMessage()));
        }

        //校验是否有权限
        checkAgentOrTopicAuth(Long.valueOf(aiChatMessageVO.getTopicId()),aiChatMessageVO.getType());

        // 非追问或非智能体时按正常流程取连接配置
        Boolean isNormal = !Boolean.parseBoolean(aiChatMessageVO.getExtend().getOrDefault("isFollowUp", "false").toString())
                             || !ChatHelper.isAgent(aiChatMessageVO.getType());

        // isNormal is false only when the extension flag isFollowUp parses as "true" and the type
        // is an agent. For example, isFollowUp="true" with an agent type goes to
        // getOtherAuthConfig, which then returns the follow-up config. isFollowUp="true" with a
        // topic type still uses getAuthConfig.
        JSONObject topicAuthConfig = isNormal ? getAuthConfig(Long.valueOf(aiChatMessageVO.getTopicId()),aiChatMessageVO.getType())
                : getOtherAuthConfig(aiChatMessageVO);

        // getAuthConfig throws instead of returning null, so this branch is reached when the
        // ChatBiConfig value is empty and parses to null.
        if (topicAuthConfig == null) {
            log.warn("getServiceType-error:{}", "未找到智能体连接参数配置");
            throw new KDBizException(new ErrorCode(CBIErrorEnum.CHAT_AUTH_ERROR.getErrorCode(), CBIErrorEnum.CHAT_AUTH_ERROR.getMessage()));
        }

        // 归因预测拼参数
        if (aiChatMessageVO.getExtend().get("analysisType") != null
                && !DataAnalysisServiceEnum.agentAnalysis.contains(aiChatMessageVO.getExtend().get("analysisType").toString())) {
            // Analysis requests merge extra config into the topic config and skip the session
            // consistency check below.
            addAnalyticsAuthConfig(aiChatMessageVO, topicAuthConfig);
        } else {
            //系统参数变动校验
            ChatRecordGroupModel chatRecordGroupModel = ChatRecordMapper.queryGroupBySessionId(aiChatMessageVO.getSessionId());
            // The session's stored config string must equal the freshly serialized config. Any
            // change to the connection row after the session started, such as a new apikey, makes
            // the strings differ and forces the user to open a new session.
            if (chatRecordGroupModel != null
                && chatRecordGroupModel.getConfig() != null
                && !topicAuthConfig.toJSONString().equals(chatRecordGroupModel.getConfig())) {
                log.error("config-updateauth:{}:session:{}", topicAuthConfig.get("id"), aiChatMessageVO.getSessionId());
                throw new KDBizException(new ErrorCode(CBIErrorEnum.SERVICE_COMMON_ERROR.getErrorCode(), "系统参数变动，请新建话题继续聊天"));
            }
        }

        // The chosen service reads its connection settings from this field on the VO.
        aiChatMessageVO.setAuthConfig(topicAuthConfig);
        return topicAuthConfig.getString("type");
    }

    /**
     * Analysis types listed here read the attribution config key; all other non-agent analysis
     * types read the prediction key.
     */
    private static List<DataAnalysisServiceEnum> attrbutions = Lists.newArrayList(DataAnalysisServiceEnum.ADA, DataAnalysisServiceEnum.TDA);

    /**
     * Agent messages take the first branch whatever the analysis type, using the prediction config
     * with a default of workflowid 10001 and the flow type. putAll overwrites matching keys such
     * as type and workflowid, so the service type returned by getServiceType follows the analysis
     * config rather than the topic's connection row.
     */
    private static void addAnalyticsAuthConfig(AiChatMessageVO aiChatMessageVO, JSONObject topicAuthConfig) {
        JSONObject attributionDifyConfig = null;

        DataAnalysisServiceEnum dataAnalysisServiceEnum = DataAnalysisServiceEnum.getByType(aiChatMessageVO.getExtend().get("analysisType").toString());

        if ("agent".equals(aiChatMessageVO.getType())) {
            attributionDifyConfig = JSONObject.parseObject(ChatBiConfig.getConfigValue("cbi_prediction_dify_config", JSONObject.toJSONString(MapUtils.of("workflowid", "10001", "type", ChatServiceEnum.FLOW.getType()))));
        } else if (attrbutions.contains(dataAnalysisServiceEnum)) {
            attributionDifyConfig = JSONObject.parseObject(ChatBiConfig.getConfigValue("cbi_attribution_dify_config", ""));
        } else{
            attributionDifyConfig = JSONObject.parseObject(ChatBiConfig.getConfigValue("cbi_prediction_dify_config", ""));
        }

        topicAuthConfig.putAll(attributionDifyConfig);
    }

    /**
     * Resolves the config without a topic id. The persisted record for the request id is used
     * first, then the cached VO for the same request id. Returns null when neither exists.
     */
    private static String historyRecord(AiChatMessageVO aiChatMessageVO){
        ChatRecordModel chatRecordModel = ChatRecordMapper.queryByRequestId(aiChatMessageVO.getRequestId());
        JSONObject authConfig = null;
        if (chatRecordModel != null){
            //校验是否同一用户
            if (!String.valueOf(RequestContext.get().getCurrUserId()).equals(chatRecordModel.getUserId())) {
                log.warn("getServiceType-error:{}", RequestContext.get().getCurrUserId(), chatRecordModel.getUserId());
                throw new KDBizException(new ErrorCode(CBIErrorEnum.CHAT_AUTH_USER_ERROR.getErrorCode(), CBIErrorEnum.CHAT_AUTH_USER_ERROR.getMessage()));
            }

            ChatRecordGroupModel chatRecordGroupModel = ChatRecordMapper.queryGroupById(chatRecordModel.getGroupId());
            // The group record stores the config as a JSON string, the same string that
            // getServiceType compares against for session consistency.
            authConfig = JSONObject.parseObject(chatRecordGroupModel.getConfig());
        }else{
            // This is reached only when no persisted record matches the request id.
            AiChatMessageVO aiChatVo = AiChatCacheHelper.getAiChatVo(aiChatMessageVO.getRequestId());
            if (aiChatVo != null) {
                authConfig = aiChatVo.getAuthConfig();
            }
        }
        if (authConfig != null) {
            aiChatMessageVO.setAuthConfig(authConfig);
            return  authConfig.getString("type");
        }else{
            return null;
        }
    }

    /**
     * 获取快捷分析和洞察分析二次提问的配置参数
     * @param aiChatMessageVO
     * @return
     */
    public static JSONObject getOtherAuthConfig(AiChatMessageVO aiChatMessageVO){
        // Inside getServiceType this method is called only when isFollowUp is true, so that call
        // always takes the follow-up branch. Its default is workflowid 10004 with the flow type.
        if (Boolean.parseBoolean(aiChatMessageVO.getExtend().getOrDefault("isFollowUp", "false").toString()))
           return JSONObject.parseObject(ChatBiConfig.getConfigValue("cbi_chat_followup_config", JSONObject.toJSONString(MapUtils.of("workflowid", "10004", "type", ChatServiceEnum.FLOW.getType()))));
        else
           return JSONObject.parseObject(ChatBiConfig.getConfigValue("cbi_chat_insight_analysis_config", ""));
    }

    /**
     * The same id is treated as an agent id or a topic id depending on the message type.
     */
    private static void checkAgentOrTopicAuth(Long agentId,String type)  {
        if (ChatHelper.isAgent(type)){
            checkAgentAuth(agentId);
        }else{
            checkTopicAuth(agentId);
        }
    }

    /**
     * Existence is checked before permission, so a missing topic reports CHAT_TOPIC_ERROR rather
     * than USER_AUTH_ERROR.
     */
    private static void checkTopicAuth(Long topicId)  {
        // 校验主题是否存在
        TopicService topicService = (TopicService) ServiceFactory.getService("TopicService");
        if (topicService.queryTopic(topicId) == null)
            throw new KDBizException(new ErrorCode(CBIErrorEnum.CHAT_TOPIC_ERROR.getErrorCode(), CBIErrorEnum.CHAT_TOPIC_ERROR.getMessage()));

        //校验是否有权限
        PermissionService permissionService = (PermissionService) kd.bos.service.ServiceFactory.getService(PermissionService.class);
        // The user's view-permission filter is combined with the id filter, so an empty result
        // means the topic exists but is not visible to this user.
        QFilter chatbiFilter = permissionService.getViewPermFilter(RequestContext.get().getCurrUserId(), "chatbi", "gai_cbi_theme_singledata");
        QFilter topic = new QFilter("id", "=", topicId);

        List<QFilter> filters = new ArrayList<>();
        filters.add(chatbiFilter);
        filters.add(topic);
        DynamicObjectCollection topicResults = ORMUtil.queryData("gai_cbi_theme_singledata", "id,name", filters, false);
        if (topicResults==null || topicResults.size()==0)
            throw new KDBizException(new ErrorCode(CBIErrorEnum.USER_AUTH_ERROR.getErrorCode(), CBIErrorEnum.USER_AUTH_ERROR.getMessage()));
    }

    /**
     * Mirrors checkTopicAuth against the agent base entity; a missing agent also reports
     * CHAT_TOPIC_ERROR.
     */
    private static void checkAgentAuth(Long agentId)  {

        // 校验有没有配置智能体
        AgentInfoService agentService = (AgentInfoService) ServiceFactory.getService("AgentInfoService");
        if (agentService.queryAgent(agentId) == null)
            throw new KDBizException(new ErrorCode(CBIErrorEnum.CHAT_TOPIC_ERROR.getErrorCode(), CBIErrorEnum.CHAT_TOPIC_ERROR.getMessage()));

        //校验是否有权限
        PermissionService permissionService = (PermissionService) kd.bos.service.ServiceFactory.getService(PermissionService.class);
        QFilter chatbiFilter = permissionService.getViewPermFilter(RequestContext.get().getCurrUserId(), "chatbi", "cbi_agent_base");
        QFilter topic = new QFilter("id", "=", agentId);

        List<QFilter> filters = new ArrayList<>();
        filters.add(chatbiFilter);
        filters.add(topic);

        DynamicObjectCollection topicResults = ORMUtil.queryData("cbi_agent_base", "id,name", filters, false);
        if (topicResults==null || topicResults.size()==0)
            throw new KDBizException(new ErrorCode(CBIErrorEnum.USER_AUTH_ERROR.getErrorCode(), CBIErrorEnum.USER_AUTH_ERROR.getMessage()));
    }

    /**
     * 获取主题对应的参数
     *
     * @param topicId
     * @return
     */
    public static JSONObject getAuthConfig(Long topicId, String type) {
        // Every query below shares this column list, so setTopicAuthConfig can map any of their
        // rows the same way.
        String querySql = "SELECT a.fid,a.ftype,a.fdomain,a.fapikey_enp,a.fapikey,a.faccountid,a.fappid,a.fphone,a.fassistantnumber," +
                "a.frealnumcheck,a.fappsecret_enp,a.fappsecret,a.fgatewayauthtype,a.fgatewayauthconfig_enp,a.fgatewayauthconfig,fworkflowid,a.fispreset FROM " +
                "t_gai_cbi_assistant_conn a";

        JSONObject res;
        String sql;
        if (ChatHelper.isAgent(type)) {
            //智能体先查具体的智能体
            String sql1 = querySql + " left join t_gai_cbi_assistant_agent b on a.fentryid = b.fentryid where b.fbasedataid = ? " +
                    " and a.fadapt !='basic' and a.fenable = '1'  ";
            // The specific lookup joins connection rows to the agent entries by fentryid and keeps
            // only enabled, non-basic rows. If several rows match, the loop keeps the last one.
            res = DB.query(CBIConstant.DB_ROUTE, sql1, new Object[]{topicId}, resultSet -> {
                JSONObject data = null;
                while (resultSet.next()) {
                    data = setTopicAuthConfig(resultSet);
                }

                return data;
            });
        } else {
            //主题先查是否有配置具体的主题
            sql = querySql + " left join t_gai_cbi_assistant_theme b on a.fentryid = b.fentryid where b.fbasedataid = ? " +
                    " and a.fadapt !='basic' and a.fenable = '1' ";

            res = DB.query(CBIConstant.DB_ROUTE, sql, new Object[]{topicId}, resultSet -> {
                JSONObject data = null;
                while (resultSet.next()) {
                    data = setTopicAuthConfig(resultSet);
                }

                return data;
            });
        }

        //智能体和主题没找到具体配置时用通用配置
        if (res == null) {
            // The generic fallback applies only when no specific row matched.
            if (ChatHelper.isAgent(type)) {
                sql = querySql + " where a.fadapt ='agents' and a.fenable = '1' ";
                // Non-preset rows win over preset ones, and within each kind the last row read
                // wins. For example, rows read as preset P, custom C1, custom C2 return C2; rows
                // P1, P2 with no custom row return P2.
                res = DB.query(CBIConstant.DB_ROUTE, sql, null, resultSet -> {
                    JSONObject data = null;
                    JSONObject  dataPreset = null;
                    while (resultSet.next()) {
                        String fispreset = resultSet.getString("fispreset");
                        if ("1".equals(fispreset)) {
                            dataPreset = setTopicAuthConfig(resultSet);
                        }else {
                            data = setTopicAuthConfig(resultSet);
                        }
                    }

                    return data==null? dataPreset : data;
                });
            } else {
                // Topics fall back to enabled basic rows, again keeping the last row read.
                sql = querySql + " where a.fadapt ='basic' and a.fenable = '1' ";
                res = DB.query(CBIConstant.DB_ROUTE, sql, null, resultSet -> {
                    JSONObject data = null;
                    while (resultSet.next()) {
                        data = setTopicAuthConfig(resultSet);
                    }

                    return data;
                });
            }
        }
        if (res == null) {
            log.info("getDifyAuthConfig-error:{}", "未找到可用的任务流连接配置");
            // The error message template is filled with an agent or topic label, chosen by type.
            throw new KDBizException(new ErrorCode(CBIErrorEnum.CHAT_AUTH_ERROR.getErrorCode(), String.format(CBIErrorEnum.CHAT_AUTH_ERROR.getMessage(),
                    ChatHelper.isAgent(type) ? "智能体" : "主题")));
        }

        return res;
    }


    /**
     * Builds the config map that every service reads, mapping database columns to fixed keys. Each
     * of the three secrets prefers the decoded encrypted column and falls back to the plain column
     * only when decoding yields an empty string.
     */
    private static JSONObject setTopicAuthConfig(ResultSet resultSet) throws SQLException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", resultSet.getLong("fid"));
        jsonObject.put("type", resultSet.getString("ftype"));
        jsonObject.put("domain", resultSet.getString("fdomain"));
        jsonObject.put("gatewayAuthType", resultSet.getString("fgatewayauthtype"));
        String gwaConfig = Encrypters.decode(resultSet.getString("fgatewayauthconfig_enp"));
        if (StringUtils.isEmpty(gwaConfig)) {
            gwaConfig = resultSet.getString("fgatewayauthconfig");
        }
        jsonObject.put("gatewayAuthConfig", gwaConfig);
        String apiKey = Encrypters.decode(resultSet.getString("fapikey_enp"));
        if (StringUtils.isEmpty(apiKey)) {
            apiKey = resultSet.getString("fapikey");
        }
        jsonObject.put("apikey", apiKey);
        jsonObject.put("phone", resultSet.getString("fphone"));
        jsonObject.put("accountId", resultSet.getString("faccountid"));
        jsonObject.put("appId", resultSet.getString("fappid"));
        jsonObject.put("realnumcheck", resultSet.getString("frealnumcheck"));
        String appSecret = Encrypters.decode(resultSet.getString("fappsecret_enp"));
        if (StringUtils.isEmpty(appSecret)) {
            appSecret = resultSet.getString("fappsecret");
        }
        jsonObject.put("appSecret", appSecret);
        jsonObject.put("assistantId", resultSet.getString("fassistantnumber"));
        jsonObject.put("workflowid", resultSet.getString("fworkflowid"));
        return jsonObject;
    }
}
