/*
 * Relays chat turns to a Dify-style HTTP API and streams the answers back to the caller's
 * PrintWriter. chat builds a streaming request body around the conversation id cached for the
 * local session, and remoteCall opens the HTTP client. remoteCallDify then reads the response line
 * by line, parses each JSON event, forwards "message" answers and accumulates them as history.
 * While streaming, it caches the conversation id by session and the task and message ids by
 * request id, which later turns, chatStop and feedbacks read back. The auth JSON supplies domain
 * and apikey, plus optional gateway auth sent as query parameters (type "1") or headers (type
 * "2").
 */
package kd.ai.chatbi.service.chat.impl;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.ai.chatbi.common.entity.ChatRecordModel;
import kd.ai.chatbi.common.exception.CBIErrorEnum;
import kd.ai.chatbi.common.help.AIMsssageHelper;
import kd.ai.chatbi.common.help.AiChatCacheHelper;
import kd.ai.chatbi.common.utils.MapUtils;
import kd.ai.chatbi.common.utils.OkHttpUtil;
import kd.ai.chatbi.common.utils.StringUtils;
import kd.ai.chatbi.common.vo.AiChatMessageVO;
import kd.ai.chatbi.service.chat.AiChatAbstractService;
import kd.ai.chatbi.service.chat.AiChatService;
import kd.ai.chatbi.utils.LogSanitizer;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.http.ConnectionClosedException;
import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

/**
 * @description: 调用dify接口
 */
public class DifyAiChatService extends AiChatAbstractService implements AiChatService {

    private static final Log log = LogFactory.getLog(DifyAiChatService.class);

    /**
     * Suffixes are appended to the configured domain by getHttpUrl; the %s placeholders are filled
     * afterwards with String.format, using the cached task id or message id.
     */
    private static final String CHAT_URL_SUFFIX = "v1/chat-messages";
    private static final String CHAT_STOP_URL_SUFFIX = "v1/chat-messages/%s/stop";
    private static final String FEEDBACK_URL_SUFFIX = "v1/messages/%s/feedbacks";
    private static final String INFO_URL_SUFFIX = "v1/info";


    /**
     * Makes only a local 32-character id (a UUID with dashes removed) with no remote call; the
     * Dify conversation id is later cached against this session id by remoteCallDify.
     */
    @Override
    public Object newSession(AiChatMessageVO aiChatMessageVo) {
        // 对于dify来说，会在chat时创建新会话。
        return MapUtils.of("sessionId", UUID.randomUUID().toString().replace("-", ""));
    }

    @Override
    public void chat(AiChatMessageVO aiChatMessageVo, PrintWriter printWriter) {
        log.info("chat-requestId:{}", JSONObject.toJSONString(aiChatMessageVo.filterSensitiveFields(aiChatMessageVo)));
        ChatRecordModel chatRecordModel = this.buildImRecord(aiChatMessageVo);
        // Blank on a session's first turn, in which case Dify starts a conversation and
        // remoteCallDify caches the id it reports for the next turn.
        String conversationId = AiChatCacheHelper.getDifyCoversationId(aiChatMessageVo.getSessionId());
        aiChatMessageVo.setAiSessionId(conversationId);
        this.setDifyCommonParams(aiChatMessageVo);
        Map<String, String> headers = this.getDifyHeaders(aiChatMessageVo.getAuthConfig());
        // response_mode "streaming" is why remoteCall reads the reply line by line instead of as
        // one body.
        Map<String, Object> body = MapUtils.of("conversation_id", conversationId, "user", aiChatMessageVo.getUserName()
                , "response_mode", "streaming", "inputs", aiChatMessageVo.getExtend(), "query", aiChatMessageVo.getContent());
        // The request carries the unmasked body; only the logged copy below masks
        // inputs.access_token.
        String bodyParams = JSONObject.toJSONString(body);
        //日志记录时，脱敏扩展参数中的关键字段access_token
        List<String> sensitiveKeys = Collections.singletonList("inputs.access_token");
        String safeJson = LogSanitizer.toSafeJson(body, sensitiveKeys);
        log.info("sse-bodyParams:{}", safeJson);
        String url = this.getHttpUrl(CHAT_URL_SUFFIX, aiChatMessageVo.getAuthConfig());
        this.remoteCall(url, headers, bodyParams, aiChatMessageVo, printWriter, chatRecordModel);

    }

