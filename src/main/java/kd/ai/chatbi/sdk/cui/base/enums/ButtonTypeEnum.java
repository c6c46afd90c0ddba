/*
 * Button styles whose code string goes into ButtonDTO.btnType; e.g. Primary gives primary.
 */
package kd.ai.chatbi.sdk.cui.base.enums;

/**
 * Button styles.
 */
public enum ButtonTypeEnum {

    Primary("primary"),
    Second("second");

    private final String code;

    ButtonTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
