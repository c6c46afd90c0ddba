/*
 * Workflow HTTP-request node that runs a /kapi URL as an internal OpenAPI call instead of a
 * network request. It merges the configured payload sources into one body, strips the path down to
 * the part after /kapi, and calls OpenApiSdkUtil on the chat flow thread pool under a copy of the
 * graph's BOS request context, waiting at most five minutes. The OpenAPI result becomes the node's
 * output, with the worker's trace id added.
 */
package kd.ai.chatbi.engine.http;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import kd.ai.chatbi.common.utils.StringUtils;
import kd.ai.chatbi.engine.FlowEngineRunner;
import kd.ai.chatbi.flowengine.nodes.base.RetryConfig;
import kd.ai.chatbi.flowengine.nodes.httprequest.HttpRequestExecutor;
import kd.ai.chatbi.flowengine.nodes.httprequest.HttpRequestNodeData;
import kd.ai.chatbi.flowengine.nodes.httprequest.RuleHttpRequestNode;
import kd.ai.chatbi.flowengine.runtime.GraphRunContext;
import kd.ai.chatbi.flowengine.runtime.entities.NodeRunResult;
import kd.ai.chatbi.flowengine.runtime.entities.WorkflowNodeExecutionStatus;
import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.result.OpenApiResult;
import kd.bos.openapi.common.util.OpenApiSdkUtil;

/**
 * 通过内部接口调用的方式
 */
public class HttpToMServiceNode implements RuleHttpRequestNode {
    private static final Log log = LogFactory.getLog(HttpToMServiceNode.class);

    @Override
    public NodeRunResult _run(GraphRunContext graphRunContext, HttpRequestNodeData nodeData, HttpRequestExecutor httpExecutor) {
        Map<String, Object> processData = new HashMap<>();
        try {
            processData.put("request", httpExecutor.toLog());
            Map<String, Object> body = getBody(nodeData, httpExecutor);

            String apiUrl = httpExecutor.getUrl().substring(httpExecutor.getUrl().indexOf("/kapi"));

            // 去掉/kapi前缀，改为路由到内部api执行

            apiUrl = apiUrl.replace("/kapi", "");

            // The BOS context travels in the run context's extra data under bos.RequestContext;
            // the cast fails if another type is stored there.
            RequestContext requestContext = (RequestContext) graphRunContext.getRunContext()
                    .getRequestContext()
                    .getExtraData()
                    .get("bos.RequestContext");
            // The worker thread records its trace id here; reading it after get() is ordered by
            // the Future, and an empty list yields an empty trace id.
            final List<String> traceIds = new ArrayList<>(1);
            final String el_apiUrl = apiUrl;
            Future futureResult = FlowEngineRunner.getChatFlowThreadPool().submit(() -> {
                // Copies the captured context onto the pool thread so the OpenAPI call sees the
                // workflow's request context rather than the pool thread's own.
                RequestContext.copyAndSet(requestContext);
                traceIds.add(RequestContext.get().getTraceId());
                try {
                    return (OpenApiResult) OpenApiSdkUtil.invokeOpenApi(el_apiUrl, body, httpExecutor.getHeaders());
                } catch (Exception exception) {
                    log.error("OpenApiSdkUtil service error:", exception.getMessage(), exception);
                    return OpenApiResult.builder().fail(exception.getMessage());
                }
            });
            // Waits 300000 ms, i.e. five minutes; a timeout or interruption throws and is reported
            // as FAILED, while errors inside the call itself come back as a failed OpenApiResult.
            OpenApiResult openApiResult =
                    (OpenApiResult) futureResult.get(300000L, TimeUnit.MILLISECONDS);
            log.info("HttpConvertToMServiceNode:{},result:{}", nodeData.getTitle(), JSONObject.toJSONString(openApiResult));

            String traceId = traceIds.size() > 0 ? traceIds.get(0) : "";
            Map<String, Object> outputs = new HashMap<>();
            outputs.put("traceId", traceId);
            if (!openApiResult.isStatus()) {
                // A failed OpenAPI result replaces the node's retry configuration with
                // RetryConfig(0, 0, false) and returns EXCEPTION carrying the error code and the
                // serialized result.
                nodeData.setRetryConfig(new RetryConfig(0, 0, false));
                outputs.put("status_code", openApiResult.getErrorCode());
                outputs.put("body", JSONObject.toJSONString(openApiResult));
                outputs.put("headers", httpExecutor.getHeaders());
                return NodeRunResult.error(WorkflowNodeExecutionStatus.EXCEPTION, outputs, processData,
                        "Request failed with status code " + openApiResult.getErrorCode(), "HTTPResponseCodeError");
            }

            outputs.put("status_code", 200);
            outputs.put("body", JSONObject.toJSONString(openApiResult));
            outputs.put("headers", httpExecutor.getHeaders());
            NodeRunResult result = NodeRunResult.ofOutput(WorkflowNodeExecutionStatus.SUCCEEDED, outputs);
            result.setProcessData(processData);
            return result;
        } catch (Exception e) {
            log.error("http request node " + nodeData.getTitle() + " failed to run: " + e.getMessage());
            NodeRunResult result = NodeRunResult.error(WorkflowNodeExecutionStatus.FAILED, null, processData,
                    e.getMessage(), e.getClass().getSimpleName());
            return result;
        }
    }

    @Override
    public Boolean rule(GraphRunContext graphRunContext, HttpRequestNodeData nodeData, HttpRequestExecutor httpExecutor) {
        return null;
    }

    @Override
    public int priority() {
        return 0;
    }

    /**
     * Merges payload sources in the order raw JSON content, form data, JSON data, then query
     * parameters, so a later source overwrites an earlier one on the same key, e.g. a=1 in content
     * and a=2 in params gives a=2. Content that does not parse as a JSON object is skipped
     * silently.
     */
    private Map<String, Object> getBody(HttpRequestNodeData nodeData, HttpRequestExecutor httpExecutor) {
        Map<String, Object> body = new HashMap<>(2);
        //json
        if (StringUtils.isNotBlank(httpExecutor.getContent())) {
            try {
                body.putAll(JSONObject.parseObject(httpExecutor.getContent()));
            } catch (Exception e) {
            }
        }
        // formData
        if (httpExecutor.getFormData() != null && httpExecutor.getFormData().size() > 0) {
            body.putAll(httpExecutor.getFormData());
        }
        // jsonData
        if (httpExecutor.getJsonData() != null && httpExecutor.getJsonData().size() > 0) {
            body.putAll(httpExecutor.getJsonData());
        }
        // query
        if (httpExecutor.getParams() != null && httpExecutor.getParams().size() > 0) {
            httpExecutor.getParams().forEach(stringStringEntry -> {
                body.put(stringStringEntry.getKey(), stringStringEntry.getValue());
            });
        }
        return body;
    }
}
