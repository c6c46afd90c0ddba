package kd.ai.chatbi.common.enums;

/**
 * 消息输入方式
 */
public enum GptMessageInputTypeEnum {

    Text("text"),
    Voice("voice");

    private final String code;

    GptMessageInputTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * 按编码查找，未知编码按文本输入处理
     */
    public static GptMessageInputTypeEnum findByCode(String code) {
        for (GptMessageInputTypeEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return Text;
    }
}
