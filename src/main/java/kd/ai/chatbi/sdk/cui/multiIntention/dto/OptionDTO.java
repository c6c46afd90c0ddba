/*
 * Holds one selectable choice of a multi-intention field as a display text paired with the value
 * it stands for; a plain serializable bean with no builder.
 */
package kd.ai.chatbi.sdk.cui.multiIntention.dto;

import java.io.Serializable;

/**
 * One option of a multi-intention field.
 */
public class OptionDTO implements Serializable {

    private String text;
    private String value;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
