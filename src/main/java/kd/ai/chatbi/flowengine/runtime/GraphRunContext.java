/*
 * Wraps the RunContext that GraphEngine hands to every node's run call, and holds nothing else.
 */
package kd.ai.chatbi.flowengine.runtime;

/**
 * What a node sees of the run it belongs to.
 */
public class GraphRunContext {
    private final RunContext runContext;

    public GraphRunContext(RunContext runContext) {
        this.runContext = runContext;
    }

    public RunContext getRunContext() {
        return runContext;
    }
}
