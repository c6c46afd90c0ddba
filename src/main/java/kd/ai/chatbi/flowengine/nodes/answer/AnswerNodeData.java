/*
 * Holds the answer node's template text, which is split into chunks when the node runs and when
 * stream routes are built.
 */
package kd.ai.chatbi.flowengine.nodes.answer;

import kd.ai.chatbi.flowengine.nodes.base.BaseNodeData;

public class AnswerNodeData extends BaseNodeData {
    private String answer;

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }
}
