/*
 * Immutable description of a graph run, which GraphEngine passes unchanged to every node it
 * creates.
 */
package kd.ai.chatbi.flowengine.runtime;

/**
 * What a graph run is: the flow id (the tool node id for a sub-workflow), its type ("workflow", or
 * "tool" for a sub-workflow) and the sub-workflow depth.
 */
public class GraphInitParams {
    private final String flowId;
    private final String flowType;
    /**
     * ToolNode gives a sub-workflow its own depth plus one, and refuses once the depth reaches
     * GraphEngine.MAX_CALL_DEPTH.
     */
    private final int callDepth;

    public GraphInitParams(String flowId, String flowType, int callDepth) {
        this.flowId = flowId;
        this.flowType = flowType;
        this.callDepth = callDepth;
    }

    public String getFlowId() {
        return flowId;
    }

    public String getFlowType() {
        return flowType;
    }

    public int getCallDepth() {
        return callDepth;
    }
}
