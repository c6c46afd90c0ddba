/*
 * Builds the rising/falling contribution card: each search filter becomes one tab whose table
 * lists dimensions with change amount, contribution and change rate. Each table is split into
 * positive and negative row groups. Amounts are formatted here with the field's pattern, and a
 * Formatter built from the same pattern is attached to every column. buildChartData produces the
 * model and buildChart hands it to the chart factory.
 */
package kd.ai.chatbi.service.datanalysis.handler;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.chatbi.common.entity.Field;
import kd.ai.chatbi.common.entity.SearchFilter;
import kd.ai.chatbi.common.utils.StringUtils;
import kd.ai.chatbi.sdk.dto.chart.in.VolatilityAnalyzeData;
import kd.ai.chatbi.sdk.enums.ChartType;
import kd.ai.chatbi.sdk.util.NumberFormater;

/**
 * 上升下降贡献分析卡片
 */
public class VolatilityAnalyzeHandler {

    /**
     * Passes a finished model to DataToChartFactory under the volatility-analysis chart type.
     */
    public static String buildChart(VolatilityAnalyzeData volatilityAnalyzeData) {
        String data = DataToChartFactory.buildChart(ChartType.volatilityvanalyze, volatilityAnalyzeData);
        return data;
    }

    /**
     * The third map is used as change amounts keyed by tab name, then dimension; rates come from
     * each filter's own "changeRate" entry.
     */
    public static VolatilityAnalyzeData buildChartData(Map<SearchFilter, Map<String, Map<String, Map<String, BigDecimal>>>> alldata,
                                                       Field formatterField,
                                                       Map<String, Map<String, BigDecimal>> changeRate) {
        VolatilityAnalyzeData result = createVolatilityAnalyzeData(alldata,formatterField,changeRate);
        return result;
    }

