/*
 * Describes a label shown before a field through its text, a type and a colorType kept as a
 * string, and can be filled through setters or the chained Builder.
 */
package kd.ai.chatbi.sdk.cui.multiIntention.dto;

import java.io.Serializable;

/**
 * Tag shown before a field; colorType 1 to 3.
 */
public class TagDTO implements Serializable {

    private String text;
    private String type;
    /**
     * Stored as a string and never checked, so any value is accepted; keeping it within 1 to 3 is
     * up to the caller.
     */
    private String colorType;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getColorType() {
        return colorType;
    }

    public void setColorType(String colorType) {
        this.colorType = colorType;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        /**
         * build returns this same instance rather than a copy, so later builder calls still change
         * a tag already built.
         */
        private final TagDTO target = new TagDTO();

        public Builder text(String text) {
            target.text = text;
            return this;
        }

        public Builder type(String type) {
            target.type = type;
            return this;
        }

        public Builder colorType(String colorType) {
            target.colorType = colorType;
            return this;
        }

        public TagDTO build() {
            return target;
        }
    }
}
