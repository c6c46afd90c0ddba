/*
 * Streams reasoning text. The first chunk while the think flag is off opens the block with a
 * <think> prefix and sets the flag; later chunks pass through unchanged. AiAgentMsgHandler closes
 * the block when a non-think event arrives.
 */
package kd.ai.chatbi.service.chat.msghandler.agent;

import com.alibaba.fastjson.JSONObject;

import java.io.PrintWriter;

import kd.ai.chatbi.common.help.AIMsssageHelper;
import kd.ai.chatbi.common.vo.AiChatMessageVO;
import kd.ai.chatbi.common.vo.AiChatResponseVO;

public class Think_chatSSEMsgHandler extends SSEMsgHandler {

    @Override
    public void msgProcessing(AiChatMessageVO imMessageVo, JSONObject msgBody, PrintWriter printWriter, StringBuffer historyMsg) {
        JSONObject message = (JSONObject) msgBody.get("data");
        imMessageVo.setContent(message.getString("message"));
        if (!imMessageVo.getThinkFlag()) {
            imMessageVo.setThinkFlag(true);
            imMessageVo.setContent("<think> " + message.getString("message"));
        }
        AiChatResponseVO cmappMessage = AIMsssageHelper.buildSuccessMsg(imMessageVo);
        AIMsssageHelper.writedata(cmappMessage, printWriter);
        historyMsg.append(imMessageVo.getContent());
    }
}
