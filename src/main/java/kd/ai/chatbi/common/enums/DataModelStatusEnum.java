/*
 * Lists the four lifecycle states of a data model, each with a display name and a string code. It
 * includes a temp state that AgentStatusEnum does not have.
 */
package kd.ai.chatbi.common.enums;

public enum DataModelStatusEnum {

    OFFLINE("已下线", "offline"),
    TEMP("暂存", "temp"),
    UNANNOUNCED("待发布", "unannounced"),
    ANNOUNCED("已发布", "announced");

    private String name;
    private String code;

    DataModelStatusEnum(String name, String code) {
        this.name = name;
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    /**
     * Exact, case-sensitive match on code; returns null when nothing matches.
     */
    public static DataModelStatusEnum getByCode(String code) {
        for (DataModelStatusEnum value : DataModelStatusEnum.values()) {
            if (value.getCode().equals(code)) {
                return value;
            }
        }
        return null;
    }
}
