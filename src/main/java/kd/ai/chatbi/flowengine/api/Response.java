/*
 * Collects the outcome of one run: whether it succeeded, the error text, the end-node outputs, the
 * streamed answer, the run id and the elapsed milliseconds. It is a plain mutable holder filled
 * through setters and printed as JSON by fastjson.
 */
package kd.ai.chatbi.flowengine.api;

import com.alibaba.fastjson.JSON;

import java.util.Map;

/**
 * Result of a run: success or the error, the end-node outputs, the streamed answer text, the run id
 * and the elapsed time (ms).
 */
public class Response {
    /**
     * A primitive boolean, so it starts false; a Response whose success is never set reads as
     * failed.
     */
    private boolean success;
    private String errorMessage;
    private Map<String, Object> outputs;
    private String answer;
    private String flowInstanceId;
    /**
     * Stays 0 until setElapsedTime is called.
     */
    private long elapsedTime;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public Map<String, Object> getOutputs() {
        return outputs;
    }

    public void setOutputs(Map<String, Object> outputs) {
        this.outputs = outputs;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public String getFlowInstanceId() {
        return flowInstanceId;
    }

    public void setFlowInstanceId(String flowInstanceId) {
        this.flowInstanceId = flowInstanceId;
    }

    public long getElapsedTime() {
        return elapsedTime;
    }

    public void setElapsedTime(long elapsedTime) {
        this.elapsedTime = elapsedTime;
    }

    @Override
    public String toString() {
        // fastjson serialises through the getters, so the output holds success, errorMessage,
        // outputs, answer, flowInstanceId and elapsedTime. Null fields are omitted by fastjson's
        // default settings.
        return JSON.toJSONString(this);
    }
}
