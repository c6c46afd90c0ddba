/*
 * Ranks a dataset by one measure and keeps rows around a target entity. The plan sorts by the
 * measure and adds a rank column, CBI_RANKING. It then passes that rank field, the target column,
 * the target value and the window size to a range step. The rank column is also registered under
 * the label 排名 in the query context's extendSelect map.
 */
package kd.ai.chatbi.service.dslengine.afterprocess.process.impl;

import java.util.Collections;
import java.util.Map;

import kd.ai.chatbi.common.utils.StringUtils;
import kd.ai.chatbi.dslengine.chatdsl.afterprocess.BaseAfterProcessConfig;
import kd.ai.chatbi.dslengine.chatdsl.afterprocess.RankOfEntityProcessConfig;
import kd.ai.chatbi.dslengine.common.ErrorCodeEnum;
import kd.ai.chatbi.service.dslengine.afterprocess.plan.DataSetExecutionPlan;
import kd.ai.chatbi.service.dslengine.afterprocess.plan.ExecutionPlanBuilder;
import kd.ai.chatbi.service.dslengine.afterprocess.process.IDataSetProcess;
import kd.ai.chatbi.sqlengine.api.QueryContext;
import kd.bos.algo.DataSet;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class RankOfEntityProcess implements IDataSetProcess {

    private static final Log log = LogFactory.getLog(RankOfEntityProcess.class);

    /**
     * 默认窗口大小
     */
    private static int RANGE_SIZE = 5;

    /**
     * 排序字段别名
     */
    private static final String RANKING_FIELD = "CBI_RANKING";

    @Override
    public DataSet execute(final DataSet resultDataSet, final BaseAfterProcessConfig param, QueryContext queryContext) {
        try {
            RankOfEntityProcessConfig config = (RankOfEntityProcessConfig) param;
            String targetColumn = config.getTargetOfColumn();
            String targetValue = config.getTargetOfValue();
            String orderField = config.getRankOfMeasure();
            int rangeSize = config.getRangeSize();
            // A window size of zero or below falls back to the default of 5.
            if (rangeSize <= 0) {
                rangeSize = RANGE_SIZE;
            }

            // The column, the value and the measure must all be non-blank; the RuntimeException
            // thrown here is caught below and wrapped again.
            if (StringUtils.isBlank(targetColumn) ||
                    StringUtils.isBlank(targetValue) ||
                    StringUtils.isBlank(orderField)) {
                String errMsg = String.format("KC_RankOfEntity后处理异常，targetColumn : %s , targetValue : %s , orderField : %s",
                        targetColumn, targetValue, orderField);
                log.error(errMsg);
                throw new RuntimeException(errMsg);
            }

            ExecutionPlanBuilder builder = new ExecutionPlanBuilder(resultDataSet);
            DataSetExecutionPlan plan = builder.orderBy(Collections.singletonList(orderField))
                    .addRank(RANKING_FIELD)
                    .rankEntityRange(RANKING_FIELD, targetColumn, targetValue, rangeSize).build();

            // This is an unchecked cast on a context property. If extendSelect is absent, put
            // throws NullPointerException, which is wrapped as a DATASETPROCESS_ERROR and fails
            // the step.
            Map<String, String> extendSelect = (Map<String, String>) queryContext.getProperty("extendSelect");
            extendSelect.put("排名", RANKING_FIELD);

            return plan.execute();
        } catch (Exception e) {
            log.error("RankOfEntityProcess execute error : " + e.getMessage(), e);
            throw new KDException(new ErrorCode(ErrorCodeEnum.DATASETPROCESS_ERROR.getErrorCode(),
                    "KC_RankOfEntity后处理异常：" + e.getMessage()));
        }
    }
}
