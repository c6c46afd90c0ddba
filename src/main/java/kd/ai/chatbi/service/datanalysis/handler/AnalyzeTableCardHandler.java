/*
 * Builds an analysis table comparing a measure across two periods, one row per dimension value,
 * and renders it through DataToChartFactory as the analyzeTable chart type.
 * createAnalyzeTableCardData sets the title, a forward or reverse type chosen from two fixed
 * titles, and six columns whose formatters come from the field's number pattern. It then turns one
 * filter's row maps into string rows. buildChartData only delegates to it, and buildChart takes
 * its result.
 */
package kd.ai.chatbi.service.datanalysis.handler;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.ai.chatbi.common.entity.Field;
import kd.ai.chatbi.common.entity.SearchFilter;
import kd.ai.chatbi.common.utils.StringUtils;
import kd.ai.chatbi.sdk.dto.chart.in.AnalyzerTableData;
import kd.ai.chatbi.sdk.enums.ChartType;
import kd.ai.chatbi.sdk.util.NumberFormater;

/**
 * 案例分析表格(同环比展示)
 */
public class AnalyzeTableCardHandler {

    /**
     * Returns null when no analyzeTable handler is registered.
     */
    public static String buildChart(AnalyzerTableData analyzerTableData) {
        return DataToChartFactory.buildChart(ChartType.analyzeTable, analyzerTableData);
    }

    public static AnalyzerTableData buildChartData(Map<SearchFilter, List<Map<String, Object>>> alldata, Field formatterField, Map<String, Map<String, BigDecimal>> changeRate,
                                                    String oldTime, String newTime, String sort, String title, String type, String liftType) {
        return createAnalyzeTableCardData(alldata, formatterField, changeRate, oldTime, newTime, sort, title, type, liftType);
    }

    public static AnalyzerTableData createAnalyzeTableCardData(Map<SearchFilter, List<Map<String, Object>>> alldata,
                                                               Field formatterField, Map<String, Map<String, BigDecimal>> changeRate,
                                                               String oldTime, String newTime, String sort, String title, String type,
                                                               String liftType) {
        AnalyzerTableData analyzerTableData = new AnalyzerTableData();
        analyzerTableData.setTitle(title);
        // The type is set only for these two exact titles, the same-direction and
        // reverse-direction top-five contributing factors; any other title leaves it unset.
        if ("同向贡献因素 TOP5".equals(title)) {
            analyzerTableData.setType("forward");
        }
        if ("反向贡献因素 TOP5".equals(title)) {
            analyzerTableData.setType("reverse");
        }
        analyzerTableData.setLiftingType(liftType);
        // Each entry replaces the columns; the filter that supplies the rows sets them last below.
        alldata.forEach((filter, tableData) -> {
            String tabName = filter.getShowName();
            analyzerTableData.setColumns(buildColumns(tabName, oldTime, newTime, sort, formatterField, type));
        });
        // The final header uses the first entry, in the map's iteration order, whose row list is
        // non-null, so it names the same filter whose rows are read below.
        alldata.entrySet().stream().filter(e -> Objects.nonNull(e.getValue())).findFirst()
                .ifPresent(e -> analyzerTableData.setColumns(buildColumns(e.getKey().getShowName(), oldTime,
                        newTime, sort, formatterField, type)));
        // Rows of every other entry are dropped. With no non-null list the table is empty and
        // keeps whatever columns the loop above last set, or none for an empty map.
        List<Map<String, Object>> res = alldata.values().stream().filter(Objects::nonNull)
                .findFirst().orElseGet(ArrayList::new);
        List<List<String>> data = new ArrayList<>(16);
        for (Map<String, Object> entry : res) {
            List<String> row = new ArrayList<>(16);
            // dimensionName is dereferenced directly, so each row map must contain it; the five
            // value cells below are stringified as-is and become NA when absent or null.
            row.add(entry.get("dimensionName").toString()); // xaxis
            row.add(getValueOrDefault(entry.get("periodData"))); // '同环比期'数据
            row.add(getValueOrDefault(entry.get("currentData"))); // '本期'数据
            row.add(getValueOrDefault(entry.get("change")));    // change 波动量
            row.add(getValueOrDefault(entry.get("changeRate")));    // changeRate 波动率
            row.add(getValueOrDefault(entry.get("contributionRate"))); // 波动贡献率
            data.add(row);
        }
        analyzerTableData.setData(data);
        return analyzerTableData;
    }

