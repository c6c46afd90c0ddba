/*
 * Shared base that turns a prepared chart payload into chart output through a factory lookup.
 */
package kd.ai.chatbi.handler.clarify.impl;

import kd.ai.chatbi.common.enums.ChartDataTypeEnum;
import kd.ai.chatbi.handler.clarify.ClarifyDataToChartHandler;
import kd.ai.chatbi.sdk.chart.handler.CosmicChartHandler;
import kd.ai.chatbi.sdk.chart.handler.CosmicChartHandlerFactory;
import kd.ai.chatbi.sdk.dto.chart.in.BaseData;

public abstract class AbstractCDataToChartHandler implements ClarifyDataToChartHandler {

    /**
     * Returns null when the factory has no handler for the enum's chart type, so callers must
     * accept a null chart.
     */
    protected String handlerChartData(BaseData baseData, ChartDataTypeEnum type){
        CosmicChartHandler<BaseData> handler = CosmicChartHandlerFactory.getHandler(type.getChartType());
        if(null == handler){
            return null;
        }
        return handler.buildChart(baseData);
    }
}
