/*
 * Named relative date periods, from the current day up to last year, plus Other.
 */
package kd.ai.chatbi.common.enums;

public enum DateTypeEnum {
    CurrentDay,
    CurrentWeek,
    CurrentMonth,
    LastMonth,
    CurrentQuarter,
    LastQuarter,
    CurrentHalfYear,
    HalfYear1,
    HalfYear2,
    CurrentYear,
    LastYear,
    Other;

    /**
     * Exact, case-sensitive name match; unknown or null input returns null rather than throwing as
     * valueOf does.
     */
    public static DateTypeEnum getDateTypeEnum(String dateType){
        for(DateTypeEnum dateTypeEnum : DateTypeEnum.values()){
            if(dateTypeEnum.name().equals(dateType)){
                return dateTypeEnum;
            }
        }
        return null;
    }
}
