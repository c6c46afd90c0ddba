/*
 * Binds JsonChartHandler's generic rendering to AnalyzerTableData under the analyzeTable chart
 * name; the factory registers it for that type.
 */
package kd.ai.chatbi.sdk.chart.handler;

import kd.ai.chatbi.sdk.dto.chart.in.AnalyzerTableData;
import kd.ai.chatbi.sdk.enums.ChartType;

/**
 * Renders the dimension fluctuation table card (ChartType.analyzeTable).
 */
public class AnalyzeTableHandler extends JsonChartHandler<AnalyzerTableData> {

    public AnalyzeTableHandler() {
        super(ChartType.analyzeTable);
    }
}
