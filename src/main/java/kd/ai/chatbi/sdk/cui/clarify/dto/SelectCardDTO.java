/*
 * Serves as both the input and the output of SelectCardHandler, which returns it unchanged. That
 * is why it is a BaseVO, and CUIConvert serializes it directly.
 */
package kd.ai.chatbi.sdk.cui.clarify.dto;

import java.util.List;

import kd.ai.chatbi.sdk.cui.base.dto.BaseVO;

/**
 * Input of a single-select card; rowType 1 places the rows side by side.
 */
public class SelectCardDTO extends BaseVO {

    private String title;
    private String field;
    private String fieldName;
    /**
     * Defaults to 0 when not set, and the Builder has no method for it.
     */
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

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Sets only field, fieldName and rowData, so title and rowType need the setters. One target
     * per Builder, so build() returns the same instance each time.
     */
    public static class Builder {

        private final SelectCardDTO target = new SelectCardDTO();

        public Builder field(String field) {
            target.field = field;
            return this;
        }

        public Builder fieldName(String fieldName) {
            target.fieldName = fieldName;
            return this;
        }

        public Builder rowData(List<RowDto> rowData) {
            target.rowData = rowData;
            return this;
        }

        public SelectCardDTO build() {
            return target;
        }
    }
}
