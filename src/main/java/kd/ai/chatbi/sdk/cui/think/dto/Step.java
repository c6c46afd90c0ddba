/*
 * Describes one step of a think card: its state, title, description, summary, keyword list and a
 * flow flag. Instances are filled through setters or the chained Builder. ThinkCUIHandler passes
 * them on by putting the whole list into ThinkVO without copying it.
 */
package kd.ai.chatbi.sdk.cui.think.dto;

import java.io.Serializable;
import java.util.List;

/**
 * One step of a think card.
 */
public class Step implements Serializable {

    private String state;
    private String title;
    private String desc;
    private String summary;
    /**
     * Stored by reference, so a list changed after being set also changes this step.
     */
    private List<String> keywords;
    /**
     * Primitive, so it is false unless set; the other fields stay null until assigned.
     */
    private boolean flow;

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public List<String> getKeywords() {
        return keywords;
    }

    public void setKeywords(List<String> keywords) {
        this.keywords = keywords;
    }

    public boolean isFlow() {
        return flow;
    }

    public void setFlow(boolean flow) {
        this.flow = flow;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        /**
         * One Step is created with the builder and returned by every build call, so reusing a
         * builder for a second step also changes the first.
         */
        private final Step target = new Step();

        public Builder state(String state) {
            target.state = state;
            return this;
        }

        public Builder title(String title) {
            target.title = title;
            return this;
        }

        public Builder desc(String desc) {
            target.desc = desc;
            return this;
        }

        public Builder summary(String summary) {
            target.summary = summary;
            return this;
        }

        public Builder keywords(List<String> keywords) {
            target.keywords = keywords;
            return this;
        }

        public Builder flow(boolean flow) {
            target.flow = flow;
            return this;
        }

        public Step build() {
            return target;
        }
    }
}
