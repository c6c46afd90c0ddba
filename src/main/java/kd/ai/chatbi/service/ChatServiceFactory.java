/*
 * Routes one chat request. The message content is Base64-decoded and stripped of line feeds, then
 * sent down one of two paths. Analysis types outside agentAnalysis go straight to a data-analysis
 * service. Every other request passes a duplicate-request check and a sensitive-content check,
 * then goes to the AI chat service chosen for the message. The request's PrintWriter and message
 * are cached by request id for the length of that chat and removed afterwards.
 */
package kd.ai.chatbi.service;

import java.io.PrintWriter;

import kd.ai.chatbi.common.enums.DataAnalysisServiceEnum;
import kd.ai.chatbi.common.exception.CBIErrorEnum;
import kd.ai.chatbi.common.help.AiChatCacheHelper;
import kd.ai.chatbi.common.utils.Base64Util;
import kd.ai.chatbi.common.vo.AiChatMessageVO;
import kd.ai.chatbi.service.chat.AiChatService;
import kd.ai.chatbi.service.chat.AiChatServiceFactory;
import kd.ai.chatbi.service.chat.ChatCheckService;
import kd.ai.chatbi.service.datanalysis.DataAnalysisService;
import kd.ai.chatbi.service.datanalysis.DataAnalysisServiceFactory;
import kd.ai.chatbi.servicehelper.ServiceFactory;
import kd.ai.chatbi.utils.LocalCacheUtil;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

/**
 * <p>
 * 对话服务工厂
 * </p>
 *
 */
public class ChatServiceFactory {

    
    /**
     * Cache region holding recently seen request ids, used to reject a repeat of the same request.
     */
    private static final String LIMIT_REQUEST_ID = "limitRequestId";

    /**
     * The extend map must be non-null and the decoded content must be non-null, because both are
     * dereferenced without checks.
     */
    public static void chat(AiChatMessageVO aiChatMessageVO, PrintWriter printWriter) {
        aiChatMessageVO.setContent(Base64Util.getBase64DecodeSql(aiChatMessageVO.getContent()));
        // The regex "\\n" matches line feeds only, so carriage returns stay in the content.
        aiChatMessageVO.setContent(aiChatMessageVO.getContent().replaceAll("\\n", ""));
        if (aiChatMessageVO.getExtend().get("analysisType") != null) {
            // A non-agent analysis type returns here, so that path skips the duplicate check, the
            // sensitivity check and the caching below.
            if (!DataAnalysisServiceEnum.agentAnalysis.contains(aiChatMessageVO.getExtend().get("analysisType").toString())) {
                DataAnalysisService dataAnalysisService = DataAnalysisServiceFactory.getAnalysisService(aiChatMessageVO);
                dataAnalysisService.analysis(aiChatMessageVO, printWriter);
                return;
            } else {
                // Agent analysis types continue as an ordinary chat, tagged with the analysis type
                // as their sub chat type.
                aiChatMessageVO.setSubChatType(aiChatMessageVO.getExtend().get("analysisType").toString());
            }
        }

        // The id written just below stays cached, so a second call with the same request id fails
        // while that entry remains.
        if (LocalCacheUtil.checkIsInCache(LIMIT_REQUEST_ID, aiChatMessageVO.getRequestId())) {
            throw new KDBizException(new ErrorCode(CBIErrorEnum.SERVICE_COMMON_ERROR.getErrorCode(),"不能重复请求！"));
        }
        LocalCacheUtil.setCacheByKey(LIMIT_REQUEST_ID, aiChatMessageVO.getRequestId(), aiChatMessageVO.getRequestId(), 3);
        // The id is already marked at this point, so a message rejected as sensitive still blocks
        // resubmission under the same id until the cache entry goes away.
        ChatCheckService chatCheckService = (ChatCheckService) ServiceFactory.getService("ChatCheckService");
        boolean isLegal = chatCheckService.isLegal(aiChatMessageVO.getContent());
        if (! isLegal) {
            throw new KDBizException(new ErrorCode(CBIErrorEnum.CHAT_AGENT_INPUT_SENSITIVE_MSG_ERROR.getErrorCode(), "抱歉，我们不支持宣传攻击性或有害主题。"));
        }
        try {
            // The finally block removes both cached entries even when the chat throws, so nothing
            // keyed by this request id is left behind.
            AiChatCacheHelper.cachePrintWriter(aiChatMessageVO.getRequestId(), printWriter);
            AiChatCacheHelper.cacheAiChatVo(aiChatMessageVO.getRequestId(), aiChatMessageVO);
            AiChatService aiChatService = AiChatServiceFactory.getAiChatService(aiChatMessageVO);
            aiChatService.chat(aiChatMessageVO, printWriter);
        } finally {
            AiChatCacheHelper.removePrintWriter(aiChatMessageVO.getRequestId());
            AiChatCacheHelper.removeAiChatVo(aiChatMessageVO.getRequestId());
        }
    }
}
