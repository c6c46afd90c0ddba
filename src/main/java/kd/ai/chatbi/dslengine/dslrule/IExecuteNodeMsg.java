package kd.ai.chatbi.dslengine.dslrule;

/**
 * Receives the progress messages of the rule engine.
 */
public interface IExecuteNodeMsg {

    void sendExecuteNodeMsg(String title, String content);
}
