/*
 * Lists the three publication states of an agent, each pairing a display name with the string code
 * used to identify it.
 */
package kd.ai.chatbi.common.enums;

public enum AgentStatusEnum {

    OFFLINE("已下线", "offline"),
    UNANNOUNCED("待发布", "unannounced"),
    ANNOUNCED("已发布", "announced");

    private String name;
    private String code;

    AgentStatusEnum(String name, String code) {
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
     * Exact, case-sensitive match on code; a null or unknown code returns null rather than
     * throwing.
     */
    public static AgentStatusEnum getByCode(String code) {
        for (AgentStatusEnum value : AgentStatusEnum.values()) {
            if (value.getCode().equals(code)) {
                return value;
            }
        }
        return null;
    }
}
