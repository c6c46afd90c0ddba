/*
 * Holds the think card that ThinkCUIHandler returns, with id, title, state and the steps list
 * taken over from ThinkDTO. It extends BaseVO, the type that card handlers such as CUICardHandler
 * return.
 */
package kd.ai.chatbi.sdk.cui.think.vo;

import java.util.List;

import kd.ai.chatbi.sdk.cui.base.dto.BaseVO;
import kd.ai.chatbi.sdk.cui.think.dto.Step;

/**
 * Think card: the steps of working out an answer.
 */
public class ThinkVO extends BaseVO {

    private String id;
    private String title;
    private String state;
    /**
     * Filled from ThinkDTO.step without a copy, so input and card share one list.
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
}
