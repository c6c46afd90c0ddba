/*
 * Holds one card button's settings, which CUIConvert serializes with the card. Instances are built
 * either through setters or through the nested Builder. The Builder fills a single target and
 * copies the payload map on build.
 */
package kd.ai.chatbi.sdk.cui.clarify.dto;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A card button: its text, the action it triggers (e.g. "sendMsg" on "onClick"), its style
 * (ButtonTypeEnum code) and the extra payload sent with the action.
 */
public class ButtonDTO implements Serializable {

    private String btnText;
    private String btnAction;
    private String trigger;
    private String btnType;
    /**
     * May be null, and build() leaves a null payload as null.
     */
    private Map<String, Object> btnPayloadExtra;

    public String getBtnText() {
        return btnText;
    }

    public void setBtnText(String btnText) {
        this.btnText = btnText;
    }

    public String getBtnAction() {
        return btnAction;
    }

    public void setBtnAction(String btnAction) {
        this.btnAction = btnAction;
    }

    public String getTrigger() {
        return trigger;
    }

    public void setTrigger(String trigger) {
        this.trigger = trigger;
    }

    public String getBtnType() {
        return btnType;
    }

    public void setBtnType(String btnType) {
        this.btnType = btnType;
    }

    public Map<String, Object> getBtnPayloadExtra() {
        return btnPayloadExtra;
    }

    public void setBtnPayloadExtra(Map<String, Object> btnPayloadExtra) {
        this.btnPayloadExtra = btnPayloadExtra;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Each Builder fills one target object, so build() returns that same instance every time, and
     * setters called after build() change the button already returned.
     */
    public static class Builder {

        private final ButtonDTO target = new ButtonDTO();

        public Builder btnText(String btnText) {
            target.btnText = btnText;
            return this;
        }

        public Builder btnAction(String btnAction) {
            target.btnAction = btnAction;
            return this;
        }

        public Builder trigger(String trigger) {
            target.trigger = trigger;
            return this;
        }

        public Builder btnType(String btnType) {
            target.btnType = btnType;
            return this;
        }

        /**
         * The payload is copied when built, so a caller may go on changing its map for the next
         * button.
         */
        public Builder btnPayloadExtra(Map<String, Object> btnPayloadExtra) {
            target.btnPayloadExtra = btnPayloadExtra;
            return this;
        }

        public ButtonDTO build() {
            // The copy is made here, not when the payload is set. Changes to the caller's map
            // before build() still show, while later ones do not, and each further build() call
            // copies again.
            if (target.btnPayloadExtra != null) {
                target.btnPayloadExtra = new HashMap<>(target.btnPayloadExtra);
            }
            return target;
        }
    }
}
