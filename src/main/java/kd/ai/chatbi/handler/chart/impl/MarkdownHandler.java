/*
 * Builds Markdown output from the first query result by handing the whole request, plus that
 * result's fields and rows, to the inherited buildFullData, then serializing it through
 * handlerChartData as MARKDOWN.
 */
package kd.ai.chatbi.handler.chart.impl;

import java.util.List;

import kd.ai.chatbi.common.entity.SearchData;
import kd.ai.chatbi.common.enums.ChartDataTypeEnum;
import kd.ai.chatbi.common.vo.GenerateParamVO;
import kd.ai.chatbi.sdk.dto.chart.in.BaseData;

public class MarkdownHandler extends AbstractDataToChartHandler {

    @Override
    public String buildChart(GenerateParamVO param) {
        List<SearchData> chartData = param.getChartData();
        SearchData data = chartData.get(0);
        // No number format is read from the result here; the full request is passed instead.
        BaseData baseData = buildFullData(param, data.getFields(), data.getValues());
        return handlerChartData(baseData, ChartDataTypeEnum.MARKDOWN);
    }

    @Override
    public String getType() {
        return ChartDataTypeEnum.MARKDOWN.getCode();
    }
}
