/*
 * Constants run from the finest date level, DAY, to the coarsest, YEAR.
 */
package kd.ai.chatbi.sdk.trdmetric.enums;

/**
 * Date aggregation level of a third-party metric query; the names mirror QueryAggLevel.
 */
public enum AggregationLevelEnum {
    DAY, MONTH, QUARTER, HALF_YEAR, YEAR
}
