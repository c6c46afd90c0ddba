/*
 * Runs a chat turn through a configured workflow and streams its output to the caller's writer.
 * chat first caches a session id from SeedService under a per-user key and a per-request key, then
 * fills the common parameters and resolves the workflow id from the auth config. It then hands
 * everything to a FlowEngineRunner. After the run, or after a failure that only sets the error
 * flag, it writes the chat record when history is enabled and drops the per-request cache key.
 * chatStop only queues the request id in AiChatCacheHelper.
 */
package kd.ai.chatbi.service.chat.impl;

import com.alibaba.fastjson.JSONObject;
import com.kingdee.seed.service.SeedService;

import java.io.PrintWriter;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

import kd.ai.chatbi.common.entity.ChatRecordModel;
import kd.ai.chatbi.common.enums.DataAnalysisServiceEnum;
import kd.ai.chatbi.common.help.AiChatCacheHelper;
import kd.ai.chatbi.common.utils.MapUtils;
import kd.ai.chatbi.common.vo.AiChatMessageVO;
import kd.ai.chatbi.engine.FlowEngineRunner;
import kd.ai.chatbi.engine.WorkflowManagerService;
import kd.ai.chatbi.service.chat.AiChatAbstractService;
import kd.ai.chatbi.service.chat.AiChatService;
import kd.ai.chatbi.utils.CacheUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class FlowAiChatService extends AiChatAbstractService implements AiChatService {

    private static final Log log = LogFactory.getLog(DifyAiChatService.class);

    @Override
    public Object newSession(AiChatMessageVO aiChatMessageVo) {
        // The id is a random UUID with its four hyphens stripped, so it is always 32 hex
        // characters.
        return MapUtils.of("sessionId", UUID.randomUUID().toString().replace("-", ""));
    }

    @Override
    public void chat(AiChatMessageVO aiChatMessageVo, PrintWriter printWriter) {
        //开始调用
        log.info("flowchat-requestId:{}",aiChatMessageVo.getRequestId());
        // Built before the try so the record exists for the history write even when setup throws.
        ChatRecordModel chatRecordModel = buildImRecord(aiChatMessageVo);

        try {
            setCbbSessionId(aiChatMessageVo);
            // 设置dify公共参数
            setDifyCommonParams(aiChatMessageVo);
            // The conversation id is looked up in the cache by session id, and responses are
            // requested in streaming mode.
            Map<String, Object> sysParams = MapUtils.of("conversation_id", AiChatCacheHelper.getDifyCoversationId(aiChatMessageVo.getSessionId()), "query", aiChatMessageVo.getContent(), "user", getUser(false), "response_mode", "streaming");
            // 通过配置的number来获取远程应用的id
            String workflowId = getWorkflowId(aiChatMessageVo);
            // A blank id ends the turn with only a warning: no record is written and the request
            // cache key is left to expire after 600 seconds.
            if (StringUtils.isBlank(workflowId)) {
                log.warn("flowchat-workflowId is null");
                return;
            }
            FlowEngineRunner runner = new FlowEngineRunner(aiChatMessageVo, printWriter, aiChatMessageVo.getContent(), aiChatMessageVo.getExtend(), sysParams, "", workflowId);
            runner.start();
        }catch (Exception e) {
            // Errors are not rethrown; the flag makes the history record below carry isError true.
            log.error("flowchat-error-requestId:{}：{}",aiChatMessageVo.getRequestId(),e);
            aiChatMessageVo.setError(true);
        }
        if (aiChatMessageVo.getRecordHistory()) {
            chatRecordModel.setIsError(aiChatMessageVo.isError());
            chatRecordModel.setAnswerBeginTime(aiChatMessageVo.getBeginAskDate());
            chatRecordModel.setAnswerEndTime(new Date());
            // The stored answer is the message's accumulated history text at this point.
            chatRecordModel.setAnsContent(aiChatMessageVo.getHistory().toString());
            asyncChatRecord(chatRecordModel);
        }
        // Only the request key is removed; the per-user key set in setCbbSessionId stays until its
        // 600 second expiry.
        CacheUtils.remove("maas_scene_key", "CHATBI_CHAT_ri_" + aiChatMessageVo.getRequestId());
    }

    /**
     * Resolution order is attrWorkflowNumber first, then workflowid, then workflowNumber.
     * attrWorkflowNumber is used only when the message type is not agent and it carries an
     * analysisType outside the agent analysis set. For example, type chat, such an analysisType
     * and an attrWorkflowNumber resolving to 42 returns 42. If that lookup gives null, the later
     * keys are tried.
     */
    private String getWorkflowId(AiChatMessageVO aiChatMessageVo) {
        try {
            if(!"agent".equals(aiChatMessageVo.getType()) && aiChatMessageVo.getExtend()!=null && aiChatMessageVo.getExtend().get("analysisType")!=null
                        && !DataAnalysisServiceEnum.agentAnalysis.contains(aiChatMessageVo.getExtend().get("analysisType"))
                        && StringUtils.isNotBlank(aiChatMessageVo.getAuthConfig().getString("attrWorkflowNumber"))) {
                Long workflowId = WorkflowManagerService.getWorkflowIdByNumber(aiChatMessageVo.getAuthConfig().getString("attrWorkflowNumber"));
                if (workflowId != null) {
                    return String.valueOf(workflowId);
                }
            }

            String workflowid = aiChatMessageVo.getAuthConfig().getString("workflowid");
            if (StringUtils.isBlank(workflowid)) {
                Long numberWorkflowId = WorkflowManagerService.getWorkflowIdByNumber(aiChatMessageVo.getAuthConfig().getString("workflowNumber"));
                workflowid = numberWorkflowId == null ? null : String.valueOf(numberWorkflowId);
            }
            log.info("flowchat-workflowid:{}",workflowid);
            return workflowid;
        }catch (Exception e){
            // Any exception, such as a missing auth config, yields null, which chat treats as no
            // workflow configured.
            return null;
        }

    }

    @Override
    public void chatStop(AiChatMessageVO aiChatMessageVo) {
        // Only records the request id in the stop set; nothing here touches the running stream.
        AiChatCacheHelper.addStopRequest(aiChatMessageVo.getRequestId());
    }

    @Override
    public void feedbacks(Map<String, Object> params, JSONObject authConfig) {

    }

    /**
     * Both keys hold the same session id for 600 seconds, so it can be found by current user or by
     * request id.
     */
    private static void setCbbSessionId(AiChatMessageVO aiChatMessageVo) {
        String cbbSessionId = new SeedService().getSessionId();
        CacheUtils.set("maas_scene_key", "CHATBI_CHAT_" + RequestContext.get().getCurrUserId(), cbbSessionId, 600);
        CacheUtils.set("maas_scene_key", "CHATBI_CHAT_ri_" + aiChatMessageVo.getRequestId(), cbbSessionId, 600);
    }

}
