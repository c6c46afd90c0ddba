/*
 * Builds one HTTP request from an HTTP node's settings and sends it with OkHttp. The constructor
 * fills every template from the variable pool at once, so the url, headers, params and body are
 * fixed values afterwards; toLog renders them as request text and invoke sends them. Header and
 * param text is parsed as "name: value" lines, and the body becomes raw content for json and
 * raw-text, or key-value form data for the form types. Responses of 400 or more come back as
 * EXCEPTION with the full outputs, while transport errors propagate as IOException.
 */
package kd.ai.chatbi.flowengine.nodes.httprequest;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.ai.chatbi.flowengine.runtime.entities.NodeRunResult;
import kd.ai.chatbi.flowengine.runtime.entities.WorkflowNodeExecutionStatus;
import kd.ai.chatbi.flowengine.variable.VariablePool;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The request of an HTTP node with its templates filled from the pool, and the real call.
 */
public class HttpRequestExecutor {
    /**
     * Shared by all executors so connections can be reused; reads give up after 60 s.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).build();

    private final String method;
    private final String url;
    private final String bodyType;
    private final Map<String, String> headers;
    /**
     * A list rather than a map, so repeated query names are all sent.
     */
    private final List<Map.Entry<String, String>> params;
    /**
     * Set for a string body, or from the first list entry when the body type is json or raw-text.
     */
    private String content;
    /**
     * Null when the body is not json or does not parse as a JSON object; it is only exposed
     * through getJsonData, and the sent body is always content.
     */
    private Map<String, Object> jsonData;
    private final Map<String, String> formData = new LinkedHashMap<>();

    public HttpRequestExecutor(HttpRequestNodeData nodeData, VariablePool variablePool) {
        // A missing method defaults to GET; upper-casing lets "post" match the checks in
        // requestBody.
        this.method = nodeData.getMethod() == null ? "GET" : nodeData.getMethod().toUpperCase();
        this.url = variablePool.convertTemplate(nodeData.getUrl());
        this.headers = new LinkedHashMap<>();
        // Templates are filled before the lines are split, so a variable value containing a
        // newline adds header lines; a repeated header name keeps the last value.
        for (Map.Entry<String, String> header : parseLines(variablePool.convertTemplate(nodeData.getHeaders()))) {
            headers.put(header.getKey(), header.getValue());
        }
        this.params = parseLines(variablePool.convertTemplate(nodeData.getParams()));
        Map<String, Object> body = nodeData.getBody();
        this.bodyType = body == null || body.get("type") == null ? "none" : String.valueOf(body.get("type"));
        Object data = body == null ? null : body.get("data");
        if (data instanceof String) {
            content = variablePool.convertTemplate((String) data);
        } else if (data instanceof List) {
            for (Object item : (List<?>) data) {
                Map<?, ?> entry = (Map<?, ?>) item;
                String value = variablePool.convertTemplate(entry.get("value") == null ? "" : String.valueOf(entry.get("value")));
                // For json and raw-text only the first entry's value counts.
                if ("json".equals(bodyType) || "raw-text".equals(bodyType)) {
                    content = value;
                    break;
                }
                formData.put(variablePool.convertTemplate(String.valueOf(entry.get("key"))), value);
            }
        }
        // A parse failure is swallowed; the content is still sent unchanged.
        if ("json".equals(bodyType) && content != null && !content.trim().isEmpty()) {
            try {
                jsonData = JSONObject.parseObject(content);
            } catch (Exception e) {
                jsonData = null;
            }
        }
    }

    /**
     * Splits on the first colon only, so "Accept: a:b" gives key "Accept" and value "a:b"; blank
     * lines and lines with no name before the colon are skipped, and trim drops a trailing "\r".
     */
    private static List<Map.Entry<String, String>> parseLines(String text) {
        List<Map.Entry<String, String>> entries = new ArrayList<>();
        if (text == null) {
            return entries;
        }
        for (String line : text.split("\n")) {
            int colon = line.indexOf(':');
            if (line.trim().isEmpty() || colon <= 0) {
                continue;
            }
            entries.add(new AbstractMap.SimpleEntry<>(line.substring(0, colon).trim(), line.substring(colon + 1).trim()));
        }
        return entries;
    }

