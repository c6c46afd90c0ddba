/*
 * Renders a comparison of one metric across two query results. Each of the first two results
 * supplies its first metric field and its first-row value, and buildCompare pairs them, using the
 * first result's number format, for the COMPARE_FOR_DIV renderer.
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

/**
 * @desc 指标对比图
 */
public class CompareForDivHandler extends AbstractDataToChartHandler {
    @Override
    public String buildChart(GenerateParamVO param) {
        // A null request, an empty result list or a single result all give an empty string rather
        // than null; results past the second are ignored.
        if ((param == null) || CollectionUtils.isEmpty(param.getChartData())) {
            return "";
        }
        List<SearchData> chartData = param.getChartData();
        // 需要两组查询结果
        if (chartData != null && chartData.size() >= 2) {
            // 查询结果A
            SearchData dataA = chartData.get(0);
            // 查询结果B
            SearchData dataB = chartData.get(1);
            // 取值
            List<Map<String, Object>> valuesA = dataA.getValues();
            List<Map<String, Object>> valuesB = dataB.getValues();
            // 度量字段，取第一个即可，都聚合后查询到的结构肯定只会有一个
            Field metricFieldA = dataA.getFields().stream().filter(Field::getMetric).findFirst().orElse(null);
            Field metricFieldB = dataB.getFields().stream().filter(Field::getMetric).findFirst().orElse(null);
            assert metricFieldA != null;
            assert metricFieldB != null;
            // 构建参数
            BaseData baseData = buildCompare(metricFieldA, valuesA, metricFieldB, valuesB, dataA.getFormat());
            return handlerChartData(baseData, ChartDataTypeEnum.COMPARE_FOR_DIV);
        } else {
            return "";
        }
    }

    @Override
    public String getType() {
        return ChartDataTypeEnum.COMPARE_FOR_DIV.getCode();
    }
}
