/*
 * Turns one chart's data into the string sent to the chat front end.
 */
package kd.ai.chatbi.sdk.chart.handler;

import kd.ai.chatbi.sdk.dto.chart.in.BaseData;

/**
 * Renders chart data for the chat front end.
 */
public interface CosmicChartHandler<T extends BaseData> {

    String buildChart(T data);
}
