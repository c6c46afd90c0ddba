package kd.ai.chatbi.common.enums;

/**
 * 召回值类型
 */
public enum RecallValueTypeEnum {

    /**
     * 召回维度（非值类型）
     */
    dimension,

    /**
     * 度量指标
     */
    measure,
    /**
     * 度量指标，聚合类
     */
    measureGroup,
    /**
     * 维度值的召回
     */
    dimensionValue,

    /**
     * 不存在的度量
     */
    notExistMeasure


}
