/*
 * Turns multi-intention input into a card by returning the input object itself, which works
 * because MultiIntentionDTO already extends BaseVO; no copy is made and nothing is checked.
 */
package kd.ai.chatbi.sdk.cui.multiIntention.handler;

import kd.ai.chatbi.sdk.cui.base.dto.BaseVO;
import kd.ai.chatbi.sdk.cui.base.handler.CUICardHandler;
import kd.ai.chatbi.sdk.cui.multiIntention.dto.MultiIntentionDTO;

/**
 * Builds the multi-intention card.
 */
public class MultiIntentionCardHandler implements CUICardHandler<MultiIntentionDTO> {

    @Override
    public BaseVO buildCard(MultiIntentionDTO dto) {
        return dto;
    }
}
