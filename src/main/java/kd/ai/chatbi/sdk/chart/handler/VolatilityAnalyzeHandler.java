/*
 * Binds JsonChartHandler's rendering to VolatilityAnalyzeData under the volatilityvanalyze chart
 * name, as the factory registers it.
 */
package kd.ai.chatbi.sdk.chart.handler;

import kd.ai.chatbi.sdk.dto.chart.in.VolatilityAnalyzeData;
import kd.ai.chatbi.sdk.enums.ChartType;

/**
 * Renders the contribution analysis card (ChartType.volatilityvanalyze).
 */
public class VolatilityAnalyzeHandler extends JsonChartHandler<VolatilityAnalyzeData> {

    public VolatilityAnalyzeHandler() {
        super(ChartType.volatilityvanalyze);
    }
}
