/*
 * Reduces a result dataset to grouped rows for cumulative indicators. Every column that is neither
 * a requested metric nor fcbi_columndate becomes a group key, and a derived date field named after
 * the table aggregation level joins them. An execution plan then groups on these keys, using
 * fcbi_columndate with count 1 and DESC. Requested sort entries that name an existing column are
 * applied afterwards, and any failure is rethrown as a DATASETPROCESS_ERROR.
 */
package kd.ai.chatbi.service.dslengine.afterprocess.process.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.ai.chatbi.dslengine.chatdsl.afterprocess.BaseAfterProcessConfig;
import kd.ai.chatbi.dslengine.chatdsl.afterprocess.CumulativeIndicatorsProcessConfig;
import kd.ai.chatbi.dslengine.common.ErrorCodeEnum;
import kd.ai.chatbi.service.dslengine.afterprocess.plan.DataSetExecutionPlan;
import kd.ai.chatbi.service.dslengine.afterprocess.plan.ExecutionPlanBuilder;
import kd.ai.chatbi.service.dslengine.afterprocess.process.IDataSetProcess;
import kd.ai.chatbi.sqlengine.api.QueryAggLevel;
import kd.ai.chatbi.sqlengine.api.QueryContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class CumulativeIndicatorsProcess implements IDataSetProcess {

    private static final Log log = LogFactory.getLog(CumulativeIndicatorsProcess.class);

    @Override
    public DataSet execute(final DataSet resultDataSet, final BaseAfterProcessConfig param, QueryContext queryContext) {
        try {
            // A config of another class fails this cast; the ClassCastException is caught below
            // and rethrown as a DATASETPROCESS_ERROR.
            CumulativeIndicatorsProcessConfig config = (CumulativeIndicatorsProcessConfig) param;
            String tableAggregateType = config.getTableAggregate();
            String queryAggregate = config.getQueryAggregate();
            List<String> metrics = config.getQueryMetrics();
            List<String> queryMetricsOrder = config.getQueryMetricsOrder();

            List<String> groupFields = new ArrayList<>(8);
            List<String> newOrderBy = new ArrayList<>(4);

            if (metrics == null || metrics.isEmpty()) {
                throw new KDException(new ErrorCode(ErrorCodeEnum.DATASETPROCESS_ERROR.getErrorCode(),
                        "累计指标后处理异常：查询请求中指标为空"));
            }

            List<String> orderBy = null;
            if (queryMetricsOrder != null && !queryMetricsOrder.isEmpty()) {
                orderBy = new ArrayList<>(queryMetricsOrder);
            }

            // Metric names are upper-cased once so the column check ignores case. With metrics
            // [amount] and columns REGION, AMOUNT and fcbi_columndate, only REGION becomes a group
            // field.
            List<String> metricsUpper = metrics.stream().map(String::toUpperCase).collect(Collectors.toList());
            // 获取字段信息
            Field[] fields = resultDataSet.getRowMeta().getFields();
            for (Field field : fields) {
                if (!metricsUpper.contains(field.getName().toUpperCase())
                        && !"fcbi_columndate".equalsIgnoreCase(field.getName())) {
                    groupFields.add(field.getName());
                }
            }

            if (orderBy != null) {
                for (String order : orderBy) {
                    // Order entries must be "field direction" separated by whitespace;
                    // "amount" alone or three tokens is ignored. The outer loop runs over
                    // the requested order, so newOrderBy follows request order.
                    String[] s = order.trim().split("\\s+");
                    if (s.length == 2) {
                        String fieldName = s[0];
                        for (Field field : fields) {
                            if (field.getName().equalsIgnoreCase(fieldName)) {
                                newOrderBy.add(fieldName + " " + s[1]);
                            }
                        }
                    }
                }
            }

            ExecutionPlanBuilder builder = new ExecutionPlanBuilder(resultDataSet);

            // valueOf needs the exact enum constant name. An unknown or null aggregation string
            // throws, and the exception ends up as a DATASETPROCESS_ERROR.
            QueryAggLevel queryAggLevel = QueryAggLevel.valueOf(tableAggregateType);

            // The derived field is named from the table aggregation level, so a level named X
            // gives CBI_GROUP_X. It is added as a group key, while its values are built from the
            // query aggregation level.
            String addField = "CBI_GROUP_" + queryAggLevel.name();
            groupFields.add(addField);

            builder = builder.addGroupDateField(addField, QueryAggLevel.valueOf(queryAggregate));
            builder = builder.groupByTop(groupFields.toArray(new String[0]),
                    "fcbi_columndate", 1, "DESC");
            // Sorting is added only when at least one requested entry matched a column; otherwise
            // the plan gets no orderBy step.
            if (!newOrderBy.isEmpty()) {
                builder = builder.orderBy(newOrderBy);
            }
            DataSetExecutionPlan plan = builder.build();
            log.info("CumulativeIndicatorsProcess execute plan:" + plan.getPlanDescription());
            return plan.execute();
        } catch (Exception e) {
            log.error("CumulativeIndicatorsProcess execute error:" + e.getMessage(), e);
            throw new KDException(new ErrorCode(ErrorCodeEnum.DATASETPROCESS_ERROR.getErrorCode(),
                    "累计指标后处理异常：" + e.getMessage()));
        }
    }
}
