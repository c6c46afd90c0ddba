/*
 * Holds one dimension value to clarify together with its candidate options. DimensionClarifyDTO
 * lists these, and the DimClarify chart serializes them with their property names.
 */
package kd.ai.chatbi.sdk.cui.clarify.dto;

import java.io.Serializable;
import java.util.List;

/**
 * A value to clarify (key) with its options.
 */
public class ClarifyItemDTO implements Serializable {

    private String label;
    private String key;
    private String id;
    /**
     * The list is held by reference, in the Builder too, so later changes by the caller show in
     * the item.
     */
    private List<OptionItemDTO> optionItemDTOs;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<OptionItemDTO> getOptionItemDTOs() {
        return optionItemDTOs;
    }

    public void setOptionItemDTOs(List<OptionItemDTO> optionItemDTOs) {
        this.optionItemDTOs = optionItemDTOs;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        /**
         * One target per Builder, so build() returns the same instance on each call, and setting a
         * value after build() changes that instance.
         */
        private final ClarifyItemDTO target = new ClarifyItemDTO();

        public Builder label(String label) {
            target.label = label;
            return this;
        }

        public Builder key(String key) {
            target.key = key;
            return this;
        }

        public Builder id(String id) {
            target.id = id;
            return this;
        }

        public Builder optionItemDTOs(List<OptionItemDTO> optionItemDTOs) {
            target.optionItemDTOs = optionItemDTOs;
            return this;
        }

        public ClarifyItemDTO build() {
            return target;
        }
    }
}
