/*
 * Catalogues the kinds of chart data a result can be rendered as. Each constant gives a code, a
 * display name, the ChartType that draws it and the fully qualified name of its handler class.
 * getByCode resolves an incoming code to its constant, and a caller reads the ChartType and
 * handler name from that constant. The first twelve handler names are string literals. The later
 * ones come from Class.getName() on imported classes, so only those follow a rename and are
 * checked at compile time.
 */
package kd.ai.chatbi.common.enums;

import kd.ai.chatbi.handler.chart.impl.BiHandler;
import kd.ai.chatbi.handler.chart.impl.MarkdownHandler;
import kd.ai.chatbi.sdk.chart.handler.AnalyzeTableHandler;
import kd.ai.chatbi.sdk.chart.handler.CompareCardHandler;
import kd.ai.chatbi.sdk.chart.handler.DimClarifyChartHandler;
import kd.ai.chatbi.sdk.chart.handler.VolatilityAnalyzeHandler;
import kd.ai.chatbi.sdk.enums.ChartType;

/**
 * 图表数据类型，及对应的图表类型和处理类
 */

public enum ChartDataTypeEnum {

    SINGLE_NO_DIMENSION("singleNoDimension", "单指标-无展示维度", ChartType.single, "kd.ai.chatbi.handler.chart.impl.SingleNoDimensionHandler"),
    /**
     * Shares ChartType.bar with BAR, so the ChartType alone cannot tell which handler applies; the
     * code or clazz must.
     */
    SINGLE_WITH_DIMENSION("singleWithDimension", "单指标-有展示维度", ChartType.bar, "kd.ai.chatbi.handler.chart.impl.SingleWithDimensionHandler"),
    SINGLE_WITH_SUM("singleWithSum", "单指标-求和", ChartType.pie, "kd.ai.chatbi.handler.chart.impl.SingleWithSumHandler"),
    /**
     * The three compare entries differ only in code and handler, and all map to ChartType.compare.
     */
    COMPARE_FOR_SUB("compareForSub", "多指标-减指标对比", ChartType.compare, "kd.ai.chatbi.handler.chart.impl.CompareForSubHandler"),
    COMPARE_FOR_DIV("compareForDiv", "多指标-除指标对比", ChartType.compare, "kd.ai.chatbi.handler.chart.impl.CompareForDivHandler"),
    COMPARE_WITH_RATE("compareWithRate", "多指标-比率对比", ChartType.compare, "kd.ai.chatbi.handler.chart.impl.CompareWithRateHandler"),
    TABLE("table", "表格", ChartType.table, "kd.ai.chatbi.handler.chart.impl.TableHandler"),
    TREND("trend", "趋势", ChartType.line, "kd.ai.chatbi.handler.chart.impl.TrendHandler"),
    BAR("bar", "柱状图", ChartType.bar, "kd.ai.chatbi.handler.chart.impl.BarHandler"),
    PIE("pie", "饼图", ChartType.pie, "kd.ai.chatbi.handler.chart.impl.PieHandler"),
    LINE("line", "折线图", ChartType.line, "kd.ai.chatbi.handler.chart.impl.LineHandler"),
    RANK("rank", "排名", ChartType.rank, "kd.ai.chatbi.handler.chart.impl.RankHandler"),
    /**
     * From here on the handler name is taken from the class itself, so each class must be on this
     * module's compile classpath.
     */
    MARKDOWN("markdown", "markdown表格", ChartType.markdown, MarkdownHandler.class.getName()),
    BI("bi", "bi图表", ChartType.bi, BiHandler.class.getName()),
    DIMENSION_CLARIFY("dimensionClarify","维度澄清卡片", ChartType.DimClarify, DimClarifyChartHandler.class.getName()),
    CompareCard("compareCard", "归因分析对比卡片", ChartType.compareCard, CompareCardHandler.class.getName()),
    /**
     * The constant and its code are both spelled volatilityvanalyze, matching
     * ChartType.volatilityvanalyze, so lookups must use that exact spelling.
     */
    volatilityvanalyze("volatilityvanalyze", "归因分析贡献度分析卡片", ChartType.volatilityvanalyze, VolatilityAnalyzeHandler.class.getName()),
    analyzeTable("analyzeTable", "维度波动分析卡片", ChartType.analyzeTable, AnalyzeTableHandler.class.getName());

    private String code;
    private String name;
    private ChartType chartType;
    private String clazz;


    ChartDataTypeEnum(String code, String name, ChartType chartType, String clazz) {
        this.code = code;
        this.name = name;
        this.chartType = chartType;
        this.clazz = clazz;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public ChartType getChartType() {
        return chartType;
    }

    public String getClazz() {
        return clazz;
    }

    /**
     * Linear scan using exact, case-sensitive equals. "compareCard" gives CompareCard, while
     * "CompareCard", null or any unknown code gives null.
     */
    public static ChartDataTypeEnum getByCode(String code) {
        for (ChartDataTypeEnum type : ChartDataTypeEnum.values()) {
            if (type.getCode().equals(code)) {
                return type;
            }
        }
        return null;
    }
}
