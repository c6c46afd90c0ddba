/*
 * Plain bean for the model settings of an LLM node; nothing here checks provider, name or mode
 * against any list of allowed values.
 */
package kd.ai.chatbi.flowengine.nodes.llm;

import java.util.Map;

/**
 * The model of an LLM node: provider, name, mode and completion_params.
 */
public class ModelConfig {
    private String provider;
    private String name;
    private String mode;
    /**
     * Parameters for the completion call, kept as an untyped map; no key is required and no value
     * is converted or checked here.
     */
    private Map<String, Object> completionParams;

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public Map<String, Object> getCompletionParams() {
        return completionParams;
    }

    public void setCompletionParams(Map<String, Object> completionParams) {
        this.completionParams = completionParams;
    }
}
