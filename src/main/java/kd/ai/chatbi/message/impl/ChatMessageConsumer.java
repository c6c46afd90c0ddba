/*
 * Relays a chat message received as JSON to the client stream that is waiting for it. The
 * requestId field keys both a cached PrintWriter and a cached AiChatMessageVO. The content field
 * is copied into the VO, which is wrapped as a success message and written to that writer.
 */
package kd.ai.chatbi.message.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.PrintWriter;

import kd.ai.chatbi.common.help.AIMsssageHelper;
import kd.ai.chatbi.common.help.AiChatCacheHelper;
import kd.ai.chatbi.common.utils.StringUtils;
import kd.ai.chatbi.common.vo.AiChatMessageVO;
import kd.ai.chatbi.message.AbstractMessageConsumer;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ChatMessageConsumer extends AbstractMessageConsumer {

    private static final Log log = LogFactory.getLog(ChatMessageConsumer.class);

    @Override
    public void onMessage(String message) {
        log.info("ChatMessageConsumer onMessage: " + message);
        JSONObject jsonObject = JSON.parseObject(message);
        // Without a requestId there is no cache key, so the message is logged and dropped.
        if (StringUtils.isBlank(jsonObject.getString("requestId"))) {
            log.warn("ChatMessageConsumer onMessage requestId is null");
            return;
        }
        PrintWriter printWriter = AiChatCacheHelper.getPrintWriter(jsonObject.getString("requestId"));
        AiChatMessageVO aiChatMessageVO = AiChatCacheHelper.getAiChatVo(jsonObject.getString("requestId"));
        // If either cached object is missing for this id, nothing is written and no error is
        // raised.
        if (null!=printWriter && null!=aiChatMessageVO) {
            aiChatMessageVO.setContent(jsonObject.getString("content"));
            AIMsssageHelper.writedata(AIMsssageHelper.buildSuccessMsg(aiChatMessageVO), printWriter);
        }
    }
}
