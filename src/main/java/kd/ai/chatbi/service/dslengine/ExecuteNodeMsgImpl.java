/*
 * Implements IExecuteNodeMsg by pushing each title and content as a successful think-node-6
 * message through ChatMessageHelper.
 */
package kd.ai.chatbi.service.dslengine;

import kd.ai.chatbi.common.enums.ChatThinkNodeEnum;
import kd.ai.chatbi.dslengine.dslrule.IExecuteNodeMsg;

public class ExecuteNodeMsgImpl implements IExecuteNodeMsg {

    @Override
    public void sendExecuteNodeMsg(String title, String content) {
        ChatMessageHelper.pushThinkNodeMsg(ChatThinkNodeEnum.THINK_NODE_6, title, content,
                ChatThinkNodeEnum.NodeStatus.SUCCESS);
    }
    
}
