/*
 * Adding a card type needs both a constant here and a handler registered under its code in
 * CUIFactory.
 */
package kd.ai.chatbi.sdk.cui.base.enums;

/**
 * Card types; the code picks the card handler (CUIFactory) and is the type of the card JSON.
 */
public enum CUIEnum {

    SingleSelectCard("singleSelectCard"),
    MultiIntentionCard("multiIntentionCard");

    private final String code;

    CUIEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
