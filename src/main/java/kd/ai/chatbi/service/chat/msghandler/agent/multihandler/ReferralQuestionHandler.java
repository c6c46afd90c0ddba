/*
 * Turns a delimited string of suggested questions into a JSON message tagged with the
 * referral-question bizType, writes it to the client and passes the same text with the request id
 * to the inherited asyncChatReferralQuestion. processing reads bizData's data field and delegates
 * the parsing to getReferralQuestion.
 */
package kd.ai.chatbi.service.chat.msghandler.agent.multihandler;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.PrintWriter;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.chatbi.common.enums.AgentAiMsgBizTypeEnum;
import kd.ai.chatbi.common.enums.SeparatorEnum;
import kd.ai.chatbi.common.help.AIMsssageHelper;
import kd.ai.chatbi.common.utils.MapUtils;
import kd.ai.chatbi.common.utils.StringUtils;
import kd.ai.chatbi.common.vo.AiChatMessageVO;
import kd.ai.chatbi.common.vo.AiChatResponseVO;

/**
 * @description: 推荐问题
 */
public class ReferralQuestionHandler extends MultiAbstractHandler {

    @Override
    public void processing(AiChatMessageVO imMessageVo, JSONObject bizData, PrintWriter printWriter, StringBuffer historyMsg) {
        log.info("ReferralQuestionHandler-requestId:{}", imMessageVo.getRequestId());
        String data = bizData.getString("data");
        // Nothing is written when data is null or empty, and this handler never touches
        // historyMsg.
        if (StringUtils.isNotEmpty(data)){
            imMessageVo.setContentType("json");
            String msg = getReferralQuestion(data, null, imMessageVo);
            imMessageVo.setContent(msg);
            AiChatResponseVO cmappMessage = AIMsssageHelper.buildSuccessMsg(imMessageVo);
            AIMsssageHelper.writedata(cmappMessage, printWriter);
            asyncChatReferralQuestion(imMessageVo.getRequestId(), msg);
        }
    }

    protected String getReferralQuestion(String questionStr, JSONArray questionList, AiChatMessageVO imMessageVo) {
        try{
            JSONArray questions = null;
            if (StringUtils.isNotBlank(questionStr)){
                // The QA separator is used when the string contains it, otherwise commas split it;
                // String.split treats either one as a regular expression.
                questions = questionStr.contains(SeparatorEnum.QA.getSeparator())
                        ? new JSONArray(Arrays.stream(questionStr.split(SeparatorEnum.QA.getSeparator())).collect(Collectors.toList()))
                        : new JSONArray(Arrays.stream(questionStr.split(",")).collect(Collectors.toList()));
            }else{
                // processing always passes null here, so a whitespace-only data string reaches the
                // stream call with null, ends in the catch and returns an empty string.
                questions = questionList;
            }
            // Example: "a,b, ,c" splits into four items; the blank one is dropped, leaving three
            // questions, each mapped to its question text plus the message's assistant id.
            List<Object> result = questions.stream().filter(o -> StringUtils.isNotBlank(o.toString())).collect(Collectors.toList());
            List question = result.stream().map(o -> {
                Map<String, Object> map = MapUtils.of(
                        "question", o
                        , "sAssistantId", imMessageVo.getAssistantId()
                );
                return map;
            }).collect(Collectors.toList());
            return JSONObject.toJSONString(MapUtils.of(
                    "questions", question
                    , "bizType", AgentAiMsgBizTypeEnum.REFERRAL_QUESTION.getType()
            ));
        }catch (Exception exception){
            log.error("getReferralQuestion-error:{}", exception.getMessage(), exception);
        }
        // Reached only after an exception; processing still writes this empty content to the
        // client.
        return "";
    }

}
