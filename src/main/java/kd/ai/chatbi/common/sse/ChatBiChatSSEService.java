package kd.ai.chatbi.common.sse;

import com.alibaba.fastjson.JSONObject;

import kd.ai.chatbi.common.config.ChatBiConfig;
import kd.ai.chatbi.common.help.AIMsssageHelper;
import kd.ai.chatbi.common.vo.AiChatMessageVO;
import kd.ai.chatbi.service.ChatServiceFactory;
import kd.bos.exception.KDBizException;

/**
 * One chat turn: params are an AiChatMessageVO as JSON. A refusal is sent as an error message, and
 * the stream ends when the turn ends.
 */
public class ChatBiChatSSEService extends ChatBiSSEAbstractService {

    @Override
    protected void run(String params, ChatBiSSEIterator blockingIterator) {
        AiChatMessageVO aiChatMessageVO = JSONObject.parseObject(params, AiChatMessageVO.class);
        SSEPrintWriter printWriter = new SSEPrintWriter(blockingIterator);
        try {
            ChatServiceFactory.chat(aiChatMessageVO, printWriter);
        } catch (KDBizException e) {
            String code = e.getErrorCode() == null ? null : e.getErrorCode().getCode();
            AIMsssageHelper.writedata(AIMsssageHelper.buildErrorMsg(code, e.getMessage(), aiChatMessageVO), printWriter);
        } finally {
            blockingIterator.finish();
        }
    }

    @Override
    protected ChatBiSSEIterator newSSEIterator() {
        return new ChatBiSSEIterator(Integer.parseInt(ChatBiConfig.getConfigValue("chatbi_sse_service_timeout", "180000")));
    }
}
