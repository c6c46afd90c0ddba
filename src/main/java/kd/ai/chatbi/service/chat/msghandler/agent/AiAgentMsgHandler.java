/*
 * Routes one streamed agent event to a handler chosen by its type. The event's first actionList
 * entry supplies the type, and types in the filter list are dropped. The rest resolve to the class
 * in this package named after the type with its first letter upper-cased plus SSEMsgHandler, so
 * chat goes to ChatSSEMsgHandler. Before dispatch, an open think block is closed unless the event
 * is itself a think_chat chunk.
 */
package kd.ai.chatbi.service.chat.msghandler.agent;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.PrintWriter;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.ai.chatbi.common.enums.GPTMessageContentTypeEnum;
import kd.ai.chatbi.common.exception.CBIErrorEnum;
import kd.ai.chatbi.common.help.AIMsssageHelper;
import kd.ai.chatbi.common.utils.StringUtils;
import kd.ai.chatbi.common.vo.AiChatMessageVO;
import kd.ai.chatbi.common.vo.AiChatResponseVO;
import kd.bos.dataentity.TypesContainer;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang.SerializationUtils;

public abstract class AiAgentMsgHandler {

    private static final Log log = LogFactory.getLog(AiAgentMsgHandler.class);

    /**
     * Event types that produce no output and are skipped silently.
     */
    private static final List<String> filters = Arrays.stream("streamDone,stopStream,identifySkill,chatBottom,waiting,runStepChat,endOutput".split(",")).collect(Collectors.toList());


    public static void msgProcessing(AiChatMessageVO imMessageVo, String msg, PrintWriter printWriter, StringBuffer historyMsg) {

        try {
            JSONObject jsonObject = JSONObject.parseObject(msg);
            // 取actionList中的第一条消息
            JSONArray jsonArray = jsonObject.getJSONArray("actionList");
            // Only the first action is handled; a missing or empty actionList throws and ends in
            // the service error reply.
            JSONObject msgBody = (JSONObject) jsonArray.get(0);
            String msgType = msgBody.getString("type");

            if (filters.contains(msgType)) {
                return;
            }

            String packageName = "kd.ai.chatbi.service.chat.msghandler.agent.";

            String className = StringUtils.firstLettertoUpperCase(msgType) + "SSEMsgHandler";
            String handlerName = packageName + className;
            log.info("requestId:{}-handler:{}", imMessageVo.getRequestId(), handlerName);
            if (imMessageVo.getThinkFlag() && !className.equals("Think_chatSSEMsgHandler")) {
                sendThinkFinish(imMessageVo, printWriter, historyMsg);
            }
            // Handlers are singletons shared by all requests, so per-request state must live on
            // the message object.
            Object handler = TypesContainer.getOrRegisterSingletonInstance(handlerName);
            SSEMsgHandler aiSSEMsgHandler = (SSEMsgHandler) handler;


            // Every handler starts from the text content type, whatever the previous event left.
            imMessageVo.setContentType(GPTMessageContentTypeEnum.TEXT.getType());
            aiSSEMsgHandler.msgProcessing(imMessageVo, msgBody, printWriter, historyMsg);
        } catch (Exception exception) {
            log.error("aiMsgHandler-error:{}", exception.getMessage(), exception);
            AiChatResponseVO cmappMessage = AIMsssageHelper.buildErrorMsg(CBIErrorEnum.SERVICE_ERROR, imMessageVo);
            AIMsssageHelper.writedata(cmappMessage, printWriter);
            imMessageVo.setFinish(true);
        }
    }


    /**
     * Writes the closing think tag from a clone so the original message's content is untouched. It
     * appends the tag to history and clears the flag so the tag is sent once.
     */
    private static void sendThinkFinish(AiChatMessageVO imMessageVo, PrintWriter printWriter, StringBuffer historyMsg) {
        AiChatMessageVO copyImMsg = (AiChatMessageVO) SerializationUtils.clone(imMessageVo);
        copyImMsg.setContent("</think>");
        AiChatResponseVO cmappMessage = AIMsssageHelper.buildSuccessMsg(copyImMsg);
        AIMsssageHelper.writedata(cmappMessage, printWriter);
        historyMsg.append("</think>");
        imMessageVo.setThinkFlag(false);
    }
}
