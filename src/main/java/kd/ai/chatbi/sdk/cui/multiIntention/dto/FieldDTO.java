/*
 * Describes one input of a multi-intention card and is filled through setters or the nested
 * Builder. The tag and options are held by reference, so later changes by the caller show in the
 * field.
 */
package kd.ai.chatbi.sdk.cui.multiIntention.dto;

import java.io.Serializable;
import java.util.List;

/**
 * One input of a multi-intention card; valueText is the preselected option.
 */
public class FieldDTO implements Serializable {

    private String field;
    private TagDTO tag;
    private String placeholder;
    private String type;
    /**
     * May be null or empty; valueText is a separate string and is never checked against these
     * options.
     */
    private List<OptionDTO> options;
    private String valueText;

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public TagDTO getTag() {
        return tag;
    }

    public void setTag(TagDTO tag) {
        this.tag = tag;
    }

    public String getPlaceholder() {
        return placeholder;
    }

    public void setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<OptionDTO> getOptions() {
        return options;
    }

    public void setOptions(List<OptionDTO> options) {
        this.options = options;
    }

    public String getValueText() {
        return valueText;
    }

    public void setValueText(String valueText) {
        this.valueText = valueText;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Every property has a builder method here. One target per Builder, so build() returns the
     * same instance on each call, and setter calls after build() change the field already
     * returned.
     */
    public static class Builder {

        private final FieldDTO target = new FieldDTO();

        public Builder field(String field) {
            target.field = field;
            return this;
        }

        public Builder tag(TagDTO tag) {
            target.tag = tag;
            return this;
        }

        public Builder placeholder(String placeholder) {
            target.placeholder = placeholder;
            return this;
        }

        public Builder type(String type) {
            target.type = type;
            return this;
        }

        public Builder options(List<OptionDTO> options) {
            target.options = options;
            return this;
        }

        public Builder valueText(String valueText) {
            target.valueText = valueText;
            return this;
        }

        public FieldDTO build() {
            return target;
        }
    }
}
