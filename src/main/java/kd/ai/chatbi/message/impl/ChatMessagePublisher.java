/*
 * Declares a static entry point for pushing a thinking-node status message for a request, given
 * the node, a title, content and a status.
 */
package kd.ai.chatbi.message.impl;

import kd.ai.chatbi.common.enums.ChatThinkNodeEnum;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ChatMessagePublisher {

    private static final Log log = LogFactory.getLog(ChatMessagePublisher.class);

    public static void pushThinkNodeMsg(String requestId, ChatThinkNodeEnum chatThinkTag, String title, String content, ChatThinkNodeEnum.NodeStatus nodeStatus){
    }

}
