/*
 * Looks up the handler registered for a chart type and has it render the given data into a string,
 * returning null when no handler is registered for that type.
 */
package kd.ai.chatbi.service.datanalysis.handler;

import kd.ai.chatbi.sdk.chart.handler.CosmicChartHandler;
import kd.ai.chatbi.sdk.chart.handler.CosmicChartHandlerFactory;
import kd.ai.chatbi.sdk.dto.chart.in.BaseData;
import kd.ai.chatbi.sdk.enums.ChartType;

public class DataToChartFactory {
    public static String buildChart(ChartType chartType, BaseData compareCardData) {
        CosmicChartHandler<BaseData> handler = CosmicChartHandlerFactory.getHandler(chartType);
        if (null == handler) {
            return null;
        }
        return handler.buildChart(compareCardData);
    }

}
