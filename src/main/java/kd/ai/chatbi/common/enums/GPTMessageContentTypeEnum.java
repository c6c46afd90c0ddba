package kd.ai.chatbi.common.enums;

/**
 * 消息内容类型
 */
public enum GPTMessageContentTypeEnum {

    TEXT("text"),
    JSON("json");

    private final String type;

    GPTMessageContentTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
