/*
 * Sorts the input by the listed fields, in list order, and keeps the first n rows of the result.
 */
package kd.ai.chatbi.service.dslengine.afterprocess.plan;

import java.util.List;

import kd.bos.algo.DataSet;

public class TopNStep implements PlanStep{

    /**
     * topN
     */
    private final int n;

    /**
     * 按照哪些字段进行排序
     */
    private final List<String> sortFields;

    public TopNStep(int n, List<String> sortFields) {
        this.n = n;
        this.sortFields = sortFields;
    }

    @Override
    public DataSet execute(DataSet input) throws Exception {
        // The sort comes before top so that the n rows kept are the first ones in sortFields
        // order.
        return input.orderBy(sortFields.toArray(new String[0])).top(n);
    }

    @Override
    public String getDescription() {
        return String.format("TopN Plan , sortFields : %s , topn : %s", String.join(",", sortFields), n);
    }
}
