// Stand-in for the Dify server's app API: /v1/chat-messages (streamed), /v1/chat-messages/{task}/stop, /v1/messages/{id}/feedbacks, /v1/info.
package dify;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.UUID;

import kd.ai.httpsse.core.BlockingIterator;

/**
 * A chat message is answered with message events of four characters of the reply each, then
 * message_end. The reply is the text of the file named by the setting dify.reply.file, else the
 * query.
 */
public class DifyServer {

    public static boolean serves(String path) {
        return path.startsWith("/v1/chat-messages") || path.startsWith("/v1/messages/") || path.equals("/v1/info");
    }

    /** The events of a chat message as a KIterator, else the JSON answer. */
    public static Object answer(String path, String body) throws IOException, InterruptedException {
        if (path.equals("/v1/chat-messages")) {
            // Every chat is streamed here, whatever response_mode the body names; Dify answers
            // response_mode blocking with a single JSON message instead.
            return chat(JSONObject.parseObject(body));
        }
        if (path.equals("/v1/info")) {
            return new JSONObject().fluentPut("name", "chatbi").fluentPut("description", "").fluentPut("tags", Collections.emptyList());
        }
        if (path.matches("/v1/chat-messages/[^/]+/stop") || path.matches("/v1/messages/[^/]+/feedbacks")) {
            return new JSONObject().fluentPut("result", "success");
        }
        return new JSONObject().fluentPut("code", "not_found").fluentPut("message", "no api at " + path).fluentPut("status", 404);
    }

    private static BlockingIterator<String> chat(JSONObject request) throws IOException, InterruptedException {
        String file = System.getProperty("dify.reply.file");
        String reply = file == null || file.isEmpty() ? request.getString("query") : new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
        String conversationId = request.getString("conversation_id");
        JSONObject ids = new JSONObject().fluentPut("task_id", UUID.randomUUID().toString())
                .fluentPut("message_id", UUID.randomUUID().toString())
                .fluentPut("conversation_id", conversationId == null || conversationId.isEmpty() ? UUID.randomUUID().toString() : conversationId);
        BlockingIterator<String> events = new BlockingIterator<>(1000);
        for (int i = 0; i < reply.length(); i += 4) {
            events.put(((JSONObject) ids.clone()).fluentPut("event", "message").fluentPut("answer", reply.substring(i, Math.min(reply.length(), i + 4))).toJSONString());
        }
        // The metadata is empty here, whereas Dify's message_end reports usage.
        events.put(((JSONObject) ids.clone()).fluentPut("event", "message_end").fluentPut("metadata", new JSONObject()).toJSONString());
        events.finish();
        return events;
    }
}
