/*
 * Lets code outside the engine take over HTTP nodes: select asks each handler's rule in priority
 * order and returns the first match, whose _run then produces the node result.
 */
package kd.ai.chatbi.flowengine.nodes.httprequest;

import kd.ai.chatbi.flowengine.runtime.GraphRunContext;
import kd.ai.chatbi.flowengine.runtime.entities.NodeRunResult;

/**
 * A handler that runs HTTP nodes in place of the real HTTP call: URL handlers when rule() returns
 * TRUE, the DEFAULT handler for every other node.
 */
public interface RuleHttpRequestNode {
    NodeRunResult _run(GraphRunContext graphRunContext, HttpRequestNodeData nodeData, HttpRequestExecutor httpExecutor);

    Boolean rule(GraphRunContext graphRunContext, HttpRequestNodeData nodeData, HttpRequestExecutor httpExecutor);

    /**
     * Larger values are asked first.
     */
    int priority();
}
