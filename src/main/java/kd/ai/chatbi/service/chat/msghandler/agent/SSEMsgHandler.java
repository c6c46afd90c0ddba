/*
 * Base for the per-event-type handlers that AiAgentMsgHandler looks up by class name and calls
 * with the event's action body.
 */
package kd.ai.chatbi.service.chat.msghandler.agent;

import com.alibaba.fastjson.JSONObject;

import java.io.PrintWriter;

import kd.ai.chatbi.common.vo.AiChatMessageVO;
import kd.ai.chatbi.service.chat.AiChatAbstractService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public abstract class SSEMsgHandler extends AiChatAbstractService {
    /**
     * Named after the concrete subclass, so log lines show which handler ran.
     */
    protected final Log log = LogFactory.getLog(getClass().getName());
    /**
     * Format template with three placeholders: type, actionId and inner text.
     */
    public static final String cosmic_action = "<cosmic-action type=\"%s\" actionId=\"%s\"> %s</cosmic-action>";


    public abstract void msgProcessing(AiChatMessageVO imMessageVo, JSONObject msgBody, PrintWriter printWriter, StringBuffer historyMsg);
}
