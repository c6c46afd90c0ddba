/*
 * Default-value methods, each with a Chinese label and a code string; the lookup and both
 * predicates compare against the code, not the constant name.
 */
package kd.ai.chatbi.common.enums;

public enum DefValueMethodEnum {
    NONE("无", "none"),
    USERCLARIFICATION("用户澄清", "UserClarification"),
    FIXED_VALUE("取固定值", "fixedValue"),
    THIS_YEAR("今年", "thisYear"),
    LAST_YEAR("去年", "lastYear"),
    THIS_MONTH("本月", "thisMonth"),
    LAST_MONTH("上月", "lastMonth"),
    TODAY("今日", "today"),
    YEATERDAY("昨天", "yesterday"),
    CUSTOMIZE("自定义", "customize"),

    ;

    private String name;
    private String code;

    private DefValueMethodEnum(String name, String code) {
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
     * Returns the label for a code, e.g. "yesterday" gives "昨天"; unknown or null codes give null.
     */
    public static String getNameByCode(String code) {
        for (DefValueMethodEnum defValueMethodEnum : DefValueMethodEnum.values()) {
            if (defValueMethodEnum.getCode().equals(code)) {
                return defValueMethodEnum.getName();
            }
        }
        return null;
    }

    /**
     * Text-type methods are none, UserClarification and customize; comparing from the constant
     * side makes a null argument return false.
     */
    public static Boolean checkIsTextTypeDefValue(String defValueMethod) {
        if (NONE.code.equals(defValueMethod)) {
            return true;
        } else if (USERCLARIFICATION.code.equals(defValueMethod)) {
            return true;
        } else if (CUSTOMIZE.code.equals(defValueMethod)) return true;
        return false;
    }

    /**
     * Date-type methods are the four year and month codes, today, yesterday and customize, so
     * customize counts as both text and date type while fixedValue counts as neither.
     */
    public static Boolean checkIsDateTypeDefValue(String defValueMethod) {
        if (THIS_YEAR.code.equals(defValueMethod)) {
            return true;
        } else if (LAST_YEAR.code.equals(defValueMethod)) {
            return true;
        } else if (THIS_MONTH.code.equals(defValueMethod)) {
            return true;
        } else if (LAST_MONTH.code.equals(defValueMethod)) {
            return true;
        } else if (TODAY.code.equals(defValueMethod)) {
            return true;
        } else if (YEATERDAY.code.equals(defValueMethod)) {
            return true;
        } else if (CUSTOMIZE.code.equals(defValueMethod)) return true;
        return false;
    }
}
