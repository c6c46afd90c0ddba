/*
 * Holds one selectable option of a ClarifyItemDTO and is serialized with it inside the DimClarify
 * chart.
 */
package kd.ai.chatbi.sdk.cui.clarify.dto;

import java.io.Serializable;

/**
 * One option of a clarify item.
 */
public class OptionItemDTO implements Serializable {

    private String name;
    private String id;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        /**
         * One target per Builder, so build() returns the same instance each time, and later calls
         * keep changing it.
         */
        private final OptionItemDTO target = new OptionItemDTO();

        public Builder name(String name) {
            target.name = name;
            return this;
        }

        public Builder id(String id) {
            target.id = id;
            return this;
        }

        public OptionItemDTO build() {
            return target;
        }
    }
}
