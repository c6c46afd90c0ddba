package kd.ai.chatbi.dslengine.common;

/**
 * Kinds of post-processing applied to a query's DataSet.
 */
public enum ProcessTypeEnum {
    CUMULATIVE_INDICATORS,
    RANKOFENTITY
}
