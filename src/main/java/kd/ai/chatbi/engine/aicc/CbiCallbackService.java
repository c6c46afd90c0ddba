/*
 * Contract for receiving streamed LLM result callbacks as lists of string maps.
 */
package kd.ai.chatbi.engine.aicc;

import java.util.List;
import java.util.Map;

public interface CbiCallbackService {
    void llmCallback(List<Map<String, String>>  messages);
}
