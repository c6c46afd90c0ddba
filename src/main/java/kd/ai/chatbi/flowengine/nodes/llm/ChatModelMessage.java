/*
 * Holds one prompt message of an LLM node as a plain bean; the order of the messages is kept by
 * the list in LLMNodeData, not here.
 */
package kd.ai.chatbi.flowengine.nodes.llm;

/**
 * A prompt message of an LLM node: role ("system" / "user") and template text.
 */
public class ChatModelMessage {
    private String id;
    private String role;
    private String text;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
