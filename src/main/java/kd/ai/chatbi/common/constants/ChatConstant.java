/*
 * String keys that carry follow-up, attribution, prediction and drill-down state in chat request
 * and analysis JSON. Several constants share one value: DATA_ANALYSI_DOWN_ID and
 * DRILL_DOWN_DATA_ID are both drillDownId, and ATTRIBUTION_DATA_INDEX and ANALYSIS_INDEX are both
 * attributionIndex. Writing through one of these names therefore overwrites what the other reads.
 */
package kd.ai.chatbi.common.constants;

public class ChatConstant {
    //是否追问
    public static final String IS_FOLLOW_UP = "isFollowUp";
    //分析类型
    public static final String DATA_ANALYSIS_TYPE = "analysisType";
    //分析数据id
    public static final String DATA_ANALYSIS_DATA_ID = "analysisDataId";
    /**
     * Same key as DRILL_DOWN_DATA_ID below; either constant addresses one entry.
     */
    public static final String DATA_ANALYSI_DOWN_ID = "drillDownId";
    //原数据行号
    public static final String SOURCE_DATA_ROW_INDEX = "sourceRowIndex";
    //分析的行号
    public static final String DATA_ROW_INDEX = "rowIndex";
    //归因分析的指标信息
    public static final String ATTRIBUTION_DATA_INDEXS = "attributionIndexs";

    /**
     * Shares its value with ANALYSIS_INDEX at the end of the class.
     */
    public static final String ATTRIBUTION_DATA_INDEX = "attributionIndex";
    //下钻分析的单个指标信息
    public static final String ADRILL_DOWN_DATA_INDEX = "adrillDownDataIndex";
    //归因数据id
    public static final String ATTRIBUTION_DATA_ID = "attributionDataId";
    //归因分析的比对时间
    public static final String ATTRIBUTION_COMPARE_DATE = "attributionCompareDate";
    //是否开启归因
    public static final String IS_ENABLED_ATTRIBUTE = "isEnabledAttribution";

    //是否开启预测
    public static final String IS_ENABLED_PREDICTION = "isEnabledPrediction";

    //是否开启下钻
    public static final String IS_ENABLED_DRILL_DOWN = "isEnabledDrilldown";

    public static final String DRILL_DOWN_DATA_ID = "drillDownId";

    // 数据预测
    public static final String DATA_PREDICTION = "dataPrediction";

    //分析的下钻维度
    public static final String DRILL_DOWN_DIMENSIONS = "drillDownDimInfo";
    //下钻维度名称
    public static final String DRILL_DOWN_FIELD_NAME = "drillDownDimFieldName";
    //下钻维度值
    public static final String DRILL_DOWN_FIELD_VALUE = "drillDownDimFieldValue";
    //下钻父维度值
    public static final String DRILL_DOWN_PARENT_FIELD_VALUE = "drillDownParentDimValue";
    //下钻父维度名称
    public static final String DRILL_DOWN_PARENT_FIELD_NAME = "drillDownParentDimName";
    //下钻上一次的DSL语句
    public static final String DRILL_DOWN_LAST_DSL = "last_dsl";
    //下钻的指标值
    public static final String DRILL_DOWN_INDEX_FIELD_VALUE = "drillDownIndexFieldValue";
    //下钻分析的指标
    public static final String DRILL_DOWN_INDEX = "DDIndex";
    //继续下钻保存原数据
    public static final String DRILL_DOWN_SAVE_DATA = "drillSaveData";
    //表格链接下钻数据
    public static final String DRILL_DOWN_DATA_LINK = "drillDataLink";

    // 判断是否正在下钻
    public static final String IS_DRILL_DOWN = "idDrillDown";

    /**
     * The ideographic enumeration comma, not an ASCII comma; splitting or joining with it must use
     * this exact character.
     */
    public static final String DRILL_SPITL = "、";

    /**
     * Same value as ATTRIBUTION_DATA_INDEX, so both names read and write one key.
     */
    public static final String ANALYSIS_INDEX = "attributionIndex";

}
