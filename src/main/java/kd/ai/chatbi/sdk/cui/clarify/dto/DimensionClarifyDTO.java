/*
 * Extends BaseData, so its returnCosmic decides whether DimClarifyChartHandler wraps the JSON;
 * fieldName and the item list become the chart's data object.
 */
package kd.ai.chatbi.sdk.cui.clarify.dto;

import java.util.List;

import kd.ai.chatbi.sdk.dto.chart.in.BaseData;

/**
 * Dimension values to clarify, rendered as the DimClarify chart.
 */
public class DimensionClarifyDTO extends BaseData {

    private String fieldName;
    private List<ClarifyItemDTO> data;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public List<ClarifyItemDTO> getData() {
        return data;
    }

    public void setData(List<ClarifyItemDTO> data) {
        this.data = data;
    }
}
