package kd.ai.chatbi.service.datanalysis;

import java.io.PrintWriter;
import java.util.Map;

import kd.ai.chatbi.common.entity.ChatDataModel;
import kd.ai.chatbi.common.vo.AiChatMessageVO;

/**
 * One analysis type; DataAnalysisServiceFactory resolves implementations from the message's
 * analysisType.
 */
public interface DataAnalysisService {


    /**
     * 数据分析
     *
     * @param aiChatMessageVo 输入参数
     * @param printWriter     流式输出
     */
    void analysis(AiChatMessageVO aiChatMessageVo, PrintWriter printWriter);


    /**
     * 检查分析条件
     *
     * @param chatDataModel 输入参数
     */
    Map<String, Object> checkAnalysisCondition(ChatDataModel chatDataModel);



}
