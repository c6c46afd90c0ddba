/*
 * Feeds the first query result's fields, rows and format to the inherited buildOther and
 * serializes the outcome under SINGLE_WITH_SUM; no values are summed in this class itself.
 */
package kd.ai.chatbi.handler.chart.impl;

import java.util.List;
import java.util.Map;

import kd.ai.chatbi.common.entity.Field;
import kd.ai.chatbi.common.entity.SearchData;
import kd.ai.chatbi.common.enums.ChartDataTypeEnum;
import kd.ai.chatbi.common.vo.GenerateParamVO;
import kd.ai.chatbi.sdk.dto.chart.in.BaseData;

public class SingleWithSumHandler extends AbstractDataToChartHandler {

    @Override
    public String buildChart(GenerateParamVO param) {
        List<SearchData> chartData = param.getChartData();
        // Only index 0 is used, and an empty list throws here instead of yielding an empty chart.
        SearchData data = chartData.get(0);
        List<Field> fields = data.getFields();
        List<Map<String, Object>> values = data.getValues();
        String format = data.getFormat();
        BaseData baseData = buildOther(fields, values, format);
        return handlerChartData(baseData, ChartDataTypeEnum.SINGLE_WITH_SUM);
    }

    @Override
    public String getType() {
        return ChartDataTypeEnum.SINGLE_WITH_SUM.getCode();
    }
}
