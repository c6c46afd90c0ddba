/*
 * Gathers everything one workflow run reads: ids, workflow content, start inputs, system
 * variables, caller data, conversation, query and listener. Instances are made only through
 * Builder, which writes the fields directly and returns the same object from build(). LLM configs
 * and tool sub-workflows sit in two lookup maps that are filled by merging. Nodes read the LLM map
 * by node id or by a special key, and read the tool map by tool node id; both return null on a
 * miss.
 */
package kd.ai.chatbi.flowengine.api;

import java.util.HashMap;
import java.util.Map;

/**
 * What a run needs: the workflow id and content, the start inputs, system variables, caller data
 * handed through to nodes and storage, the conversation, the query, the event listener, the LLM
 * configs (by node id or special key) and the sub-workflow tools (by tool node id).
 */
public class RequestContext {
    private String flowId;
    private String flowContent;
    private Map<String, Object> inputs;
    private Map<String, Object> systemVariables;
    private Map<String, Object> extraData;
    private String conversationId;
    private String query;
    private EventListener eventListener;
    /**
     * Both maps are final and filled only by the Builder's add methods. Several add calls merge,
     * and a repeated key replaces the earlier entry.
     */
    private final Map<String, LLMConfig> llmConfigMap = new HashMap<>();
    private final Map<String, ToolNodeContext> toolWorkflowContents = new HashMap<>();

    public static Builder builder() {
        return new Builder();
    }

    public String getFlowId() {
        return flowId;
    }

    public String getFlowContent() {
        return flowContent;
    }

    public Map<String, Object> getInputs() {
        return inputs;
    }

    public Map<String, Object> getSystemVariables() {
        return systemVariables;
    }

    public Map<String, Object> getExtraData() {
        return extraData;
    }

    public String getConversationId() {
        return conversationId;
    }

    public String getQuery() {
        return query;
    }

    public EventListener getEventListener() {
        return eventListener;
    }

    /**
     * Returns null when neither a node id nor a special key was registered under this key; callers
     * must handle that case.
     */
    public LLMConfig getLlmConfig(String key) {
        return llmConfigMap.get(key);
    }

    public ToolNodeContext getToolNodeContext(String toolNodeId) {
        return toolWorkflowContents.get(toolNodeId);
    }

    public static class Builder {
        /**
         * The Builder holds one RequestContext and sets its private fields in place. A setter
         * called after build() still changes the context that was already handed out.
         */
        private final RequestContext context = new RequestContext();

        public Builder flowId(String flowId) {
            context.flowId = flowId;
            return this;
        }

        public Builder flowContent(String flowContent) {
            context.flowContent = flowContent;
            return this;
        }

        /**
         * Stores the caller's map reference as given; later changes to that map show through this
         * context.
         */
        public Builder inputs(Map<String, Object> inputs) {
            context.inputs = inputs;
            return this;
        }

        public Builder systemVariables(Map<String, Object> systemVariables) {
            context.systemVariables = systemVariables;
            return this;
        }

        public Builder extraData(Map<String, Object> extraData) {
            context.extraData = extraData;
            return this;
        }

        public Builder conversationId(String conversationId) {
            context.conversationId = conversationId;
            return this;
        }

        public Builder query(String query) {
            context.query = query;
            return this;
        }

        public Builder eventListener(EventListener eventListener) {
            context.eventListener = eventListener;
            return this;
        }

        /**
         * A null map is ignored. Otherwise the entries are merged with putAll, so calling this
         * twice with the same key keeps the second config.
         */
        public Builder addLlmConfigMap(Map<String, LLMConfig> llmConfigMap) {
            if (llmConfigMap != null) {
                context.llmConfigMap.putAll(llmConfigMap);
            }
            return this;
        }

        /**
         * Same merge rules as addLlmConfigMap. A null map is ignored and a repeated tool node id
         * keeps the later ToolNodeContext.
         */
        public Builder addToolWorkflowContent(Map<String, ToolNodeContext> toolWorkflowContents) {
            if (toolWorkflowContents != null) {
                context.toolWorkflowContents.putAll(toolWorkflowContents);
            }
            return this;
        }

        /**
         * Only extraData gets a default. An empty HashMap replaces null so that nodes and storage
         * calls always receive a map. Every other field may still be null.
         */
        public RequestContext build() {
            if (context.extraData == null) {
                context.extraData = new HashMap<>();
            }
            return context;
        }
    }
}
