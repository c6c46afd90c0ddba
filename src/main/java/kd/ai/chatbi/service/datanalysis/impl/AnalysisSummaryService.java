/*
 * Hands three kinds of analysis results to a chat model for a written summary. Each method first
 * stores its results in the message's extend map as JSON strings under keys of its own. It then
 * marks the message as not recorded in history, replaces its content with the user's text and
 * picks a chat service from the factory. Only when the message carries an auth config does it open
 * a fresh random session, stream the reply to the writer and append the message's history to the
 * caller's buffer; otherwise nothing is sent. Any exception is logged and swallowed, so callers
 * never see a failure.
 */
package kd.ai.chatbi.service.datanalysis.impl;

import com.alibaba.fastjson.JSONObject;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.ai.chatbi.common.entity.Field;
import kd.ai.chatbi.common.enums.PythonCodeEnum;
import kd.ai.chatbi.common.utils.MapUtils;
import kd.ai.chatbi.common.vo.AiChatMessageVO;
import kd.ai.chatbi.sdk.dto.chart.in.CompareCardData;
import kd.ai.chatbi.sdk.dto.chart.in.VolatilityAnalyzeData;
import kd.ai.chatbi.service.chat.AiChatService;
import kd.ai.chatbi.service.chat.AiChatServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class AnalysisSummaryService {

    private static final Log log = LogFactory.getLog(AnalysisSummaryService.class);

    /**
     * Stores the overall comparison card under attribution_totality. Each volatility tab then
     * becomes a map of its module name and a dataDetail map, keyed by the first column of each row
     * and holding the change amount, contribution rate and change rate from columns 1 to 3.
     */
    public static void attributionAnalysisSummary(AiChatMessageVO aiChatMessageVo, PrintWriter writer, String userMsg
            , StringBuffer historyMsg, VolatilityAnalyzeData volatilityAnalyzeData, CompareCardData compareCardData) {
        try {
            aiChatMessageVo.getExtend().put("attribution_totality", JSONObject.toJSONString(compareCardData));
            // If reading a tab's rows throws (for example a row shorter than four columns), that
            // tab keeps only its module entry, because the exception is swallowed before
            // dataDetail is added; the other tabs are unaffected.
            List<Map<String, Object>> datasMap = volatilityAnalyzeData.getTabs().stream().map(tabsData -> {
                Map<String, Object> map = new HashMap<>(3);
                try {
                    map.put("所属模块", tabsData.getTab());
                    Map<String, Map<String, String>> dataDetail = new HashMap<>(10);
                    tabsData.getData().forEach(data -> {
                        if (data.size() > 0) {
                            data.forEach(data1 -> {
                                // Rows with the same first column overwrite each other across all
                                // row groups of a tab, so the last one wins.
                                dataDetail.put(data1.get(0), MapUtils.of(
                                        "变动量", data1.get(1),
                                        "贡献率", data1.get(2),
                                        "变动率",  data1.get(3)
                                ));
                            });
                        }
                    });
                    map.put("dataDetail", dataDetail);
                } catch (Exception ignored) {

                }
                return map;
            }).collect(Collectors.toList());
            aiChatMessageVo.getExtend().put("attribution_detail", JSONObject.toJSONString(datasMap));
            aiChatMessageVo.setRecordHistory(Boolean.FALSE);
            aiChatMessageVo.setContent(userMsg);
            AiChatService aiChatService = AiChatServiceFactory.getAiChatService(aiChatMessageVo);
            // Without an auth config the service is not called and historyMsg stays unchanged, but
            // the extend entries set above remain on the message.
            if (aiChatMessageVo.getAuthConfig() != null) {
                aiChatMessageVo.setSessionId(UUID.randomUUID().toString());
                aiChatService.chat(aiChatMessageVo, writer);
                historyMsg.append(aiChatMessageVo.getHistory());
            }
        } catch (Exception e) {
            log.error("归因分析总结异常:" ,e);
        }
    }

    /**
     * Passes the whole fluctuation result map as JSON and tags the message with chat type
     * volatilityDialog and analysis type tpredict; from there the flow matches the attribution
     * summary.
     */
    public static void summarizeFluctuation(AiChatMessageVO aiChatMessageVO, PrintWriter writer, String userMsg
            , StringBuffer historyMsg, Map<String, Object> resultData) {
        try {
            aiChatMessageVO.getExtend().put("volatilityDialog", JSONObject.toJSONString(resultData));
            aiChatMessageVO.getExtend().put("analysisType", "tpredict");
            aiChatMessageVO.getExtend().put("chat_type", "volatilityDialog");
            aiChatMessageVO.setRecordHistory(Boolean.FALSE);
            aiChatMessageVO.setContent(userMsg);
            AiChatService aiChatService = AiChatServiceFactory.getAiChatService(aiChatMessageVO);
            if (aiChatMessageVO.getAuthConfig() != null) {
                aiChatMessageVO.setSessionId(UUID.randomUUID().toString());
                aiChatService.chat(aiChatMessageVO, writer);
                historyMsg.append(aiChatMessageVO.getHistory());
            }
        } catch (Exception e) {
            log.error("波动分析总结异常:" ,e);
        }
    }

    /**
     * Sends the raw source rows, the prediction map, the chosen algorithm's description and the
     * indicator's format, with chat type predict. A null enum or indicator throws here and ends up
     * only in the log.
     */
    public static void predictionAnalysisSummary(AiChatMessageVO aiChatMessageVo, PrintWriter writer, String userMsg
            , StringBuffer historyMsg, List<Map<String, Object>> sourceSearchData, Map<String, Map<String, Object>> predictMap
            , PythonCodeEnum pythonCodeEnum, Field indicator) {
        try {
            aiChatMessageVo.getExtend().put("source_data",JSONObject.toJSONString(sourceSearchData));
            aiChatMessageVo.getExtend().put("prediction_data",JSONObject.toJSONString(predictMap));
            aiChatMessageVo.getExtend().put("prediction_alg", pythonCodeEnum.getDesc());
            aiChatMessageVo.getExtend().put("indicator_format", indicator.getFormat());
            aiChatMessageVo.getExtend().put("chat_type","predict");
            aiChatMessageVo.setRecordHistory(Boolean.FALSE);
            aiChatMessageVo.setContent(userMsg);
            AiChatService aiChatService = AiChatServiceFactory.getAiChatService(aiChatMessageVo);
            if (aiChatMessageVo.getAuthConfig() != null) {
                aiChatMessageVo.setSessionId(UUID.randomUUID().toString());
                aiChatService.chat(aiChatMessageVo, writer);
                historyMsg.append(aiChatMessageVo.getHistory());
            }
        } catch (Exception e) {
            log.error("预测分析总结异常:" ,e);
        }
    }
}
