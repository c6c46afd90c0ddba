/*
 * Narrows a ranked DataSet to rows whose rank lies within range places of one entity's rank, the
 * entity being the first row matching field = fieldValue.
 */
package kd.ai.chatbi.service.dslengine.afterprocess.plan;

import java.util.Iterator;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;

public class RankEntityRangeStep implements PlanStep {

    private String rankingField;

    private String fieldValue;

    private String field;

    private int range;

    public RankEntityRangeStep(String rankingField, String field, String fieldValue, int range) {
        this.rankingField = rankingField;
        this.fieldValue = fieldValue;
        this.field = field;
        this.range = range;
    }

    @Override
    public DataSet execute(DataSet dataSet) throws Exception {
        // 拷贝原始数据集
        DataSet copy = dataSet.copy();

        // 过滤出目标实体记录
        String filter = field + " = " + fieldValue;
        DataSet filterDataSet = dataSet.filter(filter);

        // 获取目标实体的排名
        Iterator<Row> iterator = filterDataSet.iterator();
        int index = 0;
        if (iterator.hasNext()) {
            Row next = iterator.next();
            index = next.getInteger(rankingField);
            // 过滤出指定范围的记录
            String rangeFilter = rankingField + " >= " + Math.max(index - range, 0) + " and " + rankingField + " <= " + (index + range);
            return copy.filter(rangeFilter);
        }
        // With no matching entity, the whole copied data set is returned unfiltered.
        return copy;
    }

    @Override
    public String getDescription() {
        return "RankEntityRangeStep plan execute , get " + field +" = " + fieldValue+  " range " + range + " rows;";
    }

}
