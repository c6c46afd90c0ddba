package kd.ai.chatbi.sdk.cui.multiIntention.vo;

import java.util.List;

import kd.ai.chatbi.sdk.cui.base.dto.BaseVO;
import kd.ai.chatbi.sdk.cui.clarify.dto.ButtonDTO;
import kd.ai.chatbi.sdk.cui.multiIntention.dto.FieldDTO;

/**
 * Multi-intention card.
 */
public class MultiIntentionVO extends BaseVO {

    private String title;
    private String alt;
    private List<ButtonDTO> operations;
    private boolean disabled;
    private List<FieldDTO> fields;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAlt() {
        return alt;
    }

    public void setAlt(String alt) {
        this.alt = alt;
    }

    public List<ButtonDTO> getOperations() {
        return operations;
    }

    public void setOperations(List<ButtonDTO> operations) {
        this.operations = operations;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public List<FieldDTO> getFields() {
        return fields;
    }

    public void setFields(List<FieldDTO> fields) {
        this.fields = fields;
    }
}
