/*
 * Serves as the default renderer for every chart type and as the base of the typed renderers; it
 * holds only the final type, so one instance is shared by all callers.
 */
package kd.ai.chatbi.sdk.chart.handler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.ai.chatbi.sdk.dto.chart.in.BaseData;
import kd.ai.chatbi.sdk.enums.ChartType;

/**
 * Renders a chart of one type as the JSON object {"chart": type, "data": chart data with its
 * property names}. Where the data's returnCosmic is not false, the JSON is wrapped in a
 * {@code <cosmic-chart type="...">...</cosmic-chart>} tag for the chat text.
 */
public class JsonChartHandler<T extends BaseData> implements CosmicChartHandler<T> {

    private final ChartType type;

    public JsonChartHandler(ChartType type) {
        this.type = type;
    }

    @Override
    public String buildChart(T data) {
        Map<String, Object> chart = new LinkedHashMap<>();
        chart.put("chart", type.name());
        chart.put("data", data);
        // DisableCircularReferenceDetect makes fastjson write repeated objects in full rather than
        // as $ref references.
        String json = JSON.toJSONString(chart, SerializerFeature.DisableCircularReferenceDetect);
        // A null returnCosmic also wraps, and a null data throws NullPointerException here. E.g.
        // compareCard with returnCosmic null gives <cosmic-chart
        // type="compareCard">{"chart":"compareCard","data":{...}}</cosmic-chart>.
        if (Boolean.FALSE.equals(data.getReturnCosmic())) {
            return json;
        }
        return "<cosmic-chart type=\"" + type.name() + "\">" + json + "</cosmic-chart>";
    }
}
