/*
 * Holds one shared card handler per card code, filled once at class load; callers look a handler
 * up by the code string from CUIEnum.
 */
package kd.ai.chatbi.sdk.cui;

import java.util.HashMap;
import java.util.Map;

import kd.ai.chatbi.sdk.cui.base.enums.CUIEnum;
import kd.ai.chatbi.sdk.cui.base.handler.CUICardHandler;
import kd.ai.chatbi.sdk.cui.clarify.handler.SelectCardHandler;
import kd.ai.chatbi.sdk.cui.multiIntention.handler.MultiIntentionCardHandler;

/**
 * Card handlers by CUIEnum code.
 */
public class CUIFactory {

    private static final Map<String, CUICardHandler<?>> HANDLERS = new HashMap<>();

    static {
        HANDLERS.put(CUIEnum.SingleSelectCard.getCode(), new SelectCardHandler());
        HANDLERS.put(CUIEnum.MultiIntentionCard.getCode(), new MultiIntentionCardHandler());
    }

    private CUIFactory() {
    }

    /**
     * The handler of the card type, or null for an unknown type.
     */
    @SuppressWarnings("unchecked")
    public static <T> CUICardHandler<T> getService(String type) {
        // Unknown and null codes both return null; the cast is unchecked, so T must match the
        // handler's input type.
        return (CUICardHandler<T>) HANDLERS.get(type);
    }
}
