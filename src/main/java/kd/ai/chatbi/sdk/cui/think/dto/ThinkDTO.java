/*
 * Carries the input of a think card: an id, title, state and a list of Step objects, which
 * ThinkCUIHandler copies field by field into a ThinkVO. The list field is named step here but
 * steps in ThinkVO, and the handler maps one to the other.
 */
package kd.ai.chatbi.sdk.cui.think.dto;

import java.io.Serializable;
import java.util.List;

/**
 * Input of a think card.
 */
public class ThinkDTO implements Serializable {

    private String id;
    private String title;
    private String state;
    private List<Step> step;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public List<Step> getStep() {
        return step;
    }

    public void setStep(List<Step> step) {
        this.step = step;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        /**
         * build hands back this one instance, so reusing the builder for another card changes the
         * card already built.
         */
        private final ThinkDTO target = new ThinkDTO();

        public Builder id(String id) {
            target.id = id;
            return this;
        }

        public Builder title(String title) {
            target.title = title;
            return this;
        }

        public Builder state(String state) {
            target.state = state;
            return this;
        }

        public Builder step(List<Step> step) {
            target.step = step;
            return this;
        }

        public ThinkDTO build() {
            return target;
        }
    }
}
