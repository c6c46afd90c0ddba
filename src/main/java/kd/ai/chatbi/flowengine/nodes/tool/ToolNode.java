/*
 * Lets one workflow call another workflow as a tool. _run resolves the node's parameters against
 * the parent's variable pool, then checks the provider type, the bound content and the call depth.
 * It then builds a child RunContext and GraphEngine and runs the sub-graph synchronously. The
 * child shares the request, handler, executor and storage but gets its own variable pool and run
 * id. Each failed check or sub-run becomes a FAILED result that still carries the resolved inputs.
 */
package kd.ai.chatbi.flowengine.nodes.tool;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.ai.chatbi.flowengine.api.ToolNodeContext;
import kd.ai.chatbi.flowengine.nodes.NodeType;
import kd.ai.chatbi.flowengine.nodes.base.BaseNode;
import kd.ai.chatbi.flowengine.runtime.Graph;
import kd.ai.chatbi.flowengine.runtime.GraphEngine;
import kd.ai.chatbi.flowengine.runtime.GraphInitParams;
import kd.ai.chatbi.flowengine.runtime.GraphRunContext;
import kd.ai.chatbi.flowengine.runtime.RunContext;
import kd.ai.chatbi.flowengine.runtime.entities.GraphRuntimeState;
import kd.ai.chatbi.flowengine.runtime.entities.NodeRunResult;
import kd.ai.chatbi.flowengine.runtime.entities.WorkflowNodeExecutionStatus;
import kd.ai.chatbi.flowengine.variable.VariablePool;
import kd.ai.chatbi.flowengine.variable.segment.Segment;

/**
 * Runs the sub-workflow bound to this tool node (the request's ToolNodeContext of this node id)
 * with the tool parameters as its start inputs. Its events carry flowType "tool" and the tool node
 * id as flowId. Outputs: text (the end outputs as JSON), json ([end outputs]), files, and each end
 * output under its own name.
 */
public class ToolNode extends BaseNode<ToolNodeData> {
    public ToolNode(String id, Map<String, Object> config, GraphInitParams graphInitParams, Graph graph,
                    GraphRuntimeState graphRuntimeState, String previousNodeId, String threadPoolId) {
        super(NodeType.TOOL, ToolNodeData.class, id, config, graphInitParams, graph, graphRuntimeState, previousNodeId, threadPoolId);
    }

    @Override
    protected NodeRunResult _run(GraphRunContext graphRunContext) {
        // Parameters are resolved first so that every failure result below can still report them.
        Map<String, Object> inputs = resolveParameters(graphRuntimeState.getVariablePool());
        // A null or any other provider type fails.
        if (!"workflow".equals(nodeData.getProviderType())) {
            return failed(inputs, "Unsupported tool provider type: " + nodeData.getProviderType());
        }
        RunContext parent = graphRunContext.getRunContext();
        // The bound workflow is found by nodeId, and the same nodeId becomes the child's flowId,
        // so events of the sub-run can be traced back to this node.
        ToolNodeContext tool = parent.getRequestContext().getToolNodeContext(nodeId);
        // Whitespace-only content counts as no binding.
        if (tool == null || tool.getContent() == null || tool.getContent().trim().isEmpty()) {
            return failed(inputs, "No workflow is bound to tool " + nodeData.getToolName());
        }
        // With the limit at 5, a tool node in a depth-4 graph still starts a depth-5 sub-workflow,
        // but a tool node inside that sub-workflow fails here.
        if (graphInitParams.getCallDepth() >= GraphEngine.MAX_CALL_DEPTH) {
            return failed(inputs, "Max workflow call depth " + GraphEngine.MAX_CALL_DEPTH + " reached");
        }
        tool.setNodeInstanceId(id);
        // The child run gets a fresh random instance id, keeps the parent's instance id as its
        // parent, and takes the resolved parameters as inputs.
        RunContext subRun = new RunContext(parent.getRequestContext(), parent.getHandler(), parent.getExecutor(),
                parent.getConversationStorage(), nodeId, GraphEngine.TOOL_FLOW_TYPE, UUID.randomUUID().toString(),
                parent.getFlowInstanceId(), inputs);
        // The content is parsed on every run of this node; errors thrown by Graph.parse leave _run
        // as exceptions instead of becoming a failed result.
        GraphEngine.GraphRunResult subResult = new GraphEngine(Graph.parse(tool.getContent()),
                new GraphInitParams(nodeId, GraphEngine.TOOL_FLOW_TYPE, graphInitParams.getCallDepth() + 1), subRun).run();
        // The child's error message is passed on unchanged.
        if (!subResult.isSuccess()) {
            return failed(inputs, subResult.getError());
        }
        Map<String, Object> toolOutputs = subResult.getOutputs();
        // LinkedHashMap keeps the end outputs in their order. Text, json and files are added after
        // them and replace any end output of the same name: end outputs {text: a} give text =
        // {"text":"a"}.
        Map<String, Object> outputs = new LinkedHashMap<>(toolOutputs);
        // DisableCircularReferenceDetect makes fastjson write repeated objects in full rather than
        // as $ref references.
        outputs.put("text", JSON.toJSONString(toolOutputs, SerializerFeature.DisableCircularReferenceDetect));
        outputs.put("json", Collections.singletonList(toolOutputs));
        outputs.put("files", new ArrayList<>());
        NodeRunResult result = NodeRunResult.ofOutput(WorkflowNodeExecutionStatus.SUCCEEDED, outputs);
        result.setInputs(inputs);
        return result;
    }

    private NodeRunResult failed(Map<String, Object> inputs, String error) {
        // A FAILED status with error type ToolNodeError; GraphEngine.run stops the whole graph on
        // it.
        NodeRunResult result = NodeRunResult.error(WorkflowNodeExecutionStatus.FAILED, null, null, error, "ToolNodeError");
        result.setInputs(inputs);
        return result;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> resolveParameters(VariablePool pool) {
        Map<String, Object> inputs = new HashMap<>();
        // No parameters gives an empty map, so the child starts with no inputs.
        if (nodeData.getToolParameters() == null) {
            return inputs;
        }
        nodeData.getToolParameters().forEach((name, parameter) -> {
            Object value = parameter.get("value");
            // A missing type becomes the string "null" and falls through to the last branch.
            String type = String.valueOf(parameter.get("type"));
            if ("variable".equals(type) && value instanceof List) {
                List<String> selector = new ArrayList<>();
                ((List<Object>) value).forEach(part -> selector.add(String.valueOf(part)));
                Segment segment = pool.get(selector);
                inputs.put(name, segment == null ? null : segment.toObject());
            } else if ("mixed".equals(type) && value != null) {
                inputs.put(name, pool.convertTemplate(String.valueOf(value)));
            } else {
                // Constants are passed on as given, and so are a variable whose value is not a
                // list and a mixed entry whose value is null.
                inputs.put(name, value);
            }
        });
        return inputs;
    }
}
