/*
 * Returns the input object itself as the card without a copy, so later changes to the DTO change
 * the card.
 */
package kd.ai.chatbi.sdk.cui.clarify.handler;

import kd.ai.chatbi.sdk.cui.base.dto.BaseVO;
import kd.ai.chatbi.sdk.cui.base.handler.CUICardHandler;
import kd.ai.chatbi.sdk.cui.clarify.dto.SelectCardDTO;

/**
 * Builds the single-select card.
 */
public class SelectCardHandler implements CUICardHandler<SelectCardDTO> {

    @Override
    public BaseVO buildCard(SelectCardDTO dto) {
        return dto;
    }
}
