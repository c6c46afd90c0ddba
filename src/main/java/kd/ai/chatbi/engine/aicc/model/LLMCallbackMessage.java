/*
 * A plain bean for one callback; each field is null until its setter runs, and nothing here parses
 * result.
 */
package kd.ai.chatbi.engine.aicc.model;

/**
 * One streamed callback of the LLM platform: the task id, its status ("failed" on error), a message
 * and the result, an SSE line "data: {...}" or "[DONE]".
 */
public class LLMCallbackMessage {
    private String id;
    /**
     * Compared as text; nothing here limits it to known values.
     */
    private String status;
    private String message;
    private String result;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }
}
