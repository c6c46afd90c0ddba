/*
 * Evaluation direction of an indicator, identified by code "0", "1" or "2".
 */
package kd.ai.chatbi.common.enums;

/**
 * 评价方式枚举类：用于表示不同的评价方式，如不区分、越高越好、越低越好
 */
public enum EvaluationMethod {
    /**
     * 不区分：表示对指标没有特定的偏好，既不追求越高也不追求越低
     */
    NO_DISTINCTION("不区分", "0"),

    /**
     * 越高越好：表示指标越高，评价越好
     */
    HIGHER_BETTER("越高越好", "1"),

    /**
     * 越低越好：表示指标越低，评价越好
     */
    LOWER_BETTER("越低越好", "2");

    private final String cnName;
    private final String code;

    EvaluationMethod(String cnName, String code) {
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
     * Maps a Chinese label to its code rather than to the constant, e.g. "越低越好" gives "2";
     * unmatched or null labels give null.
     */
    public static String fromCnName(String cnName) {
        for (EvaluationMethod method : EvaluationMethod.values()) {
            if (method.cnName.equals(cnName)) {
                return method.code;
            }
        }
        return null;
    }

    /**
     * Finds the constant for a code; unknown or null codes give null.
     */
    public static EvaluationMethod of(String code) {
        for (EvaluationMethod method : EvaluationMethod.values()) {
            if (method.code.equals(code)) {
                return method;
            }
        }
        return null;
    }
}
