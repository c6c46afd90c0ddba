/*
 * Sorts the incoming DataSet by the configured fields as one plan step and describes itself with
 * that field list.
 */
package kd.ai.chatbi.service.dslengine.afterprocess.plan;

import java.util.List;

import kd.bos.algo.DataSet;

public class OrderStep implements PlanStep {

    /**
     * 排序字段，"field" 或 "field DESC"
     */
    private final List<String> orderByFields;

    public OrderStep(List<String> orderByFields) {
        this.orderByFields = orderByFields;
    }

    @Override
    public DataSet execute(DataSet input) throws Exception {
        // The list is passed as given, keeping its order and any DESC suffixes.
        return input.orderBy(orderByFields.toArray(new String[0]));
    }

    @Override
    public String getDescription() {
        return String.format("Order Plan , orderByFields : %s", String.join(",", orderByFields));
    }
}
