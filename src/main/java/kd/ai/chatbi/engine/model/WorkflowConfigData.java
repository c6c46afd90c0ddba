/*
 * The root bean the configuration binds into, holding the main workflow and the model entries.
 */
package kd.ai.chatbi.engine.model;

import java.util.List;

/**
 * Root of workflow/workflow_config.yaml: the preset main workflow with its tools, and the model list.
 */
public class WorkflowConfigData {
    private MainWorkflow mainworkflow;
    private List<ModelConfig> models;

    /**
     * The public no-arg constructor lets a binder create the object before it calls the setters.
     */
    public WorkflowConfigData() {
    }

    public MainWorkflow getMainworkflow() {
        return mainworkflow;
    }

    public void setMainworkflow(MainWorkflow mainworkflow) {
        this.mainworkflow = mainworkflow;
    }

    public List<ModelConfig> getModels() {
        return models;
    }

    public void setModels(List<ModelConfig> models) {
        this.models = models;
    }
}
