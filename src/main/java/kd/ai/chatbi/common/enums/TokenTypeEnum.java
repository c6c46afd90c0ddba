/*
 * Names the token categories a parsed question is broken into.
 */
package kd.ai.chatbi.common.enums;

/**
 * token 类型
 */
public enum TokenTypeEnum {
    UNM,

    DATE_RANGE,
    DATE_UNIT,
    DIMENSION,
    MEASURE,
    DIMENSION_VAL,
    FUNC_FILTER,
    FUNC_QUERY,
    NUMBER,
    REPLACE

}
