/*
 * Lists magnitude units, each with a Chinese label and the power of ten it stands for, stored as a
 * string. getNameByDigit turns that exponent back into the suffix shown next to a number.
 */
package kd.ai.chatbi.common.enums;

/**
 * 数量级单位：源数据格式、百、千、万、十万、百万、千万、亿、百分之一、千分之一
 */
public enum NumberUnitEnum {

    //当前单位的文字描述  、 当前单位对应的数量级
    ORIGIN("源数据格式", "0"),
    HUNDRED("百", "2"),
    THOUSAND("千", "3"),
    TEN_THOUSAND("万", "4"),
    HUNDRED_THOUSAND("十万", "5"),
    MILLION("百万", "6"),
    TEN_MILLION("千万", "7"),
    BILLION("亿", "8"),
    ONE_PERCENT("百分之一", "-2"),
    ONE_THOUSAND_PERCENT("千分之一", "-3");

    private String name;
    private String digit;

    NumberUnitEnum(String name, String digit) {
        this.name = name;
        this.digit = digit;
    }


    public String getName() {
        return name;
    }

    public String getDigit() {
        return digit;
    }

    /**
     * 根据数量级获取单位的展示名称，源数据格式返回空串，百分之一返回 %，千分之一返回 ‰
     *
     * @return 展示名称，未匹配时返回 null
     */
    public static String getNameByDigit(String digit) {
        // Matching is exact string equality. "4" gives "万", "-2" gives "%", "-3" gives "‰", "0"
        // gives an empty suffix, and "1" or "04" gives null.
        for (NumberUnitEnum numberUnitEnums : NumberUnitEnum.values()) {
            if (numberUnitEnums.getDigit().equals(digit)) {
                // The origin unit is found by its label text, while the two fraction units are
                // found by identity.
                if(numberUnitEnums.name.equals("源数据格式")){
                    return "";
                }
                if(numberUnitEnums == ONE_PERCENT){
                    return "%";
                }
                if(numberUnitEnums == ONE_THOUSAND_PERCENT){
                    return "‰";
                }
                return numberUnitEnums.getName();
            }
        }
        return null;
    }


}
