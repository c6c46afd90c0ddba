/*
 * Common base for handlers that each turn one agent event's bizData into output on the
 * PrintWriter, optionally adding text to the shared historyMsg buffer.
 */
package kd.ai.chatbi.service.chat.msghandler.agent.multihandler;

import com.alibaba.fastjson.JSONObject;

import java.io.PrintWriter;

import kd.ai.chatbi.common.vo.AiChatMessageVO;
import kd.ai.chatbi.service.chat.AiChatAbstractService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public abstract class MultiAbstractHandler extends AiChatAbstractService {

    /**
     * Named after the runtime subclass, so log lines show which handler wrote them.
     */
    protected final Log log = LogFactory.getLog(this.getClass().getName());

    public abstract void processing(AiChatMessageVO imMessageVo, JSONObject bizData, PrintWriter printWriter, StringBuffer historyMsg);

}
