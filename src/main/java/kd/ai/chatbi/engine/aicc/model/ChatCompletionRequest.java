/*
 * A bean of the request fields with nothing set by default, so stream is false and the other
 * fields are null until set.
 */
package kd.ai.chatbi.engine.aicc.model;

import java.util.List;
import java.util.Map;

/**
 * Chat-completion request body sent to the LLM platform. The getter names give the JSON keys.
 */
public class ChatCompletionRequest {
    private List<Message> messages;
    private String model;
    private boolean stream;
    /**
     * An Integer rather than an int, so the limit can stay null when no cap is set.
     */
    private Integer max_tokens;
    /**
     * Holds extra streaming settings as loose key-value pairs; the setter keeps the caller's map
     * by reference.
     */
    private Map<String, Object> stream_options;

    public List<Message> getMessages() {
        return messages;
    }

    public void setMessages(List<Message> messages) {
        this.messages = messages;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public boolean isStream() {
        return stream;
    }

    public void setStream(boolean stream) {
        this.stream = stream;
    }

    public Integer getMax_tokens() {
        return max_tokens;
    }

    public void setMax_tokens(Integer max_tokens) {
        this.max_tokens = max_tokens;
    }

    public Map<String, Object> getStream_options() {
        return stream_options;
    }

    public void setStream_options(Map<String, Object> stream_options) {
        this.stream_options = stream_options;
    }
}
