/*
 * Streams a list of mixed message items, each written as its own success message with a <br/>
 * separator between items. When config.askUser is set, the message becomes a clarifying node and
 * every item is then wrapped as JSON with the clarifying bizType. Otherwise url, pic and other
 * non-text items become link, image or iframe markup, and non-JSON text is sent as is. JSON text
 * is routed by its bizType to a registered MultiAbstractHandler, or sent as raw JSON. A failing
 * item is logged and skipped without stopping the rest.
 */
package kd.ai.chatbi.service.chat.msghandler.agent;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.PrintWriter;
import java.util.Map;

import kd.ai.chatbi.common.enums.AgentAiMsgBizTypeEnum;
import kd.ai.chatbi.common.enums.GPTMessageContentTypeEnum;
import kd.ai.chatbi.common.help.AIMsssageHelper;
import kd.ai.chatbi.common.utils.MapUtils;
import kd.ai.chatbi.common.utils.StringUtils;
import kd.ai.chatbi.common.vo.AiChatMessageVO;
import kd.ai.chatbi.sdk.util.JacksonUtil;
import kd.ai.chatbi.service.chat.msghandler.agent.multihandler.MultiAbstractHandler;
import kd.bos.dataentity.TypesContainer;
import kd.bos.form.control.UrlUtil;

/**
 * 通用消息处理器
 */
public class MultiMsgSSEMsgHandler extends SSEMsgHandler {

    @Override
    public void msgProcessing(AiChatMessageVO imMessageVo, JSONObject msgBody, PrintWriter printWriter, StringBuffer historyMsg) {
        JSONObject message = (JSONObject) msgBody.get("data");

        JSONArray msgList = message.getJSONArray("msgList");
        JSONObject config = message.getJSONObject("config");
        // Nothing here clears this flag, so it stays on the message for later events too.
        if (config != null && Boolean.TRUE.equals(config.getBoolean("askUser"))) {
            imMessageVo.setClarifyingNode(true);
        }

        int index = 0;
        for (Object obj : msgList) {
            try {
                msgBody = (JSONObject) obj;
                // Clarifying items keep the raw value in history, but non-text items are sent as
                // rendered markup inside the JSON payload.
                if (imMessageVo.isClarifyingNode()) {
                    historyMsg.append(msgBody.getString("value"));
                    String msg = msgBody.getString("value");
                    if (!msgBody.getString("type").equals("text")) {
                        msg = specialMsgHandler(msgBody);
                    }
                    imMessageVo.setContentType(GPTMessageContentTypeEnum.JSON.getType());
                    imMessageVo.setContent(JSONObject.toJSONString(MapUtils.of("bizType", AgentAiMsgBizTypeEnum.CLARIFYING_NODE.getType(),
                            "allowUserInput", message.getBoolean("allowUserInput"),
                            "data", msg)));
                    AIMsssageHelper.writedata(AIMsssageHelper.buildSuccessMsg(imMessageVo), printWriter);
                    continue;
                }
                if (!msgBody.getString("type").equals("text")) {
                    historyMsg.append(msgBody.getString("value"));
                    // 非文本类型兼容 url、pic、iframe
                    String msg = specialMsgHandler(msgBody);
                    imMessageVo.setContent(msg);
                    AIMsssageHelper.writedata(AIMsssageHelper.buildSuccessMsg(imMessageVo), printWriter);
                    continue;
                }
                // Text that is not a JSON object is sent as plain text.
                if (!JacksonUtil.isJsonObject(msgBody.getString("value"))) {
                    log.warn("MultiMsgMsgHandler-value-not-json!");
                    historyMsg.append(msgBody.getString("value"));
                    generalMsgHandler(imMessageVo, printWriter, msgBody.getString("value"));
                    continue;
                }
                // From here msgBody is the parsed inner payload, not the list item.
                msgBody = (JSONObject) JacksonUtil.fromJson(msgBody.getString("value"), JSONObject.class);
                String bizType = msgBody.getString("bizType");
                log.info("MultiMsgMsgHandler-bizType:{}", bizType);
                AgentAiMsgBizTypeEnum aiMsgBizTypeEnum = AgentAiMsgBizTypeEnum.getAiMsgBizTypeEnum(bizType);
                AIMsssageHelper.buildSuccessMsg(imMessageVo);
                // 未配置的bizType按普通消息输出
                if (aiMsgBizTypeEnum != null) {
                    // The chosen handler writes output and history itself; a null registry result
                    // sends nothing.
                    Object handler = TypesContainer.getOrRegisterSingletonInstance(aiMsgBizTypeEnum.getHandlerName());
                    if (handler != null) {
                        MultiAbstractHandler multiAbstractHandler = (MultiAbstractHandler) handler;
                        multiAbstractHandler.processing(imMessageVo, msgBody, printWriter, historyMsg);
                    }
                } else {
                    // For an unknown bizType, the whole parsed object is sent as text.
                    historyMsg.append(msgBody.getString("value"));
                    generalMsgHandler(imMessageVo, printWriter, JSONObject.toJSONString(msgBody));
                }
            } catch (Exception exception) {
                log.error("MultiMsg-ERROR:{}", exception.getMessage(), exception);
            } finally {
                index++;
                // 还原
                imMessageVo.setContentType(GPTMessageContentTypeEnum.TEXT.getType());
                // Separators go between items only: three items get two <br/> messages, and one
                // item gets none.
                if (msgList.size() > 1 && index < msgList.size()) {
                    imMessageVo.setContent("<br/>");
                    AIMsssageHelper.writedata(AIMsssageHelper.buildSuccessMsg(imMessageVo), printWriter);

                }
            }
        }
    }


    /**
     * Blank values give an empty string. url items take iconType and title from urlSplit's parse
     * of the url. pic items percent-encode parentheses so they cannot end the markdown link target
     * early. Any other type becomes an iframe.
     */
    private String specialMsgHandler(JSONObject msgBody) {
        String msg = msgBody.getString("value");
        if (StringUtils.isBlank(msg)) {
            return "";
        }
        if (msgBody.getString("type").equals("url")) {
            Map<String, String> urlParams = UrlUtil.urlSplit(msg);
            msg = String.format("<br/> <cosmic-link iconType=\"%s\" url=\"%s\" title=\"%s\" /> <br/>", escapeAttribute(urlParams.getOrDefault("iconType", "")), escapeAttribute(msg), escapeAttribute(urlParams.get("title")));
        } else if (msgBody.getString("type").equals("pic")) {
            msg = String.format("<br/> ![image](%s)", escapeAttribute(msg).replace("(", "%28").replace(")", "%29")) + "<br/>";
        } else {
            msg = String.format("<br/> <iframe src=\"%s\" /> <br/>", escapeAttribute(msg));
        }
        return msg;
    }

    /**
     * Ampersand is replaced first so the entities added afterwards are not escaped again; a"b
     * becomes a&quot;b. Null passes through as null.
     */
    private static String escapeAttribute(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("&", "&amp;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;")
                .replace("<", "&lt;")
                .replace(">", "&gt;");
    }


    private void generalMsgHandler(AiChatMessageVO imMessageVo, PrintWriter printWriter, String msg) {
        // Null or empty text is dropped without output.
        if (msg != null && msg.length() >= 1) {
            imMessageVo.setContent(msg);
            AIMsssageHelper.writedata(AIMsssageHelper.buildSuccessMsg(imMessageVo), printWriter);
        }
    }

}
