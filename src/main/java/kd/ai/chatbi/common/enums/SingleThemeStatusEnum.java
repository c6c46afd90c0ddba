package kd.ai.chatbi.common.enums;

/**
 * 主题状态
 */
public enum SingleThemeStatusEnum {

    ANNOUNCED("announced");

    private final String code;

    SingleThemeStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
