package kd.ai.chatbi.service.chat;

import com.alibaba.fastjson.JSONObject;

import java.io.PrintWriter;
import java.util.Map;

import kd.ai.chatbi.common.vo.AiChatMessageVO;

/**
 * 聊天服务
 */
public interface AiChatService {
    /**
     * 创建新的session
     * @param aiChatMessageVo
     * @return
     */
    Object newSession(AiChatMessageVO aiChatMessageVo);

    /**
     * 聊天会话
     * @param aiChatMessageVo
     * @param writer
     */
    void chat(AiChatMessageVO aiChatMessageVo, PrintWriter writer);

    /**
     * 停止聊天
     * @param aiChatMessageVo
     */
    void chatStop(AiChatMessageVO aiChatMessageVo);

    /**
     * 反馈
     * @param extend 一些扩展参数
     * @param feedback 反馈信息
     */
    void feedbacks(Map<String, Object> extend, JSONObject feedback);
}