    @Override
    public void chatStop(AiChatMessageVO aiChatMessageVo) {
        try {
            // The stop flag is cached before the remote call, so a running stream loop sees it at
            // its next poll even if the stop request fails.
            AiChatCacheHelper.addStopRequest(aiChatMessageVo.getRequestId());
            String url = this.getHttpUrl(CHAT_STOP_URL_SUFFIX, aiChatMessageVo.getAuthConfig());
            // The task id is the one remoteCallDify cached for this request id from the stream's
            // first event carrying task_id.
            url = String.format(url, AiChatCacheHelper.getAiTaskId(aiChatMessageVo.getRequestId()));
            String body = JSONObject.toJSONString(MapUtils.of("user", this.getUser(false)));
            log.info("chatStop-body:{}", body);
            String result = OkHttpUtil.post(url, body, this.getDifyHeaders(aiChatMessageVo.getAuthConfig()));
            log.info("chatStop-result:{}", result);
        } catch (Exception e) {
            // Failures are only logged, so the caller never sees a stop error; the cached flag
            // still ends the local stream.
            log.error("chatStop-error:{}", e, e);
        }
    }

    /**
     * Returns the parsed info JSON, or null when the request or parsing throws.
     */
    public JSONObject getInfo(JSONObject auth) {
        try {
            String result = OkHttpUtil.get(this.getHttpUrl(INFO_URL_SUFFIX, auth), this.getDifyHeaders(auth));
            return JSONObject.parseObject(result);
        } catch (Exception e) {
            log.error("getInfo-error:{}", e, e);
        }
        return null;
    }


    @Override
    public void feedbacks(Map<String, Object> params, JSONObject auth) {
        try {
            String feedbacksUrl = this.getHttpUrl(FEEDBACK_URL_SUFFIX, auth);
            // Requires params to hold "requestId"; a missing key raises a NullPointerException
            // that the catch below only logs.
            feedbacksUrl = String.format(feedbacksUrl, AiChatCacheHelper.getDifyMessageId(params.get("requestId").toString()));
            // params is replaced by a new map holding only user, content and the mapped rating, so
            // other caller keys are not sent.
            params = MapUtils.of("user", this.getUser(false), "content", params.get("content"), "rating", this.getFeedbacktype(params));
            String body = JSONObject.toJSONString(params);
            log.info("feedbacks-body:{}", body);
            String result = OkHttpUtil.post(feedbacksUrl, body, this.getDifyHeaders(auth));
            log.info("feedbacks-result:{}", result);
        } catch (Exception e) {
            log.error("feedbacks-error:{}", e.getMessage(), e);
        }
    }

    /**
     * Maps type "0" to "like", "1" to "dislike" and any other value to a null rating; a missing
     * "type" key throws inside feedbacks' try and is logged there.
     */
    private String getFeedbacktype(Map<String, Object> params) {
        String feedbacktype = params.get("type").toString();
        if (StringUtils.equals(feedbacktype, "0")) {
            feedbacktype = "like";
        } else if (StringUtils.equals(feedbacktype, "1")) {
            feedbacktype = "dislike";
        } else {
            feedbacktype = null;
        }
        return feedbacktype;
    }


