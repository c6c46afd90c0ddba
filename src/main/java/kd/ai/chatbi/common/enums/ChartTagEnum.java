/*
 * Picks a chart style from a numeric type and a tag label. The same label can map to different
 * styles depending on the type number.
 */
package kd.ai.chatbi.common.enums;

public enum  ChartTagEnum {
    RANKING1(1,"排行","h-bar"),
    TREND1(1,"趋势","line"),
    COMPARISON1(1,"对比","bar"),
    SINGLE_VALUE1(1, "单值", "single-card"),
    MULTI_VALUE1(1, "多值", "table"),
    TREND2(2,"趋势","line"),
    COMPARISON2(2,"对比","bar"),
    MULTI_VALUE2(2, "多值", "table"),
    RANKING2(2,"排行","table"),
    TREND3(3,"趋势","line"),
    COMPARISON3_1(3,"对比_1","bar"),
    COMPARISON3_2(3,"对比_2","line-bar"),
    MULTI_VALUE3(3, "多值", "table"),
    RANKING3(3,"排行","table"),
    TREND4(4,"趋势","line"),
    COMPARISON4_1(4,"对比_1","bar"),
    COMPARISON4_2(4,"对比_2","line-bar"),
    MULTI_VALUE4(4, "多值", "table"),
    RANKING4(4,"排行","table"),
    ;

    public int type;
    public String value;
    public String chartType;
    ChartTagEnum(int type, String value, String chartType) {
        this.type = type;
        this.value = value;
        this.chartType = chartType;
    }

    /**
     * Returns "table" when value is null or when no constant matches both type and value. For
     * example, type 1 with "排行" gives "h-bar", type 2 with "排行" gives "table", and type 5 with any
     * label gives "table".
     */
    public static String getChartType(int type, String value) {
        if(null == value){return "table";}
        for (ChartTagEnum chartTagEnum : ChartTagEnum.values()) {
            if (chartTagEnum.type == type && chartTagEnum.value.equals(value)) {
                return chartTagEnum.chartType;
            }
        }
        return "table";
    }
}
