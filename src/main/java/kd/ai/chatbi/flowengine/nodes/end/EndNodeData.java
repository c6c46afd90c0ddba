/*
 * End node settings: the named outputs and the pool selectors they are read from.
 */
package kd.ai.chatbi.flowengine.nodes.end;

import java.util.List;

import kd.ai.chatbi.flowengine.nodes.base.BaseNodeData;
import kd.ai.chatbi.flowengine.nodes.base.VariableEntity;

public class EndNodeData extends BaseNodeData {
    private List<VariableEntity> outputs;

    public List<VariableEntity> getOutputs() {
        return outputs;
    }

    public void setOutputs(List<VariableEntity> outputs) {
        this.outputs = outputs;
    }
}
