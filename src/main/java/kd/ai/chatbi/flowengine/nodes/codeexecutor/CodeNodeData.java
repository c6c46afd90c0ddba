/*
 * Code node settings bound from the node's "data": the source, its language, the variables passed
 * to main and the outputs it must return.
 */
package kd.ai.chatbi.flowengine.nodes.codeexecutor;

import java.util.List;
import java.util.Map;

import kd.ai.chatbi.flowengine.nodes.base.BaseNodeData;
import kd.ai.chatbi.flowengine.nodes.base.VariableEntity;

public class CodeNodeData extends BaseNodeData {
    /**
     * CodeExecutor accepts only "python3"; anything else fails the node.
     */
    private String codeLanguage;
    private String code;
    private List<VariableEntity> variables;
    /**
     * Only the keys are read, as the names that must appear in main's result.
     */
    private Map<String, Object> outputs;

    public String getCodeLanguage() {
        return codeLanguage;
    }

    public void setCodeLanguage(String codeLanguage) {
        this.codeLanguage = codeLanguage;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public List<VariableEntity> getVariables() {
        return variables;
    }

    public void setVariables(List<VariableEntity> variables) {
        this.variables = variables;
    }

    public Map<String, Object> getOutputs() {
        return outputs;
    }

    public void setOutputs(Map<String, Object> outputs) {
        this.outputs = outputs;
    }
}
