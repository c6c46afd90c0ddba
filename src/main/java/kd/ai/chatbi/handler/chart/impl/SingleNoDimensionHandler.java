/*
 * Produces single-value chart data with no dimension from the first query result: its fields, rows
 * and format go to the inherited buildSingle rather than buildOther, and the result is serialized
 * as SINGLE_NO_DIMENSION.
 */
package kd.ai.chatbi.handler.chart.impl;

import java.util.List;
import java.util.Map;

import kd.ai.chatbi.common.entity.Field;
import kd.ai.chatbi.common.entity.SearchData;
import kd.ai.chatbi.common.enums.ChartDataTypeEnum;
import kd.ai.chatbi.common.vo.GenerateParamVO;
import kd.ai.chatbi.sdk.dto.chart.in.BaseData;

public class SingleNoDimensionHandler extends AbstractDataToChartHandler {

    @Override
    public String buildChart(GenerateParamVO param) {
        List<SearchData> chartData = param.getChartData();
        // Only the first result is read, and an empty chart-data list makes get(0) throw.
        SearchData data = chartData.get(0);
        List<Field> fields = data.getFields();
        List<Map<String, Object>> values = data.getValues();
        String format = data.getFormat();
        BaseData baseData = buildSingle(fields, values, format);
        return handlerChartData(baseData, ChartDataTypeEnum.SINGLE_NO_DIMENSION);
    }

    @Override
    public String getType() {
        return ChartDataTypeEnum.SINGLE_NO_DIMENSION.getCode();
    }
}
