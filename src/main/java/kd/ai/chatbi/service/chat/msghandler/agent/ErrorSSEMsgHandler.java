/*
 * Turns an agent error event into an error reply, choosing the error from the code in the event
 * data and flagging the message as failed. The replace code is handed to FakeOkSSEMsgHandler
 * instead.
 */
package kd.ai.chatbi.service.chat.msghandler.agent;

import com.alibaba.fastjson.JSONObject;

import java.io.PrintWriter;

import kd.ai.chatbi.common.exception.CBIErrorEnum;
import kd.ai.chatbi.common.help.AIMsssageHelper;
import kd.ai.chatbi.common.vo.AiChatMessageVO;
import kd.ai.chatbi.common.vo.AiChatResponseVO;
import kd.bos.dataentity.TypesContainer;

public class ErrorSSEMsgHandler extends SSEMsgHandler {


    @Override
    public void msgProcessing(AiChatMessageVO imMessageVo, JSONObject msgBody, PrintWriter printWriter, StringBuffer historyMsg) {
        // Here data arrives as a JSON string and is parsed, unlike the object form other handlers
        // read.
        JSONObject msgBodyData = JSONObject.parseObject(msgBody.getString("data"));
        String code = msgBodyData.getString("code");
        // This path returns without setting the error flag.
        if ("gai.llm.message.replace".equals(code)) {
            SSEMsgHandler fakeOkMsgHandler = (SSEMsgHandler) TypesContainer.getOrRegisterSingletonInstance("kd.ai.chatbi.service.chat.msghandler.agent.FakeOkSSEMsgHandler");
            fakeOkMsgHandler.msgProcessing(imMessageVo, msgBody, printWriter, historyMsg);
            return;
        }

        // Default for any other code, including a missing one.
        CBIErrorEnum cmappErrorEnum = CBIErrorEnum.CHAT_AGENT_CALL_BACK_ERROR;
        if (aiAgentErrors.contains(code)) {
            cmappErrorEnum = aiAgentError(code);
        } else if ("-201".equals(code)) {
            log.warn("session:{} -timeout  !", imMessageVo.getRequestId());
            cmappErrorEnum = CBIErrorEnum.CHAT_SESSION_ERROR;
        } else if ("aicc.100022".equals(code) || "aicc.100023".equals(code)) {
            log.error("busy-result:{} -timeout  !", imMessageVo.getRequestId());
            cmappErrorEnum = CBIErrorEnum.CHAT_REQUEST_LIMIT_ERROR;
        }

        AiChatResponseVO cmappMessage = AIMsssageHelper.buildErrorMsg(cmappErrorEnum, imMessageVo);
        AIMsssageHelper.writedata(cmappMessage, printWriter);
        imMessageVo.setError(true);

    }
}
