/*
 * Converts the first query result into pie-chart data through the inherited buildOther, using its
 * fields, rows and format, and serializes it with the PIE type via handlerChartData.
 */
package kd.ai.chatbi.handler.chart.impl;

import java.util.List;
import java.util.Map;

import kd.ai.chatbi.common.entity.Field;
import kd.ai.chatbi.common.entity.SearchData;
import kd.ai.chatbi.common.enums.ChartDataTypeEnum;
import kd.ai.chatbi.common.vo.GenerateParamVO;
import kd.ai.chatbi.sdk.dto.chart.in.BaseData;

public class PieHandler extends AbstractDataToChartHandler {

    @Override
    public String buildChart(GenerateParamVO param) {
        List<SearchData> chartData = param.getChartData();
        // Any SearchData after the first is ignored, and an empty chart-data list makes this call
        // throw.
        SearchData data = chartData.get(0);
        List<Field> fields = data.getFields();
        List<Map<String, Object>> values = data.getValues();
        String format = data.getFormat();
        BaseData baseData = buildOther(fields, values, format);
        return handlerChartData(baseData, ChartDataTypeEnum.PIE);
    }

    @Override
    public String getType() {
        return ChartDataTypeEnum.PIE.getCode();
    }
}
