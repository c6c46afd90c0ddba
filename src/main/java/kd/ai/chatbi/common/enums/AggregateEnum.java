/*
 * Turns an aggregate function name into a constant whose splicing format is a suffix for a field
 * name. Distinct counts get a format pattern instead of a plain suffix.
 */
package kd.ai.chatbi.common.enums;

public enum AggregateEnum {

    SUM("_sum"), // 求和
    COUNT("_count"), // 计数
    /**
     * This is a pattern with a %s placeholder rather than a plain suffix: formatting it with "qty"
     * gives "qty_count".
     */
    COUNTED("%s_count"), // 去重计数
    MIN("_min"), // 最小值
    MAX("_max"), // 最大值
    AVG("_avg"); // 平均值

    private String splicingformat;

    AggregateEnum(String splicingformat) {
        this.splicingformat = splicingformat;
    }

    public String getSplicingformat() {
        return splicingformat;
    }

    /**
     * Delegates with isDistinct false, so it never returns COUNTED.
     */
    public static AggregateEnum getByValue(String value) {

        try {
            return getByValue(value.toUpperCase(), false);

        } catch (IllegalArgumentException | NullPointerException e) {
            return null;
        }

    }


    /**
     * Case-insensitive. "count" with isDistinct true gives COUNTED, while "sum" gives SUM whatever
     * the flag. Null or unknown names return null, because the exceptions from toUpperCase and
     * valueOf are caught.
     */
    public static AggregateEnum getByValue(String value, boolean isDistinct) {

        try {
            AggregateEnum aggregateEnum = AggregateEnum.valueOf(value.toUpperCase());
            if (aggregateEnum == COUNT && isDistinct) {
                return COUNTED;
            }
            return aggregateEnum;
        } catch (IllegalArgumentException | NullPointerException e) {
            return null;
        }

    }

}
