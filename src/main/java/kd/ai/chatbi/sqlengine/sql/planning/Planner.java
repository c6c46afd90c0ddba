/*
 * Builds a query plan; implementations supply their input themselves, so plan() takes no
 * arguments.
 */
package kd.ai.chatbi.sqlengine.sql.planning;

public interface Planner {

    PlanNode plan();
}
