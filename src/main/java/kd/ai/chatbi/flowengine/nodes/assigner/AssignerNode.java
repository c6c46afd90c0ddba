/*
 * Runs a variable assigner, which may only target conversation variables declared in the graph. It
 * reads the current value and the input from the variable pool and computes the new value
 * according to the write mode. It writes that value back to the pool and then stores the
 * declaration plus the value as JSON through the run's conversation storage, keyed by conversation
 * id and declaration id.
 */
package kd.ai.chatbi.flowengine.nodes.assigner;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.chatbi.flowengine.api.RequestContext;
import kd.ai.chatbi.flowengine.nodes.NodeType;
import kd.ai.chatbi.flowengine.nodes.base.BaseNode;
import kd.ai.chatbi.flowengine.runtime.Graph;
import kd.ai.chatbi.flowengine.runtime.GraphInitParams;
import kd.ai.chatbi.flowengine.runtime.GraphRunContext;
import kd.ai.chatbi.flowengine.runtime.entities.GraphRuntimeState;
import kd.ai.chatbi.flowengine.runtime.entities.NodeRunResult;
import kd.ai.chatbi.flowengine.runtime.entities.WorkflowNodeExecutionStatus;
import kd.ai.chatbi.flowengine.variable.VariablePool;
import kd.ai.chatbi.flowengine.variable.segment.Segment;

/**
 * Writes a conversation variable: in the pool, and through the conversation storage as the
 * variable's JSON ({id, name, value_type, value, ...}) so that later runs of the conversation
 * start with it.
 */
public class AssignerNode extends BaseNode<AssignerNodeData> {
    public AssignerNode(String id, Map<String, Object> config, GraphInitParams graphInitParams, Graph graph,
                        GraphRuntimeState graphRuntimeState, String previousNodeId, String threadPoolId) {
        super(NodeType.VARIABLE_ASSIGNER, AssignerNodeData.class, id, config, graphInitParams, graph, graphRuntimeState, previousNodeId, threadPoolId);
    }

    @Override
    protected NodeRunResult _run(GraphRunContext graphRunContext) {
        List<String> assigned = nodeData.getAssignedVariableSelector();
        // The selector must have at least two parts, the first being the conversation node id;
        // anything else throws before any write.
        if (assigned == null || assigned.size() < 2 || !VariablePool.CONVERSATION_NODE_ID.equals(assigned.get(0))) {
            throw new IllegalArgumentException("Only conversation variables can be assigned");
        }
        Map<String, Object> declaration = null;
        // There is no break, so when two declarations share a name, the last one wins.
        for (Map<String, Object> variable : graph.getConversationVariables()) {
            if (assigned.get(1).equals(variable.get("name"))) {
                declaration = variable;
            }
        }
        if (declaration == null) {
            throw new IllegalArgumentException("Conversation variable " + assigned.get(1) + " is not declared");
        }
        VariablePool pool = graphRuntimeState.getVariablePool();
        Segment current = pool.get(assigned);
        Segment input = pool.get(nodeData.getInputVariableSelector());
        Object value;
        // A null write mode behaves as "over-write".
        String writeMode = nodeData.getWriteMode() == null ? "over-write" : nodeData.getWriteMode();
        switch (writeMode) {
            case "over-write":
                // A missing input variable stores null.
                value = input == null ? null : input.toObject();
                break;
            case "append":
                List<Object> list = new ArrayList<>();
                // A current value that is not a Collection is dropped. Example: current ["a"] with
                // input "b" gives ["a", "b"]; current "x" with input "b" gives ["b"].
                if (current != null && current.toObject() instanceof Collection) {
                    list.addAll((Collection<?>) current.toObject());
                }
                list.add(input == null ? null : input.toObject());
                value = list;
                break;
            case "clear":
                // A list becomes an empty list and a map an empty map; anything else, including a
                // missing variable, becomes an empty string.
                value = current != null && current.toObject() instanceof Collection ? new ArrayList<>()
                        : current != null && current.toObject() instanceof Map ? new HashMap<>() : "";
                break;
            default:
                throw new IllegalArgumentException("Unsupported write mode: " + writeMode);
        }
        // The pool is updated first, so later nodes of this run see the new value; the storage
        // write below only affects later runs.
        pool.add(assigned, value);
        // Copies the declaration so that putting "value" does not change the graph's own
        // declaration map.
        JSONObject json = new JSONObject(new HashMap<>(declaration));
        json.put("value", value);
        RequestContext request = graphRunContext.getRunContext().getRequestContext();
        // String.valueOf turns a missing id into the text "null"; the run's extra data is passed
        // as the storage context.
        graphRunContext.getRunContext().getConversationStorage().updateVariableJson(request.getConversationId(),
                String.valueOf(declaration.get("id")), JSON.toJSONString(json), request.getExtraData());
        Map<String, Object> inputs = new HashMap<>();
        inputs.put("value", value);
        // The outputs are empty; the new value is reported only as the node's "value" input.
        NodeRunResult result = NodeRunResult.ofOutput(WorkflowNodeExecutionStatus.SUCCEEDED, new HashMap<>());
        result.setInputs(inputs);
        return result;
    }
}
