/*
 * Chooses the ConversationStorage a run uses. Applications register named storages in a shared
 * static map. getDefault looks up the "database" name on each call and otherwise falls back to one
 * process-wide in-memory storage.
 */
package kd.ai.chatbi.flowengine.conversation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registered conversation storages. A run uses the "database" storage when one is registered,
 * otherwise the in-memory one.
 */
public class ConversationStorageFactory {
    public static final String DEFAULT_STORAGE = "database";

    /**
     * ConcurrentHashMap allows registration and lookup from different threads without locking.
     */
    private static final Map<String, ConversationStorage> STORAGES = new ConcurrentHashMap<>();
    private static final ConversationStorage MEMORY = new MemoryConversationStorage();

    /**
     * Registering under an existing name replaces the earlier storage.
     */
    public static void registerStorage(String name, ConversationStorage storage) {
        STORAGES.put(name, storage);
    }

    public static ConversationStorage getDefault() {
        // The lookup runs on every call, so a storage registered later is used from then on.
        return STORAGES.getOrDefault(DEFAULT_STORAGE, MEMORY);
    }

    /**
     * Keeps variables only in this process and only while it runs, keyed by conversation id and
     * then by variable id.
     */
    static class MemoryConversationStorage implements ConversationStorage {
        private final Map<String, Map<String, String>> variables = new ConcurrentHashMap<>();

        @Override
        public List<String> queryVariableJsons(String conversationId, Map<String, Object> context) {
            // The null guard is needed because ConcurrentHashMap.get throws on a null key; a null
            // or unknown id gives an empty list.
            Map<String, String> jsons = conversationId == null ? null : variables.get(conversationId);
            // Returns a fresh list, so callers may change it without touching the stored map.
            return jsons == null ? new ArrayList<>() : new ArrayList<>(jsons.values());
        }

        @Override
        public void updateVariableJson(String conversationId, String variableId, String json, Map<String, Object> context) {
            // One entry per variable id, so writing a variable again replaces its earlier JSON.
            variables.computeIfAbsent(conversationId, k -> new ConcurrentHashMap<>()).put(variableId, json);
        }
    }
}