    /**
     * 远程请求ai sse服务，并把结果返回给bos
     *
     * @param url
     * @param params
     */
    private void remoteCall(String url, Map<String, String> header, String params,
                            AiChatMessageVO aiChatMessageVo, PrintWriter printWriter, ChatRecordModel chatRecordModel) throws KDBizException {
        HttpPost post = new HttpPost(url);
        StringBuilder historyMsg = new StringBuilder();
        try {
            header.forEach(post::setHeader);
            // Timeouts come from system properties, defaulting to 6000 ms for connecting and
            // 180000 ms for reading; a non-numeric value throws NumberFormatException, which the
            // catch below passes to error().
            int connectionTimeout = Integer.parseInt(System.getProperty("cbi_sse_remote_connectionTimeout", "6000"));
            int SOCKET_TIMEOUT = Integer.parseInt(System.getProperty("cbi_sse_remote_readTimeout", "180000"));
            StringEntity se = new StringEntity(params, ContentType.APPLICATION_JSON);
            post.setEntity(se);
            post.setConfig(RequestConfig.custom()
                    .setSocketTimeout(SOCKET_TIMEOUT)
                    .setConnectTimeout(connectionTimeout)
                    .setConnectionRequestTimeout(connectionTimeout)
                    .build());
            // 网关鉴权参数可能拼在查询串中，日志中不记录查询串
            int queryIndex = url.indexOf('?');
            // Gateway credentials may sit in the query string, so only the part before '?' is
            // logged.
            log.info("sse-call-url:{}", queryIndex < 0 ? url : url.substring(0, queryIndex));
            // The client stays open across the single retry in remoteCallDify, which reuses the
            // same client and post.
            try (CloseableHttpClient client = HttpClientBuilder.create().build()) {
                this.remoteCallDify(client, post, chatRecordModel, aiChatMessageVo, printWriter, historyMsg, SOCKET_TIMEOUT, 1);
            }
        } catch (Exception exception) {
            log.error("syncStream-error:{}", exception.getMessage(), exception);
            this.error(exception);
        } finally {
            // Runs after success, stop, timeout or error alike, so any answer text received so far
            // is either saved as the chat record or handed back on the message object.
            post.releaseConnection();
            if (aiChatMessageVo.getRecordHistory()) {
                chatRecordModel.setAnsContent(historyMsg.toString());
                chatRecordModel.setAnswerEndTime(new Date());
                this.asyncChatRecord(chatRecordModel);
            } else {
                aiChatMessageVo.setHistory(historyMsg);
            }
        }
    }

