/*
 * Marks a logical column as a dimension or a measure.
 */
package kd.ai.chatbi.sqlengine.datamodel;

public enum ColumnKind {
    DIMENSION,
    MEASURE
}
