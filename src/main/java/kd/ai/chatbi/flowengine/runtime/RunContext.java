/*
 * Carries everything a flow run needs beyond its graph, and is never changed after construction.
 * GraphEngine reads the request, storage and instance id from it when seeding variables. ToolNode
 * builds a child from a parent: it passes the request, handler, executor and storage through and
 * sets the child's own flow id, type, instance ids and inputs. publish tags each event with this
 * run's identity before handing it on.
 */
package kd.ai.chatbi.flowengine.runtime;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import kd.ai.chatbi.flowengine.api.RequestContext;
import kd.ai.chatbi.flowengine.api.StreamMessageHandler;
import kd.ai.chatbi.flowengine.conversation.ConversationStorage;
import kd.ai.chatbi.flowengine.event.Event;

/**
 * One flow run (the main flow, or a sub-workflow of a tool node): the caller's request, where text
 * and events go, the run's ids and its inputs.
 */
public class RunContext {
    private static final Log LOGGER = LogFactory.getLog(RunContext.class);

    private final RequestContext requestContext;
    private final StreamMessageHandler handler;
    private final ExecutorService executor;
    private final ConversationStorage conversationStorage;
    /**
     * For a sub-workflow this is the tool node's id, with flowType "tool".
     */
    private final String flowId;
    private final String flowType;
    private final String flowInstanceId;
    /**
     * The instance id of the run that started this one; ToolNode sets it from the parent run.
     */
    private final String parentFlowInstanceId;
    /**
     * The map is kept as passed, without a copy; StartNode copies it before use.
     */
    private final Map<String, Object> inputs;

    public RunContext(RequestContext requestContext, StreamMessageHandler handler, ExecutorService executor,
                      ConversationStorage conversationStorage, String flowId, String flowType,
                      String flowInstanceId, String parentFlowInstanceId, Map<String, Object> inputs) {
        this.requestContext = requestContext;
        this.handler = handler;
        this.executor = executor;
        this.conversationStorage = conversationStorage;
        this.flowId = flowId;
        this.flowType = flowType;
        this.flowInstanceId = flowInstanceId;
        this.parentFlowInstanceId = parentFlowInstanceId;
        this.inputs = inputs;
    }

    public RequestContext getRequestContext() {
        return requestContext;
    }

    public StreamMessageHandler getHandler() {
        return handler;
    }

    public ExecutorService getExecutor() {
        return executor;
    }

    public ConversationStorage getConversationStorage() {
        return conversationStorage;
    }

    public String getFlowId() {
        return flowId;
    }

    public String getFlowType() {
        return flowType;
    }

    public String getFlowInstanceId() {
        return flowInstanceId;
    }

    public String getParentFlowInstanceId() {
        return parentFlowInstanceId;
    }

    /**
     * The inputs of the start node: the request's inputs, or a tool node's parameters.
     */
    public Map<String, Object> getInputs() {
        return inputs;
    }

    /**
     * Stamps the event with this run and hands it to the request's listener. Listener failures are
     * logged and do not stop the run.
     */
    public void publish(Event event) {
        // These four fields are overwritten on every publish, so any values the publisher set are
        // replaced; the stamping happens even when there is no listener.
        event.setFlowId(flowId);
        event.setFlowType(flowType);
        event.setFlowInstanceId(flowInstanceId);
        event.setConversationId(requestContext.getConversationId());
        if (requestContext.getEventListener() == null) {
            return;
        }
        try {
            // The listener runs on the publishing thread; only Exception is caught, so an Error
            // still reaches the caller.
            requestContext.getEventListener().onEvent(event);
        } catch (Exception e) {
            LOGGER.warn("event listener failed: " + e.getMessage(), e);
        }
    }
}