    /**
     * tryCount is 1 on the first call. A closed connection before any answer text waits 500 ms and
     * retries once, and a second such failure raises a "try again later" error. After text has
     * been streamed the exception is rethrown, because a resend would repeat output.
     */
    private void remoteCallDify(HttpClient client, HttpPost post, ChatRecordModel chatRecordModel,
                                AiChatMessageVO aiChatMessageVo, PrintWriter printWriter, StringBuilder historyMsg,
                                int readTimeout, int tryCount) throws IOException {
        try (CloseableHttpResponse httpResponse = (CloseableHttpResponse) client.execute(post);) {
            HttpEntity entity = httpResponse.getEntity();
            // errorDataCheck always throws, so the read loop below runs only for status 200.
            if (200 != httpResponse.getStatusLine().getStatusCode()) {
                chatRecordModel.setIsError(true);
                //获取数据异常数据
                String data = EntityUtils.toString(entity, "UTF-8");
                log.error("sse-call-error:{}", data);
                this.errorDataCheck(data);
            }
            long readTimeoutStart = System.currentTimeMillis();
            // Starting at 0 makes the first line received trigger a stop check.
            long lastGetStopTimestamp = 0;
            String taskId = "";
            // Re-read from the cache rather than passed in, so a retry sees an id cached by the
            // failed attempt.
            String conversationId = AiChatCacheHelper.getDifyCoversationId(aiChatMessageVo.getSessionId());
            BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent(),
                    StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.contains("node_finished")) {
                    //node_finished输出过多 不打印日志
                    log.info("sse-call-data:{}", line);
                }
                // Stop polling is limited to once per 1500 ms and happens only when a line
                // arrives, so a silent stream is not interrupted until the socket timeout.
                if (System.currentTimeMillis() - lastGetStopTimestamp > 1500) {
                    lastGetStopTimestamp = System.currentTimeMillis();
                    if (AiChatCacheHelper.isRequestStop(aiChatMessageVo.getRequestId())) {
                        chatRecordModel.setStopRequest("1");
                        aiChatMessageVo.setStop(true);
                        log.info("syncStream-user stop!");
                        break;
                    }
                }
                // Caps the whole stream by wall-clock time, unlike the socket timeout, which
                // limits only gaps between reads. With the 180000 ms default, a stream still
                // sending steadily after three minutes ends at its next line.
                if (System.currentTimeMillis() - readTimeoutStart >= readTimeout) {
                    log.info("syncStream-readTimeout!");
                    break;
                }
                if (StringUtils.isBlank(line)) {
                    continue;
                }
                // Set once, on the first line processed after some answer text has been appended
                // to historyMsg.
                if (StringUtils.isNotBlank(historyMsg) && chatRecordModel.getAnswerBeginTime() == null) {
                    chatRecordModel.setAnswerBeginTime(new Date());
                }
                String msg = this.readStreamData(line);

                // Lines whose extracted payload is blank are skipped, and unparsable payloads are
                // logged and skipped without ending the stream.
                if (StringUtils.isNotBlank(msg)) {
                    JSONObject jsonObject;
                    try {
                        jsonObject = JSONObject.parseObject(msg);
                    } catch (Exception exception) {
                        log.error("syncStream-errordata:{}", msg);
                        continue;
                    }
                    // Only the first event that supplies conversation_id caches it under the local
                    // session; later events do not overwrite it.
                    if (StringUtils.isBlank(conversationId)) {
                        conversationId = jsonObject.getString("conversation_id");
                        chatRecordModel.setAiSessionId(conversationId);
                        AiChatCacheHelper.cacheDifyCoversationId(aiChatMessageVo.getSessionId(), conversationId);
                    }
                    // Caches task_id and message_id by request id once, from the first event with
                    // a task id; chatStop reads the task id and feedbacks reads the message id.
                    if (StringUtils.isBlank(taskId)) {
                        taskId = jsonObject.getString("task_id");
                        if (StringUtils.isNotBlank(taskId)) {
                            AiChatCacheHelper.cacheAiTaskId(aiChatMessageVo.getRequestId(), taskId);
                            AiChatCacheHelper.cacheDifyMessageId(aiChatMessageVo.getRequestId(), jsonObject.getString("message_id"));
                            chatRecordModel.setAitaskId(taskId);
                            chatRecordModel.setAimessageId(jsonObject.getString("message_id"));
                        }
                    }
                    // Each "message" event is forwarded as a new message object holding only the
                    // answer fragment and request, session and requery ids, and the fragment is
                    // also appended to the history.
                    if (jsonObject.getString("event").equals("message")) {
                        AiChatMessageVO aiChatMessageVO = new AiChatMessageVO();
                        aiChatMessageVO.setContent(jsonObject.getString("answer"));
                        aiChatMessageVO.setRequestId(aiChatMessageVo.getRequestId());
                        aiChatMessageVO.setSessionId(aiChatMessageVo.getSessionId());
                        aiChatMessageVO.setRequeryId(aiChatMessageVo.getRequeryId());
                        AIMsssageHelper.writedata(AIMsssageHelper.buildSuccessMsg(aiChatMessageVO), printWriter);
                        historyMsg.append(jsonObject.getString("answer"));
                    } else if (jsonObject.getString("event").equals("error")) {
                        chatRecordModel.setIsError(true);
                        log.error("dify-error:{}", jsonObject.toJSONString() + ":" + getDifyErrorMsg(jsonObject.getString("code")));
                        throw new KDBizException(new ErrorCode(CBIErrorEnum.CHAT_AGENT_CALL_BACK_ERROR.getErrorCode(), "dify任务流节点出错"));
                    }
                }
            }
        } catch (ConnectionClosedException closedException) {
            // historyMsg is shared with remoteCall, so partial text survives the rethrow and is
            // still recorded in its finally block.
            if (historyMsg.length() > 0) {
                log.error("syncStream-callDify:", closedException);
                throw closedException;
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
            }
            if (tryCount > 1) {
                throw new KDBizException(new ErrorCode(CBIErrorEnum.SERVICE_COMMON_ERROR.getErrorCode(), "模型正在加急处理，请稍后再试！"));
            }
            tryCount++;
            this.remoteCallDify(client, post, chatRecordModel, aiChatMessageVo, printWriter, historyMsg, readTimeout, tryCount);
        } catch (Exception exception) {
            // Other exceptions, including the KDBizException thrown for an error event, are logged
            // and rethrown to remoteCall.
            log.error("syncStream-callDify:", exception);
            throw exception;
        }
    }

    /**
     * Checks the error body text in order: invalid access token, then a missing conversation,
     * otherwise a generic interface error. It always throws.
     */
    private void errorDataCheck(String data) {
        if (data.contains("Access token is invalid")) {
            throw new KDBizException(new ErrorCode(CBIErrorEnum.CHAT_DIFY_APIKEY_ERROR.getErrorCode(), CBIErrorEnum.CHAT_DIFY_APIKEY_ERROR.getMessage()));
        }
        if (data.contains("Conversation Not Exists")) {
            throw new KDBizException(new ErrorCode(CBIErrorEnum.CHAT_SESSION_ERROR.getErrorCode(), CBIErrorEnum.CHAT_SESSION_ERROR.getMessage()));
        }
        throw new KDBizException(new ErrorCode(CBIErrorEnum.CHAT_INTERFACE_ERROR.getErrorCode(), CBIErrorEnum.CHAT_INTERFACE_ERROR.getMessage()));
    }


    /**
     * Joins domain and suffix with exactly one slash whether or not the domain ends in '/'.
     */
    private String getHttpUrl(String urlSuffix, JSONObject jsonObject) {
        String domain = jsonObject.getString("domain");
        String url = domain.endsWith("/") ? (domain + urlSuffix) : (domain + "/" + urlSuffix);
        // With gatewayAuthType "1", a JSON object config becomes query parameters. For example,
        // {"a":"1","b":"2"} appends "?a=1&b=2", in the map's iteration order. A config that is not
        // a JSON object is appended after '?' as raw text.
        if ("1".equals(jsonObject.getString("gatewayAuthType"))) {
            String gatewayauthconfig = jsonObject.getString("gatewayAuthConfig");
            JSONObject gatewayauthconfigJson = null;
            try {
                gatewayauthconfigJson = JSONObject.parseObject(gatewayauthconfig);
            } catch (Exception e) {
            }
            if (gatewayauthconfigJson != null) {
                List<String> parameters = new ArrayList<>(2);
                gatewayauthconfigJson.forEach((key, value) -> {
                    parameters.add(key + "=" + value);
                });
                url = url + "?" + String.join("&", parameters);
            } else {
                url = url + "?" + gatewayauthconfig;
            }
        }
        return url;
    }

    /**
     * Builds the JSON content type and a Bearer apikey header. With gatewayAuthType "2" it adds
     * the config's JSON object entries and the key=value pairs of any text containing '&'.
     */
    private Map<String, String> getDifyHeaders(JSONObject auth) {
        Map<String, String> headers = new HashMap<>(8);
        headers.put("Content-Type", "application/json");
        headers.put("Authorization", "Bearer " + auth.getString("apikey"));
        if ("2".equals(auth.getString("gatewayAuthType"))) {
            String gatewayauthconfig = auth.getString("gatewayAuthConfig");
            if (StringUtils.isNotBlank(gatewayauthconfig)) {
                JSONObject gatewayauthconfigJson = null;
                try {
                    gatewayauthconfigJson = JSONObject.parseObject(gatewayauthconfig);
                } catch (Exception e) {
                }
                if (gatewayauthconfigJson != null) {
                    gatewayauthconfigJson.forEach((key, value) -> {
                        headers.put(key, value.toString());
                    });
                }
                if (gatewayauthconfig.contains("&")) {
                    Arrays.stream(gatewayauthconfig.split("&")).forEach(authkey -> {
                        String[] authkeys = authkey.split("=");
                        headers.put(authkeys[0], authkeys[1]);
                    });
                }

            }
        }
        // Put again after the gateway entries, so a gateway key named Authorization cannot replace
        // the apikey header.
        headers.put("Authorization", "Bearer " + auth.getString("apikey"));
        return headers;
    }

    /**
     * Maps Dify error codes to Chinese descriptions, used only in the error-event log line.
     */
    private final static Map<String, String> difyErrors = MapUtils.of("invalid_param", "传入参数异常",
            "app_unavailable", "App 配置不可用",
            "provider_not_initialize", "无可用模型凭据配置",
            "provider_quota_exceeded", "模型调用额度不足",
            "model_currently_not_support", "当前模型不可用");

    /**
     * Returns null for codes not in the map, which then appears as "null" in the log text.
     */
    private static String getDifyErrorMsg(String errorCode) {
        return difyErrors.get(errorCode);
    }


}
