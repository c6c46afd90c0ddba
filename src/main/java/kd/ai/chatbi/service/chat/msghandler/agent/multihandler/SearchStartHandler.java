/*
 * Announces the start of a search: bizData's data field, read as text, is paired with the
 * search-start bizType, serialized to JSON and written as one success message without touching
 * historyMsg.
 */
package kd.ai.chatbi.service.chat.msghandler.agent.multihandler;

import com.alibaba.fastjson.JSONObject;

import java.io.PrintWriter;

import kd.ai.chatbi.common.enums.AgentAiMsgBizTypeEnum;
import kd.ai.chatbi.common.help.AIMsssageHelper;
import kd.ai.chatbi.common.utils.MapUtils;
import kd.ai.chatbi.common.vo.AiChatMessageVO;
import kd.ai.chatbi.common.vo.AiChatResponseVO;

/**
 * @description: 开始搜索
 */
public class SearchStartHandler extends MultiAbstractHandler{
    @Override
    public void processing(AiChatMessageVO imMessageVo, JSONObject bizData, PrintWriter printWriter, StringBuffer historyMsg) {
        imMessageVo.setContentType("json");
        // fastjson omits null values by default, so a missing data field leaves only bizType in
        // the message.
        String msg = JSONObject.toJSONString(MapUtils.of(
                "bizType", AgentAiMsgBizTypeEnum.SEARCH_START.getType(),
                "data", bizData.getString("data")
        ));
        imMessageVo.setContent(msg);
        AiChatResponseVO cmappMessage = AIMsssageHelper.buildSuccessMsg(imMessageVo);
        AIMsssageHelper.writedata(cmappMessage, printWriter);
    }
}
