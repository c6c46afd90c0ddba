/*
 * Abstracts where conversation variables live between runs. Each variable is one JSON text, read
 * back for the whole conversation and written per variable id.
 */
package kd.ai.chatbi.flowengine.conversation;

import java.util.List;
import java.util.Map;

/**
 * Keeps the conversation variables of a conversation as JSON texts ({id, name, value_type, value}).
 * The context is the run's extra data.
 */
public interface ConversationStorage {
    /**
     * Returns every stored JSON of the conversation; the order is not fixed by this contract.
     */
    List<String> queryVariableJsons(String conversationId, Map<String, Object> context);

    void updateVariableJson(String conversationId, String variableId, String json, Map<String, Object> context);
}
