/*
 * Describes a thinking-process card: an id, title and state for the card, and an ordered list of
 * steps, each with its own state, title, description, summary and keywords. The card and each Step
 * are plain holders; states are free strings, and nothing ties the card's state to the states of
 * its steps.
 */
package kd.ai.chatbi.common.vo;

import java.util.List;

/**
 * 思考过程卡片参数
 */
public class ThinkParamVO {

    private String id;
    private String title;
    private String state;
    /**
     * setSteps keeps the caller's list itself, not a copy, so the card shows the steps in that
     * list's order.
     */
    private List<Step> steps;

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

    public List<Step> getSteps() {
        return steps;
    }

    public void setSteps(List<Step> steps) {
        this.steps = steps;
    }

    /**
     * 思考步骤
     */
    public static class Step {

        /**
         * Step is a static nested class, so a step can be built without a card and added to any
         * card's list.
         */
        private String state;
        private String title;
        private String desc;
        private String summary;
        /**
         * Stored as given and null until set; an empty list and a null list are different values
         * here.
         */
        private List<String> keywords;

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
    }
}
