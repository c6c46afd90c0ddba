/*
 * Turns the first query result into trend-chart data via the inherited buildOther and serializes
 * it as TREND; unlike the sibling handlers, it checks for missing input first.
 */
package kd.ai.chatbi.handler.chart.impl;

import java.util.List;
import java.util.Map;

import kd.ai.chatbi.common.entity.Field;
import kd.ai.chatbi.common.entity.SearchData;
import kd.ai.chatbi.common.enums.ChartDataTypeEnum;
import kd.ai.chatbi.common.vo.GenerateParamVO;
import kd.ai.chatbi.sdk.dto.chart.in.BaseData;
import kd.bos.util.CollectionUtils;

public class TrendHandler extends AbstractDataToChartHandler {

    @Override
    public String buildChart(GenerateParamVO param) {
        // A null request, or chart data that CollectionUtils reports as empty, returns an empty
        // string rather than reaching get(0).
        if(param == null || CollectionUtils.isEmpty(param.getChartData())){
            return "";
        }
        List<SearchData> chartData = param.getChartData();
        SearchData data = chartData.get(0);
        List<Field> fields = data.getFields();
        List<Map<String, Object>> values = data.getValues();
        String format = data.getFormat();
        BaseData baseData = buildOther(fields, values, format);
        return handlerChartData(baseData, ChartDataTypeEnum.TREND);
    }

    @Override
    public String getType() {
        return ChartDataTypeEnum.TREND.getCode();
    }
}
