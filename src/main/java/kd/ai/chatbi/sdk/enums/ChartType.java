/*
 * Enumerates the chart and card kinds; names are case-sensitive, so renaming or recasing a
 * constant changes its type text.
 */
package kd.ai.chatbi.sdk.enums;

/**
 * Chart and card types the renderers know; the name is the type of the chart JSON.
 */
public enum ChartType {
    single, bar, pie, compare, table, line, rank, markdown, bi,
    DimClarify, compareCard, volatilityvanalyze, analyzeTable, measureTree
}
