/*
 * Lists the aggregated values that can be offered for a data source whose dates are held at day,
 * month or year grain. Each constant of a nested enum combines a period label (日, 月 or 年), a value
 * kind such as actual, prior period or growth, the FetchMethod that decides how the value is
 * obtained, and an availability flag. In all three enums only the first constant, the actual value
 * at the source's own grain, uses MAP and is marked available; every later one uses ELECT and is
 * not. The month and year lists repeat the coarser rows of the finer lists, so a change to a
 * shared row must be made in each enum.
 */
package kd.ai.chatbi.common.enums;

import java.util.Arrays;
import java.util.List;

/**
 * Holder class only; it has no state and is used for its nested enums.
 */
public class DateAggregationEnum {
    /**
     * How an aggregation's value is filled: MAP carries the mapped field name from the measure
     * chosen when adding and cannot be edited, while ELECT offers a single-choice dropdown of all
     * measures or system calculation.
     */
    public enum FetchMethod {
        MAP("映射字段名称，依据新增时选择的度量带入，不可编辑"),
        ELECT("下拉单选，可选项有全部度量、系统自计算");

        private final String description;

        FetchMethod(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }
    }

    /**
     * Options for a day-grain source: the daily actual plus every month and year option.
     */
    public enum DayAggregation {
        DAILY_ACTUAL("日", "实际值", FetchMethod.MAP, true),
        MONTHLY_ACTUAL("月", "实际值", FetchMethod.ELECT, false),
        MONTHLY_PREVIOUS("月", "上期数", FetchMethod.ELECT, false),
        MONTHLY_CHAIN_AMOUNT("月", "环比增长额", FetchMethod.ELECT, false),
        MONTHLY_CHAIN_RATE("月", "环比增长率", FetchMethod.ELECT, false),
        MONTHLY_YEAR_AGO("月", "同期数", FetchMethod.ELECT, false),
        MONTHLY_YOY_AMOUNT("月", "同比增长额", FetchMethod.ELECT, false),
        MONTHLY_YOY_RATE("月", "同比增长率", FetchMethod.ELECT, false),
        YEARLY_ACTUAL("年", "实际值", FetchMethod.ELECT, false),
        YEARLY_PREVIOUS("年", "同期数", FetchMethod.ELECT, false),
        YEARLY_CHAIN_AMOUNT("年", "同比增长额", FetchMethod.ELECT, false),
        YEARLY_CHAIN_RATE("年", "同比增长率", FetchMethod.ELECT, false);

        private final String dateType;
        private final String valueType;
        private final FetchMethod fetchMethod;
        /**
         * True only for the first constant of each enum, in step with its MAP fetch method.
         */
        private final boolean available;

        DayAggregation(String dateType, String valueType, FetchMethod fetchMethod, boolean available) {
            this.dateType = dateType;
            this.valueType = valueType;
            this.fetchMethod = fetchMethod;
            this.available = available;
        }

        public String getDateType() {
            return dateType;
        }

        public String getValueType() {
            return valueType;
        }

        public FetchMethod getFetchMethod() {
            return fetchMethod;
        }

        public boolean isAvailable() {
            return available;
        }

        /**
         * Arrays.asList over values() gives a fixed-size list in declaration order; values()
         * returns a new array on each call, so a caller's set() cannot alter the enum, while add
         * or remove throws UnsupportedOperationException.
         */
        public static List<DayAggregation> getAllEntries() {
            return Arrays.asList(DayAggregation.values());
        }
    }


    /**
     * Same rows as DayAggregation without DAILY_ACTUAL, with MONTHLY_ACTUAL now the MAP, available
     * entry.
     */
    public enum MonthAggregation {
        MONTHLY_ACTUAL("月", "实际值", FetchMethod.MAP, true),
        MONTHLY_PREVIOUS("月", "上期数", FetchMethod.ELECT, false),
        MONTHLY_CHAIN_AMOUNT("月", "环比增长额", FetchMethod.ELECT, false),
        MONTHLY_CHAIN_RATE("月", "环比增长率", FetchMethod.ELECT, false),
        MONTHLY_YEAR_AGO("月", "同期数", FetchMethod.ELECT, false),
        MONTHLY_YOY_AMOUNT("月", "同比增长额", FetchMethod.ELECT, false),
        MONTHLY_YOY_RATE("月", "同比增长率", FetchMethod.ELECT, false),
        YEARLY_ACTUAL("年", "实际值", FetchMethod.ELECT, false),
        YEARLY_PREVIOUS("年", "同期数", FetchMethod.ELECT, false),
        YEARLY_CHAIN_AMOUNT("年", "同比增长额", FetchMethod.ELECT, false),
        YEARLY_CHAIN_RATE("年", "同比增长率", FetchMethod.ELECT, false);

        private final String dateType;
        private final String valueType;
        private final FetchMethod fetchMethod;
        private final boolean available;

        MonthAggregation(String dateType, String valueType, FetchMethod fetchMethod, boolean available) {
            this.dateType = dateType;
            this.valueType = valueType;
            this.fetchMethod = fetchMethod;
            this.available = available;
        }

        public String getDateType() {
            return dateType;
        }

        public String getValueType() {
            return valueType;
        }

        public FetchMethod getFetchMethod() {
            return fetchMethod;
        }

        public boolean isAvailable() {
            return available;
        }

        public static List<MonthAggregation> getAllEntries() {
            return Arrays.asList(MonthAggregation.values());
        }
    }

    /**
     * Only the four year rows remain, with YEARLY_ACTUAL becoming the MAP, available entry.
     */
    public enum YearAggregation {
        YEARLY_ACTUAL("年", "实际值", FetchMethod.MAP, true),
        YEARLY_PREVIOUS("年", "同期数", FetchMethod.ELECT, false),
        YEARLY_CHAIN_AMOUNT("年", "同比增长额", FetchMethod.ELECT, false),
        YEARLY_CHAIN_RATE("年", "同比增长率", FetchMethod.ELECT, false);

        private final String dateType;
        private final String valueType;
        private final FetchMethod fetchMethod;
        private final boolean available;

        YearAggregation(String dateType, String valueType, FetchMethod fetchMethod, boolean available) {
            this.dateType = dateType;
            this.valueType = valueType;
            this.fetchMethod = fetchMethod;
            this.available = available;
        }

        public String getDateType() {
            return dateType;
        }

        public String getValueType() {
            return valueType;
        }

        public FetchMethod getFetchMethod() {
            return fetchMethod;
        }

        public boolean isAvailable() {
            return available;
        }

        public static List<YearAggregation> getAllEntries() {
            return Arrays.asList(YearAggregation.values());
        }
    }
}
