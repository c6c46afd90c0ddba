/*
 * Describes one query: the table or metric to read, the fields to return, filters, the date
 * aggregation level and a date range. Callers either use the setters or the fluent Builder, which
 * writes the same fields on one instance.
 */
package kd.ai.chatbi.sdk.trdmetric.vo;

import java.io.Serializable;
import java.util.List;

import kd.ai.chatbi.sdk.trdmetric.enums.AggregationLevelEnum;

/**
 * Query request to the third-party metric service.
 */
public class QueryParamVo implements Serializable {

    /**
     * tableName and metricsId are independent; nothing here requires either one or checks that
     * only one is set.
     */
    private String tableName;
    private String metricsId;
    private List<String> showFields;
    private List<FilterVo> filters;
    /**
     * Null until set; nothing here supplies a default level.
     */
    private AggregationLevelEnum aggregationLevel;
    /**
     * Dates are plain text with no format check here; the builder has no methods for them, so they
     * are set with setStartDate and setEndDate on the built object.
     */
    private String startDate;
    private String endDate;

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getMetricsId() {
        return metricsId;
    }

    public void setMetricsId(String metricsId) {
        this.metricsId = metricsId;
    }

    public List<String> getShowFields() {
        return showFields;
    }

    public void setShowFields(List<String> showFields) {
        this.showFields = showFields;
    }

    public List<FilterVo> getFilters() {
        return filters;
    }

    public void setFilters(List<FilterVo> filters) {
        this.filters = filters;
    }

    public AggregationLevelEnum getAggregationLevel() {
        return aggregationLevel;
    }

    public void setAggregationLevel(AggregationLevelEnum aggregationLevel) {
        this.aggregationLevel = aggregationLevel;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public static class Builder {

        /**
         * build returns this same instance every time, so later builder calls also change objects
         * already built; use a new Builder per query.
         */
        private final QueryParamVo target = new QueryParamVo();

        public Builder setTableName(String tableName) {
            target.tableName = tableName;
            return this;
        }

        public Builder setMetricsId(String metricsId) {
            target.metricsId = metricsId;
            return this;
        }

        public Builder setShowFields(List<String> showFields) {
            target.showFields = showFields;
            return this;
        }

        public Builder setFilters(List<FilterVo> filters) {
            target.filters = filters;
            return this;
        }

        public Builder setAggregationLevel(AggregationLevelEnum aggregationLevel) {
            target.aggregationLevel = aggregationLevel;
            return this;
        }

        public QueryParamVo build() {
            return target;
        }
    }
}
