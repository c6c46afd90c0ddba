/*
 * Builds the response objects sent to chat clients and pushes them out as server-sent events. The
 * error, success and finish builders wrap an AiChatMessageVO in an AiChatResponseVO with a status
 * flag. writedata strips internal fields through filterFields, then either queues the JSON on an
 * SSEPrintWriter's blocking iterator or writes it as a "data:" frame on an ordinary writer. Send
 * failures are logged and swallowed, so callers never get an exception from sending.
 */
package kd.ai.chatbi.common.help;

import com.alibaba.fastjson.JSONObject;

import java.io.PrintWriter;

import kd.ai.chatbi.common.exception.CBIErrorEnum;
import kd.ai.chatbi.common.sse.SSEPrintWriter;
import kd.ai.chatbi.common.vo.AiChatMessageVO;
import kd.ai.chatbi.common.vo.AiChatResponseVO;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 消息的工具类
 */
public class AIMsssageHelper {


    private static final Log logger = LogFactory.getLog(AIMsssageHelper.class);

    /**
     * The error body may be null; the request id is logged only when a body is given, and the
     * response then has a null message content.
     */
    public static AiChatResponseVO buildErrorMsg(String errorCode,String msg, AiChatMessageVO errorBody) {
        if(errorBody !=null){
            logger.info("buildErrorMsg-requestId:{}",errorBody.getRequestId());
        }
        AiChatResponseVO ans = new AiChatResponseVO();

        ans.setErrorCode(errorCode);
        ans.setMessage(msg);
        ans.setMessageContent(errorBody);
        ans.setStatus(false);
        return ans;
    }

    /**
     * Works like the string variant, but the code and the message both come from the enum entry.
     */
    public static AiChatResponseVO buildErrorMsg(CBIErrorEnum errorCode, AiChatMessageVO errorBody) {
        if(errorBody !=null){
            logger.info("buildErrorMsg-requestId:{}",errorBody.getRequestId());
        }
        AiChatResponseVO ans = new AiChatResponseVO();
        ans.setErrorCode(errorCode.getErrorCode());
        ans.setMessage(errorCode.getMessage());
        ans.setMessageContent(errorBody);
        ans.setStatus(false);
        return ans;
    }

    public static AiChatResponseVO buildSuccessMsg(AiChatMessageVO imMessageVo) {
        AiChatResponseVO ans = new AiChatResponseVO();
        ans.setMessageContent(imMessageVo);
        ans.setStatus(true);
        return ans;
    }

    /**
     * Changes the caller's own message object: its content is emptied and finish is set before it
     * is wrapped, so the finish frame carries no text.
     */
    public static AiChatResponseVO buildFinishMsg(AiChatMessageVO imMessageVo) {
        logger.info("buildFinishMsg-requestId:{}",imMessageVo.getRequestId());
        imMessageVo.setContent("");
        imMessageVo.setFinish(true);
        AiChatResponseVO ans = new AiChatResponseVO();
        ans.setMessageContent(imMessageVo);
        ans.setStatus(true);
        return ans;
    }

    /**
     * Sends an already serialized string as it is, with no field filtering.
     */
    public static void writedata(String msg,PrintWriter printWriter){
        try{
            if(printWriter instanceof SSEPrintWriter){
                ((SSEPrintWriter) printWriter).getBlockingIterator().put(msg);
            }else{
                // println adds a line separator after the two CRLF pairs, and the blank line ends
                // the SSE event so the client dispatches it.
                printWriter.println("data: " + msg + "\r\n\r\n");
                printWriter.flush();
            }
        }catch (Exception exception){
            logger.error("writedata-error:{}",exception.getMessage(),exception);
        }
    }

    public static void writedata(AiChatResponseVO cmappMessage,PrintWriter printWriter){
        try{
            // A response whose message content is null throws here, inside the try, so the failure
            // is logged and nothing is sent.
            logger.info("writedata-requestId:{}",cmappMessage.getMessageContent().getRequestId());
            String content = filterFields(cmappMessage);
            if(printWriter instanceof SSEPrintWriter){
                ((SSEPrintWriter) printWriter).getBlockingIterator().put(content);
            }else{
                printWriter.println("data: " + content + "\r\n\r\n");
                printWriter.flush();
            }
        }catch (Exception exception){
            logger.error("writedata-error:{}",exception.getMessage(),exception);
        }
    }

    /**
     * Round-trips the message through fastjson to get a mutable JSONObject and deletes keys that
     * stay on the server. Removing a key the message lacks does nothing. Any new field on
     * AiChatMessageVO reaches clients unless it is added to this list.
     */
    public static String filterFields(AiChatResponseVO cmappMessage){
        AiChatMessageVO imMessageVo = cmappMessage.getMessageContent();
        JSONObject content = (JSONObject) JSONObject.parseObject(JSONObject.toJSONString(imMessageVo));
        content.remove("source");
        content.remove("isUserStop");
        content.remove("askOrAnswer");
        content.remove("answerBeginTime");
        content.remove("answerEndTime");
        content.remove("extend");
        content.remove("retry");
        content.remove("thinkFlag");
        content.remove("userStop");
        content.remove("clarifyingNode");
        content.remove("isStop");
        content.remove("error");
        content.remove("aiSessionId");
        content.remove("userName");
        content.remove("authConfig");
        content.remove("finish");
        content.remove("history");
        content.remove("serviceType");
        content.remove("recordHistory");

        // The whole response is serialized again and its messageContent is replaced with the
        // trimmed copy rather than merged into it.
        JSONObject cmappM = (JSONObject) JSONObject.parseObject(JSONObject.toJSONString(cmappMessage));
        cmappM.put("messageContent",content);
        return JSONObject.toJSONString(cmappM);
    }

}
