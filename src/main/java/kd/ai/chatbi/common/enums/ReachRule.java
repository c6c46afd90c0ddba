/*
 * Lists the target-reach rules, each with a Chinese name and a numeric code string. Lookups go
 * from name to code or from code to constant.
 */
package kd.ai.chatbi.common.enums;

public enum ReachRule {


    NOT_INVOLVED("不涉及", "0"),
    COMPARE("指标对比", "1"),
    FIXED_THRESHOLD("固定阈值", "2"),

    ;

    private final String cnName;
    private final String code;

    ReachRule(String cnName, String code) {
        this.cnName = cnName;
        this.code = code;
    }

    public String getName() {
        return cnName;
    }

    public String getCode() {
        return code;
    }

    /**
     * Returns the code, not the constant: "固定阈值" gives "2", and an unknown name gives null.
     */
    public static String fromCnName(String cnName) {
        for (ReachRule rule : values()) {
            if (rule.cnName.equals(cnName)) {
                return rule.code;
            }
        }
        return null;
    }


    /**
     * Compares the stored code with the argument, so null or an unmatched code such as "3" returns
     * null.
     */
    public static ReachRule of(String code) {
        for (ReachRule method : values()) {
            if (method.code.equals(code)) {
                return method;
            }
        }
        return null;
    }
}
