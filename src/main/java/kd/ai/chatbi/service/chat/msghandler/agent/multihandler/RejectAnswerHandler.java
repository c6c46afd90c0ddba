/*
 * Sends a refusal text taken from bizData's content field as one success message and records it in
 * the history, leaving the content type as the caller set it.
 */
package kd.ai.chatbi.service.chat.msghandler.agent.multihandler;

import com.alibaba.fastjson.JSONObject;

import java.io.PrintWriter;

import kd.ai.chatbi.common.help.AIMsssageHelper;
import kd.ai.chatbi.common.vo.AiChatMessageVO;
import kd.bos.dataentity.utils.StringUtils;

/**
 * @description: 拒绝回答
 */
public class RejectAnswerHandler extends MultiAbstractHandler {

    @Override
    public void processing(AiChatMessageVO imMessageVo, JSONObject bizData, PrintWriter printWriter, StringBuffer historyMsg) {
        log.info("RejectAnswerHandler-imMessageVo:{}", imMessageVo);
        String content = bizData.getString("content");
        // An empty or missing content writes nothing and adds nothing to the history.
        if (StringUtils.isNotEmpty(content)){
            imMessageVo.setContent(content);
            AIMsssageHelper.writedata(AIMsssageHelper.buildSuccessMsg(imMessageVo), printWriter);
            historyMsg.append(content);
        }
    }
}
