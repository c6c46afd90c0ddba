/*
 * Builds a two-period comparison card with a baseline value, an observed value, their difference
 * and percentage change, and renders it through DataToChartFactory as the compareCard chart type.
 * Both create methods derive the change and rate, classify the change by sign, and add a baseline
 * item and an observed item whose formatters come from the field's number pattern. The New variant
 * also takes the comparison type for the rate label and a sort value, and turns null inputs into
 * zero first. The buildChartData methods only delegate.
 */
package kd.ai.chatbi.service.datanalysis.handler;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import kd.ai.chatbi.common.entity.Field;
import kd.ai.chatbi.sdk.dto.chart.in.CompareCardData;
import kd.ai.chatbi.sdk.enums.ChartType;
import kd.ai.chatbi.sdk.util.NumberFormater;

/**
 * 同环比对比展示
 */
public class CompareCardHandler {

    public static String buildChart(CompareCardData compareCardData) {
        return DataToChartFactory.buildChart(ChartType.compareCard, compareCardData);
    }

    public static CompareCardData buildChartData(BigDecimal nowdata, BigDecimal olddata, Field indicatorField, List<Object> sourceDate, List<Object> compareDate) {
        return createCompareCardData(nowdata, olddata, indicatorField, sourceDate, compareDate);
    }

    public static CompareCardData buildChartDataNew(BigDecimal nowdata, BigDecimal olddata, Field indicatorField, List<Object> sourceDate, List<Object> compareDate, String type, String sort) {
        return createCompareCardDataNew(nowdata, olddata, indicatorField, sourceDate, compareDate, type, sort);
    }

    /**
     * indicatorField must be non-null and sourceDate and compareDate non-empty, since the first
     * element of each labels one of the two items.
     */
    public static CompareCardData createCompareCardData(BigDecimal nowdata, BigDecimal olddata, Field indicatorField, List<Object> sourceDate, List<Object> compareDate) {
        CompareCardData data = new CompareCardData();
        data.setTitle(indicatorField.getShowName());
        // 波动量 = 本期 - 同期
        BigDecimal change = (nowdata == null ? BigDecimal.ZERO : nowdata).subtract(olddata == null ? BigDecimal.ZERO : olddata);
        String pattern = indicatorField.getFormat() != null ?  indicatorField.getFormat() : "#,##0.00";
        NumberFormater formatter =  new NumberFormater(pattern);
        NumberFormater.RichFormatString rich = formatter.getFirstRichFormatString();
        String prefix = rich.getPrefix();
        String suffix = rich.getSuffix();
        BigDecimal safeOld  = olddata == null ? BigDecimal.ZERO : olddata;
        BigDecimal safeChange  = change == null ? BigDecimal.ZERO : change;
        // The rate is change divided by baseline at ten decimals, times 100, rounded half-up to
        // two places. Now 120 and old 100 give 20/100 = 0.2 and "20.00"; a zero or null baseline
        // gives "--" instead of dividing by zero.
        String changeRate = safeOld.compareTo(BigDecimal.ZERO) == 0 ? "--" : safeChange.divide(safeOld, 10, RoundingMode.HALF_UP )
                .multiply(BigDecimal.valueOf(100)) // 转换为百分比
                .setScale(2, RoundingMode.HALF_UP ).toPlainString();

        //波动量
        data.setChange(formatAmount(safeChange, pattern));
        //波动率
        data.setChangeRate("同比"+changeRate);
        // The sign of the change decides the card type: positive for growth, negative for decline,
        // normal when unchanged.
        String type;

        if (safeChange != null) {
            int signum = safeChange.signum();
            if (signum > 0) {
                type = "positive";
            } else if (signum < 0) {
                type = "negative";
            } else {
                type = "normal";
            }
        } else {
            type = "normal";
        }
        data.setType(type);
        // The rate string carries no percent sign, so this formatter's % suffix supplies it; in
        // this method the label prefix is always year-on-year.
        CompareCardData.Formatter rateFormatter = new CompareCardData.Formatter();
        rateFormatter.setSuffix("%");
        data.setChangeRateFormatter(rateFormatter);


        List<CompareCardData.DataItem> items = new ArrayList<>(8);
        CompareCardData.DataItem obsItem = new CompareCardData.DataItem();
        obsItem.setDesc("基准 " + compareDate.get(0).toString());
        // A null baseline or observed value is shown as the literal 0.00 by formatAmount, not
        // through the field pattern, while the change counts nulls as zero and goes through the
        // pattern.
        obsItem.setValue(formatAmount(olddata, pattern));
        obsItem.setFormatter(buildFormatter(pattern));
        items.add(obsItem);

        CompareCardData.DataItem baseItem = new CompareCardData.DataItem();
        baseItem.setDesc("观察 " + sourceDate.get(0).toString());
        baseItem.setValue(formatAmount(nowdata, pattern));
        baseItem.setFormatter(buildFormatter(pattern));
        items.add(baseItem);

        data.setData(items);
        return data;
    }