    public String getUrl() {
        return url;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public List<Map.Entry<String, String>> getParams() {
        return params;
    }

    public String getContent() {
        return content;
    }

    public Map<String, Object> getJsonData() {
        return jsonData;
    }

    public Map<String, String> getFormData() {
        return formData;
    }

    /**
     * The request as HTTP text, for the run log.
     */
    public String toLog() {
        // Params are shown unencoded, unlike in invoke, and content is shown in preference to form
        // data.
        StringBuilder log = new StringBuilder(method).append(' ').append(url);
        for (int i = 0; i < params.size(); i++) {
            log.append(i == 0 ? '?' : '&').append(params.get(i).getKey()).append('=').append(params.get(i).getValue());
        }
        log.append(" HTTP/1.1\r\n");
        headers.forEach((k, v) -> log.append(k).append(": ").append(v).append("\r\n"));
        log.append("\r\n");
        if (content != null) {
            log.append(content);
        } else if (!formData.isEmpty()) {
            formData.forEach((k, v) -> log.append(k).append('=').append(v).append("\r\n"));
        }
        return log.toString();
    }

    /**
     * Sends the request. Outputs: status_code, body, headers, files. A status of 400 or more gives
     * EXCEPTION with those outputs.
     */
    public NodeRunResult invoke() throws IOException {
        // HttpUrl.parse returns null for anything that is not an absolute http or https URL; that
        // case is reported as IOException so it is handled like a network failure.
        HttpUrl parsed = HttpUrl.parse(url);
        if (parsed == null) {
            throw new IOException("Invalid URL: " + url);
        }
        HttpUrl.Builder urlBuilder = parsed.newBuilder();
        // Adds to any query the url already has, encoding the values.
        params.forEach(p -> urlBuilder.addQueryParameter(p.getKey(), p.getValue()));
        Request.Builder request = new Request.Builder().url(urlBuilder.build());
        // header replaces rather than adds, so each name from the map is set once.
        headers.forEach(request::header);
        request.method(method, requestBody());
        try (Response response = CLIENT.newCall(request.build()).execute()) {
            Map<String, Object> outputs = new HashMap<>();
            outputs.put("status_code", response.code());
            // Reads the whole body into memory as text.
            outputs.put("body", response.body() == null ? "" : response.body().string());
            Map<String, String> responseHeaders = new LinkedHashMap<>();
            // Repeated response header names keep only their last value.
            response.headers().forEach(h -> responseHeaders.put(h.getFirst(), h.getSecond()));
            outputs.put("headers", responseHeaders);
            outputs.put("files", new ArrayList<>());
            // EXCEPTION rather than FAILED: BaseNode still retries it, but skips the error
            // strategy and stores these outputs in the pool.
            if (response.code() >= 400) {
                return NodeRunResult.error(WorkflowNodeExecutionStatus.EXCEPTION, outputs, null,
                        "Request failed with status code " + response.code(), "HTTPResponseCodeError");
            }
            return NodeRunResult.ofOutput(WorkflowNodeExecutionStatus.SUCCEEDED, outputs);
        }
    }

    private RequestBody requestBody() {
        // OkHttp refuses a body on GET and HEAD, so none is given.
        if ("GET".equals(method) || "HEAD".equals(method)) {
            return null;
        }
        // Looked up with this exact spelling; a header written as "content-type" is not seen, and
        // the default media type is used.
        String contentType = headers.get("Content-Type");
        switch (bodyType) {
            case "json":
                return RequestBody.create(content == null ? "" : content, MediaType.parse(contentType != null ? contentType : "application/json"));
            case "raw-text":
                return RequestBody.create(content == null ? "" : content, MediaType.parse(contentType != null ? contentType : "text/plain"));
            case "x-www-form-urlencoded":
                FormBody.Builder form = new FormBody.Builder();
                formData.forEach(form::add);
                return form.build();
            case "form-data":
                MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);
                formData.forEach(multipart::addFormDataPart);
                // MultipartBody.Builder cannot build with no parts, so an empty form sends an
                // empty body.
                return formData.isEmpty() ? RequestBody.create(new byte[0]) : multipart.build();
            default:
                // Methods such as POST need a non-null body in OkHttp, so "none" and unknown types
                // send an empty one.
                return RequestBody.create(new byte[0]);
        }
    }
}
