package kd.ai.chatbi.sdk.chart.handler;

import kd.ai.chatbi.sdk.cui.clarify.dto.DimensionClarifyDTO;
import kd.ai.chatbi.sdk.enums.ChartType;

/**
 * Renders the dimension clarify card (ChartType.DimClarify).
 */
public class DimClarifyChartHandler extends JsonChartHandler<DimensionClarifyDTO> {

    public DimClarifyChartHandler() {
        super(ChartType.DimClarify);
    }
}
