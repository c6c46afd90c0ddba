/*
 * Forwards a clarification-node payload to the client unchanged: the whole bizData object becomes
 * the JSON content of one success message on the writer, and the same object is appended to the
 * conversation history.
 */
package kd.ai.chatbi.service.chat.msghandler.agent.multihandler;

import com.alibaba.fastjson.JSONObject;

import java.io.PrintWriter;

import kd.ai.chatbi.common.enums.GPTMessageContentTypeEnum;
import kd.ai.chatbi.common.help.AIMsssageHelper;
import kd.ai.chatbi.common.vo.AiChatMessageVO;
import kd.ai.chatbi.common.vo.AiChatResponseVO;

/**
 * @description: 节点执行到问数校准节点
 */
public class ClarifyingNodeHandler extends MultiAbstractHandler {

    @Override
    public void processing(AiChatMessageVO imMessageVo, JSONObject bizData, PrintWriter printWriter, StringBuffer historyMsg) {
        imMessageVo.setContentType(GPTMessageContentTypeEnum.JSON.getType());
        imMessageVo.setContent(JSONObject.toJSONString(bizData));
        AiChatResponseVO cmappMessage = AIMsssageHelper.buildSuccessMsg(imMessageVo);
        AIMsssageHelper.writedata(cmappMessage, printWriter);
        // StringBuffer.append(Object) uses toString, which for a fastjson JSONObject yields its
        // JSON text.
        historyMsg.append(bizData);
    }
}
