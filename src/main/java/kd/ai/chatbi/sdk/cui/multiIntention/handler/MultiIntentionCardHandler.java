package kd.ai.chatbi.sdk.cui.multiIntention.handler;

import kd.ai.chatbi.sdk.cui.base.dto.BaseVO;
import kd.ai.chatbi.sdk.cui.base.handler.CUICardHandler;
import kd.ai.chatbi.sdk.cui.multiIntention.dto.MultiIntentionDTO;
import kd.ai.chatbi.sdk.cui.multiIntention.vo.MultiIntentionVO;

/**
 * Builds the multi-intention card.
 */
public class MultiIntentionCardHandler implements CUICardHandler<MultiIntentionDTO> {

    @Override
    public BaseVO buildCard(MultiIntentionDTO dto) {
        MultiIntentionVO card = new MultiIntentionVO();
        card.setTitle(dto.getTitle());
        card.setAlt(dto.getAlt());
        card.setOperations(dto.getOperations());
        card.setDisabled(dto.isDisabled());
        card.setFields(dto.getFields());
        return card;
    }
}
