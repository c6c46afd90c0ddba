/*
 * Collects the code node's declared variables from the pool as main's keyword arguments, runs the
 * code through CodeExecutor in strict mode, and checks the returned dict against the declared
 * outputs. Every failure, including the executor's own exceptions, comes back as a FAILED result
 * that still carries the inputs, so BaseNode can retry it or apply the error strategy.
 */
package kd.ai.chatbi.flowengine.nodes.codeexecutor;

import java.util.HashMap;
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
 * Runs its code with the selected variables as main's arguments; every declared output must be in
 * the result.
 */
public class CodeNode extends BaseNode<CodeNodeData> {
    public CodeNode(String id, Map<String, Object> config, GraphInitParams graphInitParams, Graph graph,
                    GraphRuntimeState graphRuntimeState, String previousNodeId, String threadPoolId) {
        super(NodeType.CODE, CodeNodeData.class, id, config, graphInitParams, graph, graphRuntimeState, previousNodeId, threadPoolId);
    }

    @Override
    protected NodeRunResult _run(GraphRunContext graphRunContext) {
        Map<String, Object> inputs = new HashMap<>();
        if (nodeData.getVariables() != null) {
            for (VariableEntity variable : nodeData.getVariables()) {
                Segment segment = graphRuntimeState.getVariablePool().get(variable.getValueSelector());
                // A selector with no value passes null, which reaches main as None, so main still
                // receives every declared argument.
                inputs.put(variable.getVariable(), segment == null ? null : segment.toObject());
            }
        }
        try {
            // strict is true, so a main that does not return a dict fails the node.
            Map<String, Object> outputs = CodeExecutor.executeWorkflowCodeTemplate(nodeData.getCodeLanguage(), nodeData.getCode(), inputs, true);
            if (nodeData.getOutputs() != null) {
                // Only the names are checked, not the types; extra keys in the result are kept and
                // reach the pool too.
                for (String name : nodeData.getOutputs().keySet()) {
                    if (!outputs.containsKey(name)) {
                        throw new IllegalStateException("Output " + name + " is missing.");
                    }
                }
            }
            NodeRunResult result = NodeRunResult.ofOutput(WorkflowNodeExecutionStatus.SUCCEEDED, outputs);
            result.setInputs(inputs);
            return result;
        } catch (Exception e) {
            NodeRunResult result = NodeRunResult.error(WorkflowNodeExecutionStatus.FAILED, null, null,
                    e.getMessage(), e.getClass().getSimpleName());
            result.setInputs(inputs);
            return result;
        }
    }
}
