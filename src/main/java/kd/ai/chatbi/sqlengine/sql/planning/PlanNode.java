package kd.ai.chatbi.sqlengine.sql.planning;

/**
 * A step of a query plan.
 */
public abstract class PlanNode {
}
