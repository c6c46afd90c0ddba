/*
 * Builds a bar chart from the first query result. buildOther lays out one metric column and one
 * dimension column, and handlerChartData renders the result as a BAR chart.
 */
package kd.ai.chatbi.handler.chart.impl;

import java.util.List;
import java.util.Map;

import kd.ai.chatbi.common.entity.Field;
import kd.ai.chatbi.common.entity.SearchData;
import kd.ai.chatbi.common.enums.ChartDataTypeEnum;
import kd.ai.chatbi.common.vo.GenerateParamVO;
import kd.ai.chatbi.sdk.dto.chart.in.BaseData;

/**
 * @desc 对应柱状图类型构建.<br>
 */
public class BarHandler extends AbstractDataToChartHandler {

    @Override
    public String buildChart(GenerateParamVO param) {
        // Expects a non-empty chart data list; any results after the first are ignored.
        List<SearchData> chartData = param.getChartData();
        // 聚合结果只会有一条
        SearchData data = chartData.get(0);
        // 只需要一个度量指标，一个维度
        List<Field> fields = data.getFields();
        List<Map<String, Object>> values = data.getValues();
        String format = data.getFormat();
        // 构建参数
        BaseData baseData = buildOther(fields, values, format);
        return handlerChartData(baseData, ChartDataTypeEnum.BAR);
    }

    @Override
    public String getType() {
        return ChartDataTypeEnum.BAR.getCode();
    }
}
