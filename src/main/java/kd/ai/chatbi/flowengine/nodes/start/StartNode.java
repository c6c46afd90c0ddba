/*
 * Begins a graph run by turning the run's inputs into the start node's outputs. For a sub-workflow
 * those inputs are the tool node's resolved parameters, which ToolNode sets on the child
 * RunContext. Variables declared in the node's own data are not consulted.
 */
package kd.ai.chatbi.flowengine.nodes.start;

import java.util.HashMap;
import java.util.Map;

import kd.ai.chatbi.flowengine.nodes.NodeType;
import kd.ai.chatbi.flowengine.nodes.base.BaseNode;
import kd.ai.chatbi.flowengine.nodes.base.BaseNodeData;
import kd.ai.chatbi.flowengine.runtime.Graph;
import kd.ai.chatbi.flowengine.runtime.GraphInitParams;
import kd.ai.chatbi.flowengine.runtime.GraphRunContext;
import kd.ai.chatbi.flowengine.runtime.entities.GraphRuntimeState;
import kd.ai.chatbi.flowengine.runtime.entities.NodeRunResult;
import kd.ai.chatbi.flowengine.runtime.entities.WorkflowNodeExecutionStatus;

/**
 * Puts all run inputs, declared or not, under the start node's id.
 */
public class StartNode extends BaseNode<BaseNodeData> {
    public StartNode(String id, Map<String, Object> config, GraphInitParams graphInitParams, Graph graph,
                     GraphRuntimeState graphRuntimeState, String previousNodeId, String threadPoolId) {
        super(NodeType.START, BaseNodeData.class, id, config, graphInitParams, graph, graphRuntimeState, previousNodeId, threadPoolId);
    }

    @Override
    protected NodeRunResult _run(GraphRunContext graphRunContext) {
        Map<String, Object> inputs = graphRunContext.getRunContext().getInputs();
        // Copies the map so that nothing done to the outputs changes the caller's inputs; null
        // inputs give an empty map rather than a failure.
        Map<String, Object> outputs = inputs == null ? new HashMap<>() : new HashMap<>(inputs);
        NodeRunResult result = NodeRunResult.ofOutput(WorkflowNodeExecutionStatus.SUCCEEDED, outputs);
        // The same map object serves as both the inputs and the outputs of the result.
        result.setInputs(outputs);
        return result;
    }
}
