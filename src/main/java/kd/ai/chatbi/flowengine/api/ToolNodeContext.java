/*
 * Binds a tool node of the parent workflow to the sub-workflow it runs, by id and content. The run
 * id is the only mutable part and is filled in when the tool node starts.
 */
package kd.ai.chatbi.flowengine.api;

/**
 * A tool node bound to a sub-workflow: the tool node id, the sub-workflow id and its content. The
 * engine records the tool node's run id when the tool node starts.
 */
public class ToolNodeContext {
    private final String providerId;
    private final long subWorkflowId;
    private final String content;
    /**
     * Volatile, so a run id written on one thread is visible to reads on any other thread. It
     * stays null until setNodeInstanceId is called.
     */
    private volatile String nodeInstanceId;

    public ToolNodeContext(String providerId, long subWorkflowId, String content) {
        this.providerId = providerId;
        this.subWorkflowId = subWorkflowId;
        this.content = content;
    }

    public String getProviderId() {
        return providerId;
    }

    public long getSubWorkflowId() {
        return subWorkflowId;
    }

    public String getContent() {
        return content;
    }

    public String getNodeInstanceId() {
        return nodeInstanceId;
    }

    public void setNodeInstanceId(String nodeInstanceId) {
        this.nodeInstanceId = nodeInstanceId;
    }
}
