/*
 * Builds an HttpRequestExecutor from the node's data and the pool, then lets
 * HttpRequestNodeFactory pick a handler for it. A handler's result is returned as is; otherwise
 * the request is sent for real, with the request text logged in the process data.
 */
package kd.ai.chatbi.flowengine.nodes.httprequest;

import java.util.HashMap;
import java.util.Map;

import kd.ai.chatbi.flowengine.nodes.NodeType;
import kd.ai.chatbi.flowengine.nodes.base.BaseNode;
import kd.ai.chatbi.flowengine.runtime.Graph;
import kd.ai.chatbi.flowengine.runtime.GraphInitParams;
import kd.ai.chatbi.flowengine.runtime.GraphRunContext;
import kd.ai.chatbi.flowengine.runtime.entities.GraphRuntimeState;
import kd.ai.chatbi.flowengine.runtime.entities.NodeRunResult;
import kd.ai.chatbi.flowengine.runtime.entities.WorkflowNodeExecutionStatus;

/**
 * Fills the request from the pool and runs it through the handler that HttpRequestNodeFactory
 * selects, or as a real HTTP call when there is none.
 */
public class HttpRequestNode extends BaseNode<HttpRequestNodeData> {
    public HttpRequestNode(String id, Map<String, Object> config, GraphInitParams graphInitParams, Graph graph,
                           GraphRuntimeState graphRuntimeState, String previousNodeId, String threadPoolId) {
        super(NodeType.HTTP_REQUEST, HttpRequestNodeData.class, id, config, graphInitParams, graph, graphRuntimeState, previousNodeId, threadPoolId);
    }

    @Override
    protected NodeRunResult _run(GraphRunContext graphRunContext) {
        HttpRequestExecutor executor = new HttpRequestExecutor(nodeData, graphRuntimeState.getVariablePool());
        RuleHttpRequestNode handler = HttpRequestNodeFactory.select(graphRunContext, nodeData, executor);
        // With a handler, no request text is added to the process data and invoke is not called
        // here.
        if (handler != null) {
            return handler._run(graphRunContext, nodeData, executor);
        }
        // Built before the call so a failed call still reports the request it tried.
        Map<String, Object> processData = new HashMap<>();
        processData.put("request", executor.toLog());
        try {
            NodeRunResult result = executor.invoke();
            result.setProcessData(processData);
            return result;
        } catch (Exception e) {
            return NodeRunResult.error(WorkflowNodeExecutionStatus.FAILED, null, processData, e.getMessage(), e.getClass().getSimpleName());
        }
    }
}
