/*
 * Runs an answer node. It splits the template into chunks, finds how much of it the LLM nodes
 * already streamed, and emits only the remainder as a message. It always returns the full rendered
 * answer as output. It relies on the graph's route helper and the runtime state's record of
 * streamed LLM nodes.
 */
package kd.ai.chatbi.flowengine.nodes.answer;

import java.util.HashMap;
import java.util.List;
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
 * Sends its template to the user. The part up to the last LLM text that was already streamed
 * (with its prefix) by the LLM node is not sent again.
 */
public class AnswerNode extends BaseNode<AnswerNodeData> {
    public AnswerNode(String id, Map<String, Object> config, GraphInitParams graphInitParams, Graph graph,
                      GraphRuntimeState graphRuntimeState, String previousNodeId, String threadPoolId) {
        super(NodeType.ANSWER, AnswerNodeData.class, id, config, graphInitParams, graph, graphRuntimeState, previousNodeId, threadPoolId);
    }

    @Override
    protected NodeRunResult _run(GraphRunContext graphRunContext) {
        List<GenerateRouteChunk> chunks = LLMAnswerGenerateRouteHelp.split(nodeData.getAnswer());
        // -1 means nothing was streamed, so subList(0, size) sends the whole template.
        int streamedUpTo = -1;
        // Does not stop at the first match, so the last streamed LLM chunk sets the cut. Example:
        // chunks [text "A", var [llm1, text], text "B"] with llm1 streamed and routed gives
        // streamedUpTo 1, so only "B" is sent.
        for (int i = 0; i < chunks.size(); i++) {
            String llmNodeId = LLMAnswerGenerateRouteHelp.streamedLlmNodeId(chunks.get(i));
            if (llmNodeId != null && graph.getLlmAnswerGenerateRouteHelp().getLlmGenerateRouteMap().containsKey(llmNodeId)
                    && graphRuntimeState.hasStreamed(llmNodeId)) {
                streamedUpTo = i;
            }
        }
        // The chunks after the cut are rendered, because the part up to the cut already reached
        // the user with the LLM stream.
        String rest = generateAnswer(chunks.subList(streamedUpTo + 1, chunks.size()));
        // An empty remainder is not emitted, so no blank message event is sent when the LLM text
        // closes the template.
        if (!rest.isEmpty()) {
            emitMessage(graphRunContext, rest);
        }
        Map<String, Object> outputs = new HashMap<>();
        // The output renders every chunk, so later nodes see the complete answer even though only
        // part of it was streamed.
        outputs.put("answer", generateAnswer(chunks));
        return NodeRunResult.ofOutput(WorkflowNodeExecutionStatus.SUCCEEDED, outputs);
    }
}
