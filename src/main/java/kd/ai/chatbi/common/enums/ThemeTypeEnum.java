package kd.ai.chatbi.common.enums;

/**
 * 主题技术方案（主题的 type 字段）
 */
public enum ThemeTypeEnum {

    SINGELDATASET("1"),
    MULTIDATASET("2");

    private final String code;

    ThemeTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
