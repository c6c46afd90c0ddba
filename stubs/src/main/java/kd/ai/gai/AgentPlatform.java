// Stand-in for the agent platform's open API (new session, chat stop, feedback, privacy agreement, assistant list) and its app-token and login API; its chat stream is kd.ai.gai.sse.chatservice.Chat.
package kd.ai.gai;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.openapi.common.result.CustomApiResult;

public class AgentPlatform {
    private static final String PREFIX = "/kapi/v2/gai/";
    /** Agreement types signed so far; the user has agreed once the user privacy policy is signed. */
    private static final Set<String> signed = ConcurrentHashMap.newKeySet();

    private static final Set<String> PATHS = new HashSet<>(Arrays.asList("/api/getAppToken.do", "/api/login.do", PREFIX + "newsession",
            PREFIX + "privacy/isUserAgree", PREFIX + "privacy/signPrivacyAgreement", PREFIX + "chat/stop", PREFIX + "feedback", PREFIX + "assistants"));

    public static boolean serves(String path) {
        return PATHS.contains(path);
    }

    /** The JSON answer to a call at path with the given body. */
    public static Object answer(String path, String body) {
        JSONObject request = body.isEmpty() ? new JSONObject() : JSONObject.parseObject(body);
        switch (path) {
            case "/api/getAppToken.do":
                return token("app_token");
            case "/api/login.do":
                return token("access_token");
            case PREFIX + "newsession":
                return CustomApiResult.success(new JSONObject().fluentPut("sessionId", UUID.randomUUID().toString())
                        .fluentPut("assistantId", request.getString("assistantId"))
                        .fluentPut("skills", Collections.singletonList(new JSONObject().fluentPut("name", "chat"))));
            case PREFIX + "privacy/isUserAgree":
                return CustomApiResult.success(signed.contains("USER_PRIVACY_POLICY"));
            case PREFIX + "privacy/signPrivacyAgreement":
                signed.add(request.getString("agreementType"));
                return CustomApiResult.success(true);
            case PREFIX + "assistants":
                return CustomApiResult.success(Collections.singletonList(new JSONObject().fluentPut("id", "1001").fluentPut("type", "app")
                        .fluentPut("number", "ASSISTANT-1").fluentPut("name", "数据助手").fluentPut("openingSpeech", "你好")));
            default: // chat/stop, feedback
                return CustomApiResult.success(true);
        }
    }

    /** The text of the file named by the setting gai.reply.file, else the echo. */
    public static String reply(String echo) {
        String file = System.getProperty("gai.reply.file");
        try {
            return file == null || file.isEmpty() ? echo : new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static JSONObject token(String name) {
        JSONObject data = new JSONObject().fluentPut(name, UUID.randomUUID().toString())
                .fluentPut("expire_time", System.currentTimeMillis() + 7200000L);
        return new JSONObject().fluentPut("status", true).fluentPut("state", "success").fluentPut("data", data);
    }
}
