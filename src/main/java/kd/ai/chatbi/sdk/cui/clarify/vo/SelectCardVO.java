package kd.ai.chatbi.sdk.cui.clarify.vo;

import java.util.List;

import kd.ai.chatbi.sdk.cui.base.dto.BaseVO;
import kd.ai.chatbi.sdk.cui.clarify.dto.RowDto;

/**
 * Single-select card.
 */
public class SelectCardVO extends BaseVO {

    private String title;
    private String field;
    private String fieldName;
    private int rowType;
    private List<RowDto> rowData;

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

    public int getRowType() {
        return rowType;
    }

    public void setRowType(int rowType) {
        this.rowType = rowType;
    }

    public List<RowDto> getRowData() {
        return rowData;
    }

    public void setRowData(List<RowDto> rowData) {
        this.rowData = rowData;
    }
}
