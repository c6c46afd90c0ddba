package kd.ai.chatbi.common.enums;

/**
 * 问答服务类型：连接配置中的 type 与处理该类型的服务类
 */
public enum ChatServiceEnum {

    AGENT("agent", "kd.ai.chatbi.service.chat.impl.AgentAiChatService"),
    FLOW("workflowengine", "kd.ai.chatbi.service.chat.impl.FlowAiChatService"),
    DIFY("dify", "kd.ai.chatbi.service.chat.impl.DifyAiChatService");

    private final String type;
    private final String serviceName;

    ChatServiceEnum(String type, String serviceName) {
        this.type = type;
        this.serviceName = serviceName;
    }

    public String getType() {
        return type;
    }

    public String getServiceName() {
        return serviceName;
    }
}
