/*
 * Reads each declared output of the end node from the pool by its selector and copies the values
 * into the runtime state's flow outputs, which form the flow's final result. A missing variable
 * does not fail the node; that output is simply null.
 */
package kd.ai.chatbi.flowengine.nodes.end;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.ai.chatbi.flowengine.nodes.NodeType;
import kd.ai.chatbi.flowengine.nodes.base.BaseNode;
import kd.ai.chatbi.flowengine.nodes.base.VariableEntity;
import kd.ai.chatbi.flowengine.runtime.Graph;
import kd.ai.chatbi.flowengine.runtime.GraphInitParams;
import kd.ai.chatbi.flowengine.runtime.GraphRunContext;
import kd.ai.chatbi.flowengine.runtime.entities.GraphRuntimeState;
import kd.ai.chatbi.flowengine.runtime.entities.NodeRunResult;
import kd.ai.chatbi.flowengine.runtime.entities.WorkflowNodeExecutionStatus;
import kd.ai.chatbi.flowengine.variable.segment.Segment;

/**
 * Gathers the declared outputs of the flow from the pool; they become the flow's outputs.
 */
public class EndNode extends BaseNode<EndNodeData> {
    public EndNode(String id, Map<String, Object> config, GraphInitParams graphInitParams, Graph graph,
                   GraphRuntimeState graphRuntimeState, String previousNodeId, String threadPoolId) {
        super(NodeType.END, EndNodeData.class, id, config, graphInitParams, graph, graphRuntimeState, previousNodeId, threadPoolId);
    }

    @Override
    protected NodeRunResult _run(GraphRunContext graphRunContext) {
        // Keeps the declared order, which the flow outputs and the event then show.
        Map<String, Object> outputs = new LinkedHashMap<>();
        if (nodeData.getOutputs() != null) {
            for (VariableEntity output : nodeData.getOutputs()) {
                Segment segment = graphRuntimeState.getVariablePool().get(output.getValueSelector());
                outputs.put(output.getVariable(), segment == null ? null : segment.toObject());
            }
        }
        // putAll merges into the state's outputs, so a later end node with the same names
        // overwrites earlier values.
        graphRuntimeState.getOutputs().putAll(outputs);
        NodeRunResult result = NodeRunResult.ofOutput(WorkflowNodeExecutionStatus.SUCCEEDED, outputs);
        // The same map serves as inputs and outputs, since the node only passes values through.
        result.setInputs(outputs);
        return result;
    }
}
