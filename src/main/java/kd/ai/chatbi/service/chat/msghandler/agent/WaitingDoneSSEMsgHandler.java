/*
 * Answers a waiting-done event with a finish message only; the event body is ignored and nothing
 * is added to history.
 */
package kd.ai.chatbi.service.chat.msghandler.agent;

import com.alibaba.fastjson.JSONObject;

import java.io.PrintWriter;

import kd.ai.chatbi.common.help.AIMsssageHelper;
import kd.ai.chatbi.common.vo.AiChatMessageVO;
import kd.ai.chatbi.common.vo.AiChatResponseVO;

public class WaitingDoneSSEMsgHandler extends SSEMsgHandler {

    @Override
    public void msgProcessing(AiChatMessageVO imMessageVo, JSONObject msgBody, PrintWriter printWriter, StringBuffer historyMsg) {
        AiChatResponseVO cmappMessage = AIMsssageHelper.buildFinishMsg(imMessageVo);
        AIMsssageHelper.writedata(cmappMessage, printWriter);
    }
}
