/*
 * Holds one choice of a SelectCardDTO and is serialized inside the card; it has no builder, so it
 * is filled through setters.
 */
package kd.ai.chatbi.sdk.cui.clarify.dto;

import java.io.Serializable;

/**
 * One choice of a single-select card.
 */
public class RowDto implements Serializable {

    private String name;
    private String value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
