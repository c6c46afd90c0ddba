/*
 * Implemented once per card type and looked up by its code in CUIFactory.
 */
package kd.ai.chatbi.sdk.cui.base.handler;

import kd.ai.chatbi.sdk.cui.base.dto.BaseVO;

/**
 * Builds one type of card from its input.
 */
public interface CUICardHandler<T> {

    BaseVO buildCard(T dto);
}
