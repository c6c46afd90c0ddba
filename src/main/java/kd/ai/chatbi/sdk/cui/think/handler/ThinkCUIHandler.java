/*
 * Converts a ThinkDTO into a ThinkVO by copying its four fields; the Step list is passed by
 * reference, and a null dto makes buildCard throw NullPointerException.
 */
package kd.ai.chatbi.sdk.cui.think.handler;

import kd.ai.chatbi.sdk.cui.think.dto.ThinkDTO;
import kd.ai.chatbi.sdk.cui.think.vo.ThinkVO;

/**
 * Builds the think card.
 */
public class ThinkCUIHandler {

    public ThinkVO buildCard(ThinkDTO dto) {
        ThinkVO card = new ThinkVO();
        card.setId(dto.getId());
        card.setTitle(dto.getTitle());
        card.setState(dto.getState());
        card.setSteps(dto.getStep());
        return card;
    }
}
