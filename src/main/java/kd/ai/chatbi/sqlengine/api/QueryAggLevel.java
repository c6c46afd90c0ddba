/*
 * QueryEngine falls back to MONTH when the context sets no level.
 */
package kd.ai.chatbi.sqlengine.api;

/**
 * The date level a query is answered at.
 */
public enum QueryAggLevel {
    DAY,
    MONTH,
    QUARTER,
    HALF_YEAR,
    YEAR
}
