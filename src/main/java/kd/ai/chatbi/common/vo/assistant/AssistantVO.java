/*
 * Describes one assistant: id, number and name, description, icon, introduction text, input tips
 * and type, plus a voice flag. Every member is a stored value with no checks, and unlike several
 * other value objects here the class is not Serializable.
 */
package kd.ai.chatbi.common.vo.assistant;

/**
 * 助手
 */
public class AssistantVO {

    private String id;
    private String name;
    private String number;
    private String description;
    /**
     * Stored as a plain string; nothing here checks its form.
     */
    private String icon;
    private String introduce;
    private String inputTips;
    private String type;
    /**
     * A primitive boolean, so it reads false until setVoice(true) runs, and it is never null.
     */
    private boolean voice;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getIntroduce() {
        return introduce;
    }

    public void setIntroduce(String introduce) {
        this.introduce = introduce;
    }

    public String getInputTips() {
        return inputTips;
    }

    public void setInputTips(String inputTips) {
        this.inputTips = inputTips;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isVoice() {
        return voice;
    }

    public void setVoice(boolean voice) {
        this.voice = voice;
    }
}