    public static CompareCardData createCompareCardDataNew(BigDecimal nowdata, BigDecimal olddata, Field indicatorField, List<Object> sourceDate, List<Object> compareDate, String type, String sort) {
        CompareCardData data = new CompareCardData();
        data.setTitle(indicatorField.getShowName());
        // 如果同期值或本期值为null，则设置为0
        nowdata = nowdata == null ? BigDecimal.ZERO : nowdata;
        olddata = olddata == null ? BigDecimal.ZERO : olddata;
        // 波动量 = 本期 - 同期
        BigDecimal change = nowdata.subtract(olddata);
        String pattern = indicatorField.getFormat() != null ?  indicatorField.getFormat() : "#,##0.00";
        NumberFormater formatter =  new NumberFormater(pattern);
        NumberFormater.RichFormatString rich = formatter.getFirstRichFormatString();
        String prefix = rich.getPrefix();
        String suffix = rich.getSuffix();
        // Same rate rule as the older method: now 90 and old 120 give -30/120 = -0.25, hence
        // "-25.00"; a zero baseline gives "--".
        String changeRate = Optional.ofNullable(olddata)
                .filter(old -> old.compareTo(BigDecimal.ZERO) != 0) // 检查同期数据是否为零
                .flatMap(old -> Optional.ofNullable(change)
                        .map(chg -> chg.divide(old, 10, RoundingMode.HALF_UP)
                                .multiply(BigDecimal.valueOf(100))// 转换为百分比
                                .setScale(2, RoundingMode.HALF_UP)
                                .toPlainString()))
                .orElse("--"); // 返回计算结果或默认值 "--"
        //波动量
        data.setChange(formatAmount(change, pattern));
        //波动率
        if (type.equals("yoy")) {
            // type is dereferenced, so it must be non-null; yoy selects the year-on-year prefix,
            // and any other value selects the period-on-period one.
            data.setChangeRate("同比" + changeRate);
        } else {
            data.setChangeRate("环比" + changeRate);
        }
        // The type parameter is reused: after labelling the rate it is overwritten with the sign
        // class of the change, which is what the card receives.
        if (change != null) {
            int signum = change.signum();
            if (signum > 0) {
                type = "positive";
            } else if (signum < 0) {
                type = "negative";
            } else {
                type = "normal";
            }
        } else {
            type = "normal";
        }
        data.setType(type);
        // sort is passed through unchanged; the older method sets none.
        data.setSort(sort);
        CompareCardData.Formatter rateFormatter = new CompareCardData.Formatter();
        rateFormatter.setSuffix("%");
        data.setChangeRateFormatter(rateFormatter);


        List<CompareCardData.DataItem> items = new ArrayList<>(8);
        CompareCardData.DataItem obsItem = new CompareCardData.DataItem();
        obsItem.setDesc("基准 " + compareDate.get(0).toString());
        obsItem.setValue(formatAmount(olddata, pattern));
        obsItem.setFormatter(buildFormatter(pattern));
        items.add(obsItem);

        CompareCardData.DataItem baseItem = new CompareCardData.DataItem();
        baseItem.setDesc("观察 " + sourceDate.get(0).toString());
        baseItem.setValue(formatAmount(nowdata, pattern));
        baseItem.setFormatter(buildFormatter(pattern));
        items.add(baseItem);

        data.setData(items);
        return data;
    }

    /**
     * Null yields the literal 0.00 whatever the pattern; other values go through a new
     * NumberFormater built for the pattern.
     */
    private static String formatAmount(BigDecimal val, String pattern) {
        if (val == null) return "0.00";
        NumberFormater formatter = new NumberFormater(pattern);
        String ret = formatter.format(val);
        return  ret;
    }

    /**
     * Precision is the pure decimal part's length minus two, rounding is fixed to round, and the
     * other attributes come from the first rich format segment; null or empty patterns default to
     * #,##0.00.
     */
    private static CompareCardData.Formatter buildFormatter(String pattern) {
        if (pattern == null || pattern.isEmpty()) {
            pattern = "#,##0.00";
        }
        NumberFormater numberFormater = new NumberFormater(pattern);
        NumberFormater.RichFormatString rich = numberFormater.getFirstRichFormatString();
        CompareCardData.Formatter formatter = new CompareCardData.Formatter();
        formatter.setPrecision(String.valueOf(rich.getDecimalPure().length() - 2)); // 获取小数位长度
        formatter.setPrecisionType("round");
        formatter.setSeparator(rich.getSeparator());
        formatter.setPrefix(rich.getPrefix());
        formatter.setSuffix(rich.getSuffix());
        formatter.setPow(String.valueOf(rich.getUnitPower()));
        return formatter;
    }
}
