/*
 * Appends a progress node, built from the tag, title, content and status, to the list stored in
 * AgentServiceImpl.thinkNodeCache under the current request id, and prints it to standard output.
 */
package kd.ai.chatbi.service.dslengine;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.ai.chatbi.common.enums.ChatThinkNodeEnum;
import kd.ai.chatbi.service.agent.impl.AgentServiceImpl;
import kd.bos.context.RequestContext;

public class ChatMessageHelper {


    public static void pushThinkNodeMsg(ChatThinkNodeEnum chatThinkTag, String title, String content,
                                        ChatThinkNodeEnum.NodeStatus nodeStatus) {
        String requestId = RequestContext.get().getRequestId();
        Map<String, String> contentStr = ChatThinkNodeEnum.buildNodeContent(chatThinkTag, title, content, nodeStatus);

        List<Map<String, String>> nodeList = AgentServiceImpl.thinkNodeCache.getOrDefault(requestId, new ArrayList<>()
        );
        nodeList.add(contentStr);

        // The list is put back because getOrDefault does not store the fresh list it returns the
        // first time a request id is seen.
        AgentServiceImpl.thinkNodeCache.put(requestId, nodeList);
        System.out.println("================> pushThinkNodeMsg: requestId : " + requestId + " : " + contentStr);
    }
}
