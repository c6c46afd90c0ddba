/*
 * Holds a tool node's settings as plain properties. ToolNode reads all three, and it fails unless
 * the provider type is exactly "workflow".
 */
package kd.ai.chatbi.flowengine.nodes.tool;

import java.util.Map;

import kd.ai.chatbi.flowengine.nodes.base.BaseNodeData;

/**
 * A tool node: the provider type ("workflow" for a sub-workflow), the tool name and the
 * parameters {name: {type: mixed | variable | constant, value}}.
 */
public class ToolNodeData extends BaseNodeData {
    private String providerType;
    private String toolName;
    /**
     * The outer keys are the names the sub-workflow receives as start inputs; a null map gives no
     * inputs.
     */
    private Map<String, Map<String, Object>> toolParameters;

    public String getProviderType() {
        return providerType;
    }

    public void setProviderType(String providerType) {
        this.providerType = providerType;
    }

    public String getToolName() {
        return toolName;
    }

    public void setToolName(String toolName) {
        this.toolName = toolName;
    }

    public Map<String, Map<String, Object>> getToolParameters() {
        return toolParameters;
    }

    public void setToolParameters(Map<String, Map<String, Object>> toolParameters) {
        this.toolParameters = toolParameters;
    }
}
