/*
 * A serializable card description holding a title, a field code, a field display name and a list
 * of RowDto choices. The annotation example shows each choice as a name/value pair. There are no
 * defaults, so all four fields start null, and the list is stored and returned as given, not
 * copied.
 */
package kd.ai.chatbi.common.vo;

import java.io.Serializable;
import java.util.List;

import kd.ai.chatbi.sdk.cui.clarify.dto.RowDto;
import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * @Description 歧义字段选择卡片
 */

@ApiModel
public class SelectCardParamVO implements Serializable {

    @ApiParam(value = "标题",example = "从指标库搜索到多个相似指标，请选择您需要查询的指标")
    private String title;
    @ApiParam(value = "澄清字段编码",example = "indicator")
    private String field;
    @ApiParam(value = "澄清字段名称",example = "指标名称")
    private String fieldName;
    /**
     * The example is a JSON array string used only as documentation metadata; the field itself
     * holds RowDto objects.
     */
    @ApiParam(value = "澄清字段选择列表",example = "[{\"name\":\"销售订单\",\"value\":\"1\"},{\"name\":\"产品销售订单\",\"value\":\"2\"}]")
    private List<RowDto> rowDataList;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public List<RowDto> getRowDataList() {
        return rowDataList;
    }

    public void setRowDataList(List<RowDto> rowDataList) {
        this.rowDataList = rowDataList;
    }
}