    /**
     * Gives the NA placeholder rather than the text null that String.valueOf would produce.
     */
    private static String getValueOrDefault(Object value) {
        return Optional.ofNullable(value)
                .map(Object::toString)
                .orElse("NA");
    }

    private static AnalyzerTableData.Formatter buildFormatter(String pattern) {
        if (pattern == null || pattern.isEmpty()) {
            pattern = "#,##0.00";
        }
        NumberFormater numberFormater = new NumberFormater(pattern);
        NumberFormater.RichFormatString rich = numberFormater.getFirstRichFormatString();
        AnalyzerTableData.Formatter formatter = new AnalyzerTableData.Formatter();
        formatter.setPrecision(String.valueOf(rich.getDecimalPure().length() - 2));
        formatter.setSeparator(rich.getSeparator());
        formatter.setPrecisionType("round");
        formatter.setPrefix(rich.getPrefix());
        formatter.setSuffix(rich.getSuffix());
        formatter.setPow(String.valueOf(rich.getUnitPower()));
        return formatter;
    }

    /**
     * Columns follow the row cell order: dimension, prior period, current period, change, change
     * rate, contribution rate. The first four use the field's pattern, which defaults to #,##0.00
     * when the field is null or its format is blank; both rate columns use 0.00%.
     */
    private static List<AnalyzerTableData.analyzerTableColumns> buildColumns(String tabName, String oldTime, String newTime, String sort, Field formatterField, String type) {
        List<AnalyzerTableData.analyzerTableColumns> columns = new ArrayList<>(6);
        String pattern = formatterField != null && StringUtils.isNotBlank(formatterField.getFormat()) ?
                formatterField.getFormat() : "#,##0.00";

        AnalyzerTableData.analyzerTableColumns nameColumn = new AnalyzerTableData.analyzerTableColumns();
        nameColumn.setTitle(tabName);
        nameColumn.setAlias("");
        nameColumn.setFormatter(buildFormatter(pattern));
        columns.add(nameColumn);

        AnalyzerTableData.analyzerTableColumns previousColumn = new AnalyzerTableData.analyzerTableColumns();
        previousColumn.setTitle("同期");
        // The two period columns are aliased with the caller's oldTime and newTime labels.
        previousColumn.setAlias(oldTime);
        previousColumn.setFormatter(buildFormatter(pattern));
        columns.add(previousColumn);

        AnalyzerTableData.analyzerTableColumns currentColumn = new AnalyzerTableData.analyzerTableColumns();
        currentColumn.setTitle("本期");
        currentColumn.setAlias(newTime);
        currentColumn.setFormatter(buildFormatter(pattern));
        columns.add(currentColumn);

        AnalyzerTableData.analyzerTableColumns volatilityColumn = new AnalyzerTableData.analyzerTableColumns();
        volatilityColumn.setTitle("波动量");
        // Only the change column gets the sort setting. Type yoy selects year-on-year aliases here
        // and below; any other value, null included, selects period-on-period ones.
        volatilityColumn.setAlias("yoy".equals(type) ? "同比差值" : "环比差值");
        volatilityColumn.setFormatter(buildFormatter(pattern));
        volatilityColumn.setSort(sort);
        columns.add(volatilityColumn);

        AnalyzerTableData.analyzerTableColumns rateColumn = new AnalyzerTableData.analyzerTableColumns();
        rateColumn.setTitle("波动率");
        rateColumn.setAlias("yoy".equals(type) ? "同比" : "环比");
        String patternTwo = "0.00%";
        AnalyzerTableData.Formatter formatterTwo = buildFormatter(patternTwo);
        rateColumn.setFormatter(formatterTwo);
        columns.add(rateColumn);

        AnalyzerTableData.analyzerTableColumns contributionColumn = new AnalyzerTableData.analyzerTableColumns();
        contributionColumn.setTitle("波动贡献率");
        contributionColumn.setFormatter(buildFormatter(patternTwo));
        columns.add(contributionColumn);
        return columns;
    }
}
