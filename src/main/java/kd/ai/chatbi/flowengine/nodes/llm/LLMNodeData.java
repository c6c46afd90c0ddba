/*
 * Configuration of an LLM node: the model to call and the ordered prompt messages, both plain
 * properties that are given no default here, so either can be null.
 */
package kd.ai.chatbi.flowengine.nodes.llm;

import java.util.List;

import kd.ai.chatbi.flowengine.nodes.base.BaseNodeData;

public class LLMNodeData extends BaseNodeData {
    private ModelConfig model;
    private List<ChatModelMessage> promptTemplate;

    public ModelConfig getModel() {
        return model;
    }

    public void setModel(ModelConfig model) {
        this.model = model;
    }

    public List<ChatModelMessage> getPromptTemplate() {
        return promptTemplate;
    }

    public void setPromptTemplate(List<ChatModelMessage> promptTemplate) {
        this.promptTemplate = promptTemplate;
    }
}
