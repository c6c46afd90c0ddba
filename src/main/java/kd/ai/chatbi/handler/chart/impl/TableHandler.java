/*
 * Builds table data from the first query result by passing the whole request, with that result's
 * fields and rows, to the inherited buildFullData, then serializing it as TABLE through
 * handlerChartData.
 */
package kd.ai.chatbi.handler.chart.impl;

import java.util.List;
import java.util.Map;

import kd.ai.chatbi.common.entity.Field;
import kd.ai.chatbi.common.entity.SearchData;
import kd.ai.chatbi.common.enums.ChartDataTypeEnum;
import kd.ai.chatbi.common.vo.GenerateParamVO;
import kd.ai.chatbi.sdk.dto.chart.in.BaseData;

public class TableHandler extends AbstractDataToChartHandler {

    @Override
    public String buildChart(GenerateParamVO param) {
        List<SearchData> chartData = param.getChartData();
        // An empty chart-data list throws here, and later results are ignored.
        SearchData data = chartData.get(0);
        List<Field> fields = data.getFields();
        List<Map<String, Object>> values = data.getValues();
        // The result's number format is not read on this path.
        BaseData baseData = buildFullData(param, fields, values);
       return handlerChartData(baseData, ChartDataTypeEnum.TABLE);
    }

    @Override
    public String getType() {
        return ChartDataTypeEnum.TABLE.getCode();
    }

}
