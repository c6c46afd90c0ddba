/*
 * Holds a starting DataSet and an ordered list of steps, and runs them as a pipeline where each
 * step's output is the next step's input. Plans are immutable: addStep copies the list and returns
 * a new plan, leaving the receiver unchanged.
 */
package kd.ai.chatbi.service.dslengine.afterprocess.plan;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;

public class DataSetExecutionPlan implements Serializable {

    private final List<PlanStep> steps; // 存储每一步操作
    private final DataSet initialDataSet; // 初始 DataSet

    public DataSetExecutionPlan(DataSet initialDataSet) {
        this.initialDataSet = initialDataSet;
        this.steps = new ArrayList<>();
    }

    // 基于已有步骤创建新的执行计划
    private DataSetExecutionPlan(DataSet initialDataSet, List<PlanStep> steps) {
        this.initialDataSet = initialDataSet;
        // Copies the list so later changes to the caller's list cannot alter this plan.
        this.steps = new ArrayList<>(steps);
    }

    // 添加新的步骤到执行计划中
    public DataSetExecutionPlan addStep(PlanStep step) {
        List<PlanStep> newSteps = new ArrayList<>(this.steps);
        newSteps.add(step);
        return new DataSetExecutionPlan(initialDataSet, newSteps);
    }

    // 执行计划
    public DataSet execute() throws Exception {
        // 确保 dataSet 不为空
        if (initialDataSet == null) {
            // A null start is rejected only here, so a plan can still be built and described
            // without a DataSet.
            throw new IllegalStateException("Initial DataSet is null. Please provide a valid DataSet.");
        }

        DataSet currentResult = initialDataSet; // 初始化结果为传入的 DataSet

        // 遍历每一步并执行
        for (PlanStep step : steps) {
            currentResult = step.execute(currentResult); // 执行每一步
        }

        // With no steps, this is the initial DataSet itself.
        return currentResult; // 返回执行后的 DataSet
    }

    // 获取执行计划的描述
    public String getPlanDescription() {
        StringBuilder sb = new StringBuilder();
        sb.append("DataSet Execution Plan:\n");
        for (int i = 0; i < steps.size(); i++) {
            // Steps are numbered from 1 in execution order.
            sb.append(String.format("Step %d: %s\n", i + 1, steps.get(i).getDescription()));
        }
        return sb.toString();
    }

    // 获取步骤数量
    public int getStepCount() {
        return steps.size();
    }
}
