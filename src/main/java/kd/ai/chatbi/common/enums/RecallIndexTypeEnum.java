/*
 * Names the recall index types, some tagged with a keyword-type label. getKeywordTypes returns a
 * fixed subset of their names.
 */
package kd.ai.chatbi.common.enums;

import java.util.Arrays;
import java.util.List;

/**
 * 索引类型
 */
public enum RecallIndexTypeEnum {


    dimensionValue(null,"维度枚举值"),
    nameConfig(null,null),
    packageConfig(null,"自定义查询"),
    filterConfig(null,"自定义过滤"),
    fallbackConfig(null,"在途指标"),
    systemConfig(null,null),
    recommQuestion(null,null),
    agentPhoto(null,null),
    analysisKeyword(null,"自定义分析"),
    replaceKeyword(null,"强制改写词"),

    ;


    /**
     * Every constant passes null here.
     */
    public final String funcName;

    /**
     * Null for the types that carry no keyword label, such as nameConfig and systemConfig.
     */
    public final String keywordType;

    RecallIndexTypeEnum(String funcName,String keywordType) {
       this.funcName = funcName;
       this.keywordType = keywordType;

    }



    /**
     * valueOf is case-sensitive. It throws IllegalArgumentException for an unknown name and
     * NullPointerException for null.
     */
    public static RecallIndexTypeEnum getByName(String name){
        return RecallIndexTypeEnum.valueOf(name);
    }

    /**
     * Returns six names in this order, not declaration order. Arrays.asList gives a fixed-size
     * list, so adding to it throws.
     */
    public static List<String> getKeywordTypes(){
        return Arrays.asList(
                RecallIndexTypeEnum.nameConfig.name(),
                RecallIndexTypeEnum.packageConfig.name(),
                RecallIndexTypeEnum.filterConfig.name(),
                RecallIndexTypeEnum.fallbackConfig.name(),
                RecallIndexTypeEnum.systemConfig.name(),
                RecallIndexTypeEnum.dimensionValue.name()
        );
    }
}
