/*
 * Names the text output key and the request-context keys for the default, preset DSL and preset
 * general AICC LLM configs.
 */
package kd.ai.chatbi.engine.aicc.constant;

public interface AiccConstant {
    public static final String node_text = "text";

    public static final String default_node_aicc_llm_Config = "defaultAiccLLMConfig";
    public static final String preset_dsl_node_aicc_llm_Config = "presetDslAiccLLMConfig";
    public static final String preset_general_node_aicc_llm_Config = "presetGeneralAiccLLMConfig";

}
