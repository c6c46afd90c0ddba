package kd.ai.chatbi.dslengine.chatdsl.afterprocess;

import java.util.List;

import kd.ai.chatbi.dslengine.common.ProcessTypeEnum;

/**
 * Cumulative measures: the query runs at the table level, and per query-level bucket only the
 * row of the latest date is kept.
 */
public class CumulativeIndicatorsProcessConfig extends BaseAfterProcessConfig {

    private static final long serialVersionUID = 1L;

    private String tableAggregate;
    private String queryAggregate;
    private List<String> queryMetrics;
    private List<String> queryMetricsOrder;

    @Override
    public ProcessTypeEnum getProcessType() {
        return ProcessTypeEnum.CUMULATIVE_INDICATORS;
    }

    public String getTableAggregate() {
        return tableAggregate;
    }

    public void setTableAggregate(String tableAggregate) {
        this.tableAggregate = tableAggregate;
    }

    public String getQueryAggregate() {
        return queryAggregate;
    }

    public void setQueryAggregate(String queryAggregate) {
        this.queryAggregate = queryAggregate;
    }

    public List<String> getQueryMetrics() {
        return queryMetrics;
    }

    public void setQueryMetrics(List<String> queryMetrics) {
        this.queryMetrics = queryMetrics;
    }

    public List<String> getQueryMetricsOrder() {
        return queryMetricsOrder;
    }

    public void setQueryMetricsOrder(List<String> queryMetricsOrder) {
        this.queryMetricsOrder = queryMetricsOrder;
    }
}
