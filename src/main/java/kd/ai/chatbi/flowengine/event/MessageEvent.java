/*
 * Carries one piece of answer text together with the node that produced it. It also has the run
 * fields inherited from Event, and getEventType yields "MessageEvent".
 */
package kd.ai.chatbi.flowengine.event;

/**
 * A piece of answer text for the user.
 */
public class MessageEvent extends Event {
    private String nodeId;
    /**
     * Holds just this piece of text; AnswerNode sends only the part of its template that was not
     * already streamed.
     */
    private String content;
    private String parallelRunId;

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getParallelRunId() {
        return parallelRunId;
    }

    public void setParallelRunId(String parallelRunId) {
        this.parallelRunId = parallelRunId;
    }
}
