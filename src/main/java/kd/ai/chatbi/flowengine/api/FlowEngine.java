/*
 * Starts a workflow run as one task on an executor the caller supplies, and reports the outcome
 * both to the handler and through the returned future. The task parses the flow text into a Graph
 * and builds a RunContext with the default conversation storage and a fresh instance id. It then
 * runs a GraphEngine over that context and folds the result, or any throwable, into one Response.
 */
package kd.ai.chatbi.flowengine.api;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import kd.ai.chatbi.flowengine.conversation.ConversationStorageFactory;
import kd.ai.chatbi.flowengine.runtime.Graph;
import kd.ai.chatbi.flowengine.runtime.GraphEngine;
import kd.ai.chatbi.flowengine.runtime.GraphInitParams;
import kd.ai.chatbi.flowengine.runtime.RunContext;

/**
 * Runs workflows.
 */
public class FlowEngine {
    private static final Log LOGGER = LogFactory.getLog(FlowEngine.class);

    /**
     * Runs the request's workflow on the executor. Answer text goes to the handler in order as it
     * is produced, node events to the request's listener; then handler.onFinished gets the
     * Response, and the future completes with it.
     */
    public CompletableFuture<Response> execute(RequestContext requestContext, StreamMessageHandler handler, ExecutorService executor) {
        CompletableFuture<Response> future = new CompletableFuture<>();
        // If the executor rejects the task, the exception comes out of this call rather than
        // through a future.
        executor.execute(() -> {
            long startTime = System.currentTimeMillis();
            // The id is made before the try block so that a failed run still reports it.
            String flowInstanceId = UUID.randomUUID().toString();
            Response response = new Response();
            response.setFlowInstanceId(flowInstanceId);
            try {
                Graph graph = Graph.parse(requestContext.getFlowContent());
                RunContext runContext = new RunContext(requestContext, handler, executor, ConversationStorageFactory.getDefault(),
                        requestContext.getFlowId(), GraphEngine.MAIN_FLOW_TYPE, flowInstanceId, null, requestContext.getInputs());
                GraphEngine.GraphRunResult result = new GraphEngine(graph,
                        new GraphInitParams(requestContext.getFlowId(), GraphEngine.MAIN_FLOW_TYPE, 0), runContext).run();
                response.setSuccess(result.isSuccess());
                response.setErrorMessage(result.getError());
                response.setOutputs(result.getOutputs());
                response.setAnswer(result.getAnswer());
            } catch (Throwable e) {
                LOGGER.warn("workflow run failed: " + e.getMessage(), e);
                response.setSuccess(false);
                response.setErrorMessage(e.getMessage() != null ? e.getMessage() : e.getClass().getName());
            }
            // Timed from when the task starts, so time spent waiting in the executor queue is not
            // counted.
            response.setElapsedTime(System.currentTimeMillis() - startTime);
            try {
                if (handler != null) {
                    handler.onFinished(response);
                }
            } catch (Exception e) {
                LOGGER.warn("onFinished failed: " + e.getMessage(), e);
            }
            future.complete(response);
        });
        return future;
    }
}
