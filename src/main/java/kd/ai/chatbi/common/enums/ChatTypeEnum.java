package kd.ai.chatbi.common.enums;

/**
 * 问答类型
 */
public enum ChatTypeEnum {

    ASK_DATA("askData");

    private final String type;

    ChatTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
