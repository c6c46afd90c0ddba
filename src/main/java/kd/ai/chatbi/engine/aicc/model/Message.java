/*
 * Holds one role and content pair, set once through the constructor or the two factories; there
 * are no setters.
 */
package kd.ai.chatbi.engine.aicc.model;

/**
 * One chat-completion message.
 */
public class Message {
    private String role;
    private String content;

    public Message(String role, String content) {
        this.role = role;
        this.content = content;
    }

    /**
     * Fixes the role to "user"; systemMessage below uses "system".
     */
    public static Message userMessage(String content) {
        return new Message("user", content);
    }

    public static Message systemMessage(String content) {
        return new Message("system", content);
    }

    public String getRole() {
        return role;
    }

    public String getContent() {
        return content;
    }
}
