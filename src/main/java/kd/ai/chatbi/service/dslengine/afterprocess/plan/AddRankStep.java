/*
 * Appends a column named rankColumnName through the DataSet's addBalanceField, balancing the
 * constant expression 1 rather than any existing field.
 */
package kd.ai.chatbi.service.dslengine.afterprocess.plan;

import kd.bos.algo.DataSet;

public class AddRankStep implements PlanStep {

    private final String rankColumnName;

    public AddRankStep(String rankColumnName) {
        this.rankColumnName = rankColumnName;
    }

    @Override
    public DataSet execute(DataSet input) throws Exception {
        return input.addBalanceField("1", rankColumnName);
    }

    @Override
    public String getDescription() {
        return "AddRankStep plan , Add rank column " + rankColumnName + ";";
    }
}
