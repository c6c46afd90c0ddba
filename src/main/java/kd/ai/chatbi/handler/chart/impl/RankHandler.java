/*
 * Builds a descending ranking from the first query result. Each field becomes a FieldData, and the
 * first two act as the label and value columns. Each row is cut down to that pair before a
 * RankData is filled and serialized as RANK.
 */
package kd.ai.chatbi.handler.chart.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.chatbi.common.entity.Field;
import kd.ai.chatbi.common.entity.SearchData;
import kd.ai.chatbi.common.enums.ChartDataTypeEnum;
import kd.ai.chatbi.common.vo.GenerateParamVO;
import kd.ai.chatbi.sdk.dto.chart.in.FieldData;
import kd.ai.chatbi.sdk.dto.chart.in.RankData;

public class RankHandler extends AbstractDataToChartHandler {

    @Override
    public String buildChart(GenerateParamVO param) {
        List<SearchData> chartData = param.getChartData();
        SearchData data = chartData.get(0);
        List<Field> fields = data.getFields();
        List<FieldData> fieldData = fields.stream().map(f -> new FieldData(f.getFieldCode(), f.getFieldName(), f.getMetric()))
                .collect(Collectors.toList());

        // Fewer than two fields makes get(1) throw; fields past the second stay in the field list
        // but supply no row values.
        FieldData nameField = fieldData.get(0);
        FieldData valueField = fieldData.get(1);
        List<Map<String, Object>> values = data.getValues();
        List<List<Object>> filedValueList = new ArrayList<>(values.size());

        for (Map<String, Object> value : values) {
            List<Object> filedValue = new ArrayList<>();
            // A row missing a column gets null there via Map.get; with fields "region" and
            // "amount", the row {region=East, amount=5} becomes [East, 5].
            filedValue.add(value.get(nameField.getField()));
            filedValue.add(value.get(valueField.getField()));
            filedValueList.add(filedValue);
        }
        RankData rankData = new RankData();
        rankData.setOrder("desc");
        rankData.setFields(fieldData);
        rankData.setFieldValues(filedValueList);
        // Three rows give total "3".
        rankData.setTotal(String.valueOf(values.size()));
        rankData.setNumberFormat(data.getFormat());

        return handlerChartData(rankData, ChartDataTypeEnum.RANK);
    }

    @Override
    public String getType() {
        return ChartDataTypeEnum.RANK.getCode();
    }
}
