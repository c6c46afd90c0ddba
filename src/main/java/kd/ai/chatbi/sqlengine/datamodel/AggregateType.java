/*
 * Names the rollup rule a measure carries in LogicalColumn.aggregationType; plain constants with
 * no behaviour.
 */
package kd.ai.chatbi.sqlengine.datamodel;

/**
 * How a measure is rolled up into a date bucket: SUM adds the values, LASTDATE takes the values
 * of the latest date in the bucket (cumulative measures), NO takes the values as stored.
 */
public enum AggregateType {
    SUM,
    LASTDATE,
    NO
}