    public static VolatilityAnalyzeData createVolatilityAnalyzeData(Map<SearchFilter, Map<String, Map<String, Map<String, BigDecimal>>>> alldata,
                                                                    Field formatterField,
                                                                    Map<String, Map<String, BigDecimal>> changeNumber) {
        VolatilityAnalyzeData result = new VolatilityAnalyzeData();
        List<VolatilityAnalyzeData.TabsData> tabList = new ArrayList<>(16);

        // One pattern and one Formatter instance serve every column of every tab, so changing that
        // object later affects them all.
        String pattern = formatterField!=null&&StringUtils.isNotBlank(formatterField.getFormat())
                ? formatterField.getFormat() : "#,##0.00";
        VolatilityAnalyzeData.Formatter formatter = buildFormatter(pattern);

        // Tabs follow alldata's iteration order; a filter's show name is both the tab label and
        // the key into changeNumber.
        alldata.forEach((filter, data) -> {

            String tabName = filter.getShowName();

            // 构建tab结构
            VolatilityAnalyzeData.TabsData tab = new VolatilityAnalyzeData.TabsData();
            tab.setTab(tabName);
            List<VolatilityAnalyzeData.ColumnData> columnDatas = new ArrayList<>(16);
            // Four columns match the four cells of each row: dimension, change, contribution,
            // rate.
            for (int i = 0; i < 4; i++) {
                VolatilityAnalyzeData.ColumnData col = new VolatilityAnalyzeData.ColumnData();
                col.setFormatter(formatter);
                columnDatas.add(col);
            }
            tab.setColumns(columnDatas);
            //获取增长率
            Map<String, Map<String, BigDecimal>> changeRate = data.get("changeRate");

            Map<String, BigDecimal> chagneBalance = new HashMap<>(16);

            // Rate groups merge into one dimension-to-rate map; when two groups hold the same
            // dimension, the one merged last wins.
            changeRate.forEach((s, stringBigDecimalMap) -> {
                chagneBalance.putAll(stringBigDecimalMap);
            });

            // 构建表格数据
            List<List<List<String>>> tabData = new ArrayList<>(8);

            // 添加贡献率数据
            Map<String, Map<String, BigDecimal>> contribution =
                    data.getOrDefault("contributionRate", Collections.emptyMap());

            List<List<String>> positiveRows = new ArrayList<>(16);
            List<List<String>> negativeRows = new ArrayList<>(16);
            // 正贡献处理
            Map<String, BigDecimal> positiveContrib = contribution.getOrDefault("positive", Collections.emptyMap());
            for (Map.Entry<String, BigDecimal> entry : positiveContrib.entrySet()) {
                String dim = entry.getKey();
                BigDecimal contrib = entry.getValue();
                // A dimension with no rate or change amount shows zero for it rather than being
                // dropped.
                BigDecimal rate = chagneBalance.getOrDefault(dim, BigDecimal.ZERO);
                BigDecimal change = changeNumber.getOrDefault(tabName, Collections.emptyMap()).
                        getOrDefault(dim, BigDecimal.ZERO);
                List<String> row = new ArrayList<>(4);
                row.add(dim);
                // Only the change amount uses the field pattern; contribution and rate use
                // "#,##0.00" with "%" appended as-is, with no multiplication by 100.
                row.add(formatAmount(change,pattern));
                row.add(formatAmount(contrib) + "%");
                row.add(formatAmount(rate) + "%");
                positiveRows.add(row);
            }

            // 负贡献处理
            Map<String, BigDecimal> negativeContrib = contribution.getOrDefault("negative", Collections.emptyMap());
            for (Map.Entry<String, BigDecimal> entry : negativeContrib.entrySet()) {
                String dim = entry.getKey();
                BigDecimal contrib = entry.getValue();
                BigDecimal rate = chagneBalance.getOrDefault(dim, BigDecimal.ZERO);
                BigDecimal change = changeNumber.getOrDefault(tabName, Collections.emptyMap()).
                        getOrDefault(dim, BigDecimal.ZERO);
                List<String> row = new ArrayList<>(4);
                row.add(dim);
                row.add(formatAmount(change,pattern));
                row.add(formatAmount(contrib) + "%");
                row.add(formatAmount(rate) + "%");
                negativeRows.add(row);
            }

            // Index 0 always holds positive rows and index 1 negative rows, even when either is
            // empty; the tab type is always "positive".
            tabData.add(positiveRows);
            tabData.add(negativeRows);
            tab.setData(tabData);
            tab.setType("positive");
            tabList.add(tab);
        });

        result.setTabs(tabList);

        return result;
    }

    private static VolatilityAnalyzeData.Formatter buildFormatter(String pattern) {
        if (pattern == null || pattern.isEmpty()) {
            pattern = "#,##0.00";
        }
        NumberFormater numberFormater = new NumberFormater(pattern);
        NumberFormater.RichFormatString rich = numberFormater.getFirstRichFormatString();
        VolatilityAnalyzeData.Formatter formatter = new VolatilityAnalyzeData.Formatter();
        formatter.setPrecision(String.valueOf(rich.getDecimalPure().length()-2));
        formatter.setSeparator(rich.getSeparator());
        formatter.setPrefix(rich.getPrefix());
        formatter.setSuffix(rich.getSuffix());
        formatter.setPrecisionType("round");  // 默认四舍五入
        formatter.setPow(String.valueOf(rich.getUnitPower()));
        return formatter;
    }

    private static String formatAmount(BigDecimal val) {
        if (val == null) {
            return "0.00";
        }
        NumberFormater formatter = new NumberFormater("#,##0.00");
        return formatter.format(val);
    }

    private static String formatAmount(BigDecimal val, String pattern) {
        if (val == null) {
            return "0.00";
        }
        NumberFormater formatter = new NumberFormater(pattern);
        return formatter.format(val);
    }

    /**
     * Commas are stripped before parsing; unparseable text or a null argument yields zero rather
     * than an exception.
     */
    private static BigDecimal parseBigDecimal(Object obj) {
        if (obj instanceof BigDecimal) {
            return (BigDecimal) obj;
        }
        try {
            return new BigDecimal(obj.toString().replace(",", ""));
        } catch (Exception e) {
            return BigDecimal.ZERO;
        }
    }
}
