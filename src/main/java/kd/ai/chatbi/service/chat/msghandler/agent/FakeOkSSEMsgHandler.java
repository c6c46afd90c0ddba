/*
 * Reports a sensitive-content rejection as an error reply carrying the desc text from the event
 * data, without marking the message as failed.
 */
package kd.ai.chatbi.service.chat.msghandler.agent;

import com.alibaba.fastjson.JSONObject;

import java.io.PrintWriter;

import kd.ai.chatbi.common.exception.CBIErrorEnum;
import kd.ai.chatbi.common.help.AIMsssageHelper;
import kd.ai.chatbi.common.vo.AiChatMessageVO;
import kd.ai.chatbi.common.vo.AiChatResponseVO;
import kd.bos.dataentity.utils.StringUtils;

public class FakeOkSSEMsgHandler extends SSEMsgHandler {

    @Override
    public void msgProcessing(AiChatMessageVO imMessageVo, JSONObject msgBody, PrintWriter printWriter, StringBuffer historyMsg) {
        String data = msgBody.getString("data");
        // The replace code selects the input-sensitive error code; any other code or empty data
        // selects the output-sensitive one. Calls from ErrorSSEMsgHandler always carry the replace
        // code.
        boolean outPutSensitive = isOutPutSensitive(data);

        String errorCode = outPutSensitive ? CBIErrorEnum.CHAT_AGENT_INPUT_SENSITIVE_MSG_ERROR.getErrorCode()
                : CBIErrorEnum.CHAT_AGENT_OUTPUT_SENSITIVE_MSG_ERROR.getErrorCode();

        AiChatResponseVO cmappMessage = AIMsssageHelper.buildErrorMsg(errorCode, getDesc(data), imMessageVo);
        AIMsssageHelper.writedata(cmappMessage, printWriter);
    }

    private String getDesc(String data) {
        if (!StringUtils.isEmpty(data)) {
            JSONObject msgBodyData = JSONObject.parseObject(data);
            return msgBodyData.getString("desc");
        }
        // Empty data gives an empty description rather than a parse failure.
        return "";
    }

    private boolean isOutPutSensitive(String data) {
        if (!StringUtils.isEmpty(data)) {
            JSONObject msgBodyData = JSONObject.parseObject(data);
            String code = msgBodyData.getString("code");
            if ("gai.llm.message.replace".equals(code)) {
                return true;
            }
        }

        return false;
    }
}
