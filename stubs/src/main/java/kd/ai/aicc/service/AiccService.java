// Stand-in for the LLM platform's async chat service: accepts the task, then streams the reply as chat-completion chunks to the callback service the request names.
package kd.ai.aicc.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * The reply is the text of the file named by the setting aicc.reply.file, else the last user
 * message of the request. It is sent in chunks of aicc.chunk.size characters (default 4), each as
 * {id, status, message, result: "data: {choices:[{delta:{content}}]}"}, then "data: [DONE]",
 * through the host dispatch to notify_ms_cloudid / notify_ms_appid / notify_ms_service_name /
 * notify_ms_method_name of the context.
 */
public class AiccService {
    private static final Log log = LogFactory.getLog(AiccService.class);

    public Map<String, String> asyncService(Map<String, String> context, String serviceNumber, String params) {
        Map<String, String> result = new HashMap<>();
        String taskId = UUID.randomUUID().toString();
        String reply;
        try {
            reply = reply(params);
        } catch (Exception e) {
            result.put("errorCode", "1");
            result.put("message", e.getMessage());
            return result;
        }
        RequestContext caller = RequestContext.get();
        Thread sender = new Thread(() -> {
            RequestContext.copyAndSet(caller);
            stream(context, taskId, reply);
        }, "aicc-stand-in-" + taskId);
        sender.setDaemon(true);
        sender.start();
        result.put("errorCode", "0");
        result.put("id", taskId);
        result.put("message", "OK");
        return result;
    }

    private static String reply(String params) throws Exception {
        String file = System.getProperty("aicc.reply.file");
        if (file != null && !file.isEmpty()) {
            return new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
        }
        JSONArray messages = JSONObject.parseObject(params).getJSONArray("messages");
        String last = "";
        for (int i = 0; messages != null && i < messages.size(); i++) {
            JSONObject message = messages.getJSONObject(i);
            if ("user".equals(message.getString("role"))) {
                last = message.getString("content");
            }
        }
        return last;
    }

    private static void stream(Map<String, String> context, String taskId, String reply) {
        int size = Integer.getInteger("aicc.chunk.size", 4);
        try {
            // the platform answers after the task id is returned
            Thread.sleep(50);
            for (int i = 0; i < reply.length(); i += size) {
                JSONObject delta = new JSONObject();
                delta.put("content", reply.substring(i, Math.min(reply.length(), i + size)));
                JSONObject choice = new JSONObject();
                choice.put("delta", delta);
                JSONObject chunk = new JSONObject();
                chunk.put("choices", Collections.singletonList(choice));
                callback(context, message(taskId, "data: " + chunk.toJSONString()));
            }
            callback(context, message(taskId, "data: [DONE]"));
        } catch (Exception e) {
            log.error("aicc stand-in callback failed: " + e.getMessage(), e);
        }
    }

    private static Map<String, String> message(String taskId, String result) {
        Map<String, String> message = new HashMap<>();
        message.put("id", taskId);
        message.put("status", "success");
        message.put("message", "");
        message.put("result", result);
        return message;
    }

    private static void callback(Map<String, String> context, Map<String, String> message) {
        List<Map<String, String>> messages = new ArrayList<>();
        messages.add(message);
        DispatchServiceHelper.invokeBizService(context.get("notify_ms_cloudid"), context.get("notify_ms_appid"),
                context.get("notify_ms_service_name"), context.get("notify_ms_method_name"), messages);
    }
}
