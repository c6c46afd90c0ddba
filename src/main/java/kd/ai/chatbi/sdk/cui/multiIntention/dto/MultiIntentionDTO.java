/*
 * Carries the content of a multi-intention card (title, alt text, operation buttons, fields and a
 * disabled flag) and is also the card itself: it extends BaseVO, and MultiIntentionCardHandler
 * returns it unchanged. It can be filled through setters or through the nested Builder, which
 * writes straight into one instance.
 */
package kd.ai.chatbi.sdk.cui.multiIntention.dto;

import java.util.List;

import kd.ai.chatbi.sdk.cui.base.dto.BaseVO;
import kd.ai.chatbi.sdk.cui.clarify.dto.ButtonDTO;

/**
 * Input of a multi-intention card.
 */
public class MultiIntentionDTO extends BaseVO {

    private String title;
    private String alt;
    private List<ButtonDTO> operations;
    /**
     * Primitive, so it is false unless set.
     */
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

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        /**
         * The builder owns one instance from the moment it is made. Every chained call writes into
         * it and build hands that same object back, so two build calls return one object, and
         * later builder calls still change a card already built.
         */
        private final MultiIntentionDTO target = new MultiIntentionDTO();

        public Builder title(String title) {
            target.title = title;
            return this;
        }

        public Builder alt(String alt) {
            target.alt = alt;
            return this;
        }

        public Builder operations(List<ButtonDTO> operations) {
            target.operations = operations;
            return this;
        }

        public Builder disabled(boolean disabled) {
            target.disabled = disabled;
            return this;
        }

        public Builder fields(List<FieldDTO> fields) {
            target.fields = fields;
            return this;
        }

        public MultiIntentionDTO build() {
            return target;
        }
    }
}
