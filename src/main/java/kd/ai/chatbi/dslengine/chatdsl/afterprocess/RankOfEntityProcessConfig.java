package kd.ai.chatbi.dslengine.chatdsl.afterprocess;

import kd.ai.chatbi.dslengine.common.ProcessTypeEnum;

/**
 * KC_RankOfEntity: ranks the rows by a measure and keeps the window around one entity.
 */
public class RankOfEntityProcessConfig extends BaseAfterProcessConfig {

    private static final long serialVersionUID = 1L;

    private String targetOfColumn;
    private String targetOfValue;
    private String rankOfMeasure;
    private int rangeSize;

    @Override
    public ProcessTypeEnum getProcessType() {
        return ProcessTypeEnum.RANKOFENTITY;
    }

    public String getTargetOfColumn() {
        return targetOfColumn;
    }

    public void setTargetOfColumn(String targetOfColumn) {
        this.targetOfColumn = targetOfColumn;
    }

    public String getTargetOfValue() {
        return targetOfValue;
    }

    public void setTargetOfValue(String targetOfValue) {
        this.targetOfValue = targetOfValue;
    }

    public String getRankOfMeasure() {
        return rankOfMeasure;
    }

    public void setRankOfMeasure(String rankOfMeasure) {
        this.rankOfMeasure = rankOfMeasure;
    }

    public int getRangeSize() {
        return rangeSize;
    }

    public void setRangeSize(int rangeSize) {
        this.rangeSize = rangeSize;
    }
}
