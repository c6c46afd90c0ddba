/*
 * Binds JsonChartHandler's rendering to CompareCardData under the compareCard chart name, as
 * registered by the factory.
 */
package kd.ai.chatbi.sdk.chart.handler;

import kd.ai.chatbi.sdk.dto.chart.in.CompareCardData;
import kd.ai.chatbi.sdk.enums.ChartType;

/**
 * Renders the compare card card (ChartType.compareCard).
 */
public class CompareCardHandler extends JsonChartHandler<CompareCardData> {

    public CompareCardHandler() {
        super(ChartType.compareCard);
    }
}
