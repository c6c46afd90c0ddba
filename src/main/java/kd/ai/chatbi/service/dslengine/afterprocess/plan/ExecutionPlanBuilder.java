/*
 * Offers chained methods that each wrap one step type and append it to a DataSetExecutionPlan,
 * with build returning the plan whose steps run in call order. Builders are immutable: every
 * method returns a new builder around a new plan, so the returned builder must be kept; calling
 * topN on a builder and then build on that same builder yields a plan without the step.
 */
package kd.ai.chatbi.service.dslengine.afterprocess.plan;

import java.util.List;

import kd.ai.chatbi.sqlengine.api.QueryAggLevel;
import kd.bos.algo.DataSet;

public class ExecutionPlanBuilder {
    private final DataSetExecutionPlan plan;

    public ExecutionPlanBuilder(DataSet initialDataSet) {
        plan = new DataSetExecutionPlan(initialDataSet);
    }

    // 用于不可变模式的私有构造函数
    private ExecutionPlanBuilder(DataSetExecutionPlan plan) {
        this.plan = plan;
    }

    // 添加 TopN 步骤
    public ExecutionPlanBuilder topN(int n, List<String> sorFields) {
        TopNStep step = new TopNStep(n, sorFields);
        DataSetExecutionPlan newPlan = plan.addStep(step);  // 使用 addStep 返回新实例
        return new ExecutionPlanBuilder(newPlan);
    }

    // 添加 GroupByTop 步骤
    public ExecutionPlanBuilder groupByTop(String[] groupByFields, String orderByField, int topN, String sortType) {
        // Emits, per group, at most topN rows ordered by orderByField; sortType DESC keeps the
        // largest values, any other value the smallest.
        GroupByTopStep step = new GroupByTopStep(groupByFields, orderByField, topN, sortType);
        DataSetExecutionPlan newPlan = plan.addStep(step);  // 使用 addStep 返回新实例
        return new ExecutionPlanBuilder(newPlan);
    }

    /**
     * Adds a string column named groupByDateField holding each row's fcbi_columndate reduced to
     * the queryAggLevel period, such as 2024-Q3.
     */
    public ExecutionPlanBuilder addGroupDateField(String groupByDateField, QueryAggLevel queryAggLevel) {
        AddGroupDateFieldStep step = new AddGroupDateFieldStep(groupByDateField, queryAggLevel);
        DataSetExecutionPlan newPlan = plan.addStep(step);  // 使用 addStep 返回新实例
        return new ExecutionPlanBuilder(newPlan);
    }

    // 添加排序步骤
    public ExecutionPlanBuilder orderBy(List<String> orderByFields) {
        OrderStep step = new OrderStep(orderByFields);
        DataSetExecutionPlan newPlan = plan.addStep(step);  // 使用 addStep 返回新实例
        return new ExecutionPlanBuilder(newPlan);
    }
    // 添加 Rank 步骤
    public ExecutionPlanBuilder addRank(String rankField) {
        AddRankStep step = new AddRankStep(rankField);
        DataSetExecutionPlan newPlan = plan.addStep(step);
        return new ExecutionPlanBuilder(newPlan);
    }

    // 添加 rankEntityRange 步骤
    public ExecutionPlanBuilder rankEntityRange(String rankingField,String field,String fieldValue, int range) {
        RankEntityRangeStep step = new RankEntityRangeStep(rankingField,field,fieldValue,range);
        DataSetExecutionPlan newPlan = plan.addStep(step);
        return new ExecutionPlanBuilder(newPlan);
    }

    // 构建最终的执行计划
    public DataSetExecutionPlan build() {
        return plan;
    }
}
