package kd.ai.chatbi.sdk.cui.clarify.handler;

import kd.ai.chatbi.sdk.cui.base.dto.BaseVO;
import kd.ai.chatbi.sdk.cui.base.handler.CUICardHandler;
import kd.ai.chatbi.sdk.cui.clarify.dto.SelectCardDTO;
import kd.ai.chatbi.sdk.cui.clarify.vo.SelectCardVO;

/**
 * Builds the single-select card.
 */
public class SelectCardHandler implements CUICardHandler<SelectCardDTO> {

    @Override
    public BaseVO buildCard(SelectCardDTO dto) {
        SelectCardVO card = new SelectCardVO();
        card.setTitle(dto.getTitle());
        card.setField(dto.getField());
        card.setFieldName(dto.getFieldName());
        card.setRowType(dto.getRowType());
        card.setRowData(dto.getRowData());
        return card;
    }
}
