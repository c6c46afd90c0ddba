// Stand-in for the agent platform's chat SSE service: streams the reply as actionList events of type chat, then waitingDone.
package kd.ai.gai.sse.chatservice;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;

import kd.ai.gai.AgentPlatform;
import kd.ai.httpsse.core.BlockingIterator;
import kd.ai.httpsse.core.KIterator;
import kd.ai.httpsse.service.SSEService;

/**
 * params: {sessionId, chatTraceId, message: {query, inputParams}}. The reply is the text of the
 * file named by the setting gai.reply.file, else the query; it is sent four characters an event.
 */
public class Chat implements SSEService {

    @Override
    public KIterator<String> call(String params) {
        String reply = AgentPlatform.reply(JSONObject.parseObject(params).getJSONObject("message").getString("query"));
        BlockingIterator<String> events = new BlockingIterator<>(1000);
        try {
            for (int i = 0; i < reply.length(); i += 4) {
                events.put(event("chat", new JSONObject().fluentPut("message", reply.substring(i, Math.min(reply.length(), i + 4)))));
            }
            events.put(event("waitingDone", new JSONObject()));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        events.finish();
        return events;
    }

    private static String event(String type, JSONObject data) {
        JSONObject action = new JSONObject().fluentPut("type", type).fluentPut("data", data);
        return new JSONObject().fluentPut("actionList", Collections.singletonList(action)).toJSONString();
    }
}
