/*
 * Tells the engine how much of a query a physical executor can run itself.
 */
package kd.ai.chatbi.sqlengine.execute;

/**
 * What a physical executor can run: SIMPLE sources only select and filter, so the engine groups
 * and aggregates their rows itself; FULL sources also run GROUP BY with SUM.
 */
public enum PhysicalSqlExecutorCapability {
    SIMPLE,
    FULL
}
