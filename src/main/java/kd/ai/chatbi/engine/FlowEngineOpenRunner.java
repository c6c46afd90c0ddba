/*
 * Runs one chat request through the flow engine and streams the output to the client as
 * server-sent events. start parses the request JSON, finds the agent's workflow, loads its
 * definition, adds request-derived inputs and builds a flow request context with LLM configs, tool
 * workflows and an event listener. Message events from the engine are reshaped and written to the
 * SSE writer as they arrive. Failures are written as error events, and a final message_end event
 * is written on every path.
 */
package kd.ai.chatbi.engine;

import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import kd.ai.chatbi.common.config.ChatBiConfig;
import kd.ai.chatbi.common.help.AIMsssageHelper;
import kd.ai.chatbi.common.sse.SSEPrintWriter;
import kd.ai.chatbi.common.utils.StringUtils;
import kd.ai.chatbi.common.vo.AiChatMessageVO;
import kd.ai.chatbi.engine.eventlistener.EventListenerFactory;
import kd.ai.chatbi.engine.eventlistener.NodeEndEventListener;
import kd.ai.chatbi.flowengine.api.EventListener;
import kd.ai.chatbi.flowengine.api.FlowEngine;
import kd.ai.chatbi.flowengine.api.LLMConfig;
import kd.ai.chatbi.flowengine.api.Response;
import kd.ai.chatbi.flowengine.api.StreamMessageHandler;
import kd.ai.chatbi.flowengine.api.ToolNodeContext;
import kd.ai.chatbi.flowengine.event.MessageEvent;
import kd.ai.chatbi.service.chat.AiChatAbstractService;
import kd.ai.chatbi.service.chat.AiChatServiceFactory;
import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class FlowEngineOpenRunner extends AbstractFlowEngine {
  private static final Log log = LogFactory.getLog(FlowEngineOpenRunner.class);

  //日志消息间隔发送条数
  private int msgCount = 0;

  /**
   * Shared by all instances and threads, so addParams formats with a clone; SimpleDateFormat keeps
   * mutable state and is not thread-safe.
   */
  private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");


  public void start(String params, SSEPrintWriter printWriter) throws
      ExecutionException, InterruptedException, TimeoutException {
    log.info("flow-chat-params:" + params);
    JSONObject jsonObject = JSONObject.parseObject(params);
    JSONObject eventObject = JSONObject.parseObject(params);
    // inputs is the nested object inside jsonObject, so the parameters addParams adds to it also
    // appear in the systemVariables handed to the engine.
    JSONObject inputs = jsonObject.getJSONObject("inputs");
    String requestId = inputs.getString("requestId");
    // agentId is read as a long, giving 0 when absent. The returned auth config supplies the
    // workflow id and the gateway auth settings used by addParams.
    JSONObject authConfig = AiChatServiceFactory.getAuthConfig(inputs.getLongValue("agentId"), "agent");
    String workflowId = authConfig.getString("workflowid");
    String flowContent = loadYamlFromDb(workflowId, "");
    addParams(inputs, authConfig,jsonObject.getString("query"));
    FlowEngine flowEngine = new FlowEngine();
    RequestContext bosRequestContext = RequestContext.get();
    Map<String, Object> extraData = new HashMap<>(2);
    extraData.put("bos.RequestContext", bosRequestContext);
    Map<String, LLMConfig> llmConfigMap = WorkflowManagerService.getLlmConfigMap(workflowId);
    // The default LLM config is added under "defaultAiccLLMConfig" before the map is used to
    // resolve tool workflows and is passed to the context, so both see it.
    llmConfigMap.put("defaultAiccLLMConfig",defaultLlmConfig());
    Map<String, ToolNodeContext> workflowToolContents = WorkflowManagerService.getToolWorkflowContentByWorkflowId(workflowId,llmConfigMap);
    AiChatMessageVO aiChatMessageVo = new AiChatMessageVO();
    aiChatMessageVo.setRequestId(requestId);
    kd.ai.chatbi.flowengine.api.RequestContext flowRequestContext = kd.ai.chatbi.flowengine.api.RequestContext.builder()
        .flowId(workflowId)
        .flowContent(flowContent)
        .inputs(inputs)
        .systemVariables(jsonObject)
        .extraData(extraData)
        .conversationId(UUID.randomUUID().toString())
        .query(jsonObject.getString("query"))
        .eventListener(event -> {
          // A listener is fetched for each event. Only a NodeEndEventListener receives this
          // request's state (message VO, writer, BOS context, tool workflows), and it gets that
          // state before onEvent.
          EventListener listener = EventListenerFactory.getEventListener(event);
          if (listener instanceof NodeEndEventListener) {
            ((NodeEndEventListener) listener).setAiChatMessageVo(aiChatMessageVo);
            ((NodeEndEventListener) listener).setPrintWriter(printWriter);
            ((NodeEndEventListener) listener).setBOSRequestContext(bosRequestContext);
            ((NodeEndEventListener) listener).setWorkflowToolContents(workflowToolContents);
          }
          listener.onEvent(event);
        })
        .addLlmConfigMap(llmConfigMap)
        .addToolWorkflowContent(workflowToolContents)
        .build();

    log.info("execute-flowEngineRunner:{}",requestId);
    try {
      CompletableFuture<Response> future = flowEngine.execute(flowRequestContext, new StreamMessageHandler() {
        @Override
        public void onMessageEvent(MessageEvent messageEvent) {
          String msg = messageEvent.toJsonString();

          JSONObject jsonObject = JSONObject.parseObject(msg);
          // Only MessageEvent payloads reach the client, in reshaped form. For example,
          // {"eventType":"MessageEvent","content":"hi"} is sent as
          // {"answer":"hi","event":"message","requestId":...}; other event types are only sampled
          // into the log.
          if ("MessageEvent".equalsIgnoreCase(jsonObject.getString("eventType"))) {
            jsonObject.put("answer",jsonObject.getString("content"));
            jsonObject.put("event","message");
            jsonObject.put("requestId", requestId);
            jsonObject.remove("content");
            jsonObject.remove("eventType");
            AIMsssageHelper.writedata(jsonObject.toJSONString(), printWriter);
          }
          // With post-increment the tested values run 0, 1, 2 and so on, so the 2nd, 22nd, 42nd
          // and later events are logged, one in twenty.
          if(msgCount++ %20 == 1){
            log.info("onMessageEvent:" + msg);
          }

        }

        @Override
        public void onFinished(Response response) {
          String msg = response.toString();
          log.info("onFinished:" + msg);
        }
      }, ChatFlowThreadPool);
      String timeout = ChatBiConfig.getConfigValue("chatbi_sse_service_timeout", "180000");
      // Waits up to the configured number of milliseconds, 180000 (three minutes) by default. When
      // the wait expires, TimeoutException is thrown and the catch below turns it into an error
      // event.
      Response response = future.get(Long.parseLong(timeout), TimeUnit.MILLISECONDS);
      // 判断部分失败情况
      if (!response.isSuccess()){
        log.error("FlowEngineRunner-error:",response.getErrorMessage());
        // Error events use a separate parse of the request, so the client receives the original params
        // plus "event" and "message".
        eventObject.put("event", "error");
        eventObject.put("message",response.getErrorMessage());
        AIMsssageHelper.writedata(eventObject.toJSONString(), printWriter);
      }
    } catch (Exception e) {
      // Any failure, including a timeout, an execution exception or a config value that won't
      // parse, is reported to the client as an error event carrying the exception message.
      log.error("FlowEngineRunner-error:",e);
      eventObject.put("event", "error");
      eventObject.put("message",e.getMessage());
      AIMsssageHelper.writedata(eventObject.toJSONString(), printWriter);
    }finally {
      // Runs on every path, so the client always gets message_end, even after an error event. It
      // reuses eventObject and overwrites its event field.
      eventObject.put("event", "message_end");
      AIMsssageHelper.writedata(eventObject.toJSONString(), printWriter);
    }
  }

  /**
   * 增加自定义参数
   */
  private void addParams(JSONObject inputs, JSONObject authConfig,String query) {
    //chatbi_token
    inputs.put("access_token", RequestContext.get().getGlobalSessionId());
    //chatSessionId 每次请求都重新生成
    inputs.put("chatSessionId", UUID.randomUUID().toString());
    // Copies the top-level query into inputs next to the other added values.
    inputs.put("query",query);
    inputs.put("traceId", RequestContext.get().getTraceId());
    //时间
    inputs.put("query_date", ((SimpleDateFormat) sdf.clone()).format(new Date()));
    // domain is filled from the request's client context path only when the caller did not send
    // one.
    if(inputs.get("domain") == null){
      String domain = RequestContext.get().getClientFullContextPath();
      inputs.put("domain",domain);
    }
    //chatType 需要转换，下划线
    inputs.put("chat_type",inputs.get("chatType"));
    // The snake_case copies are added alongside the camelCase originals, which remain in inputs.
    inputs.put("agent_id",inputs.get("agentId"));
    //gatewayAuthConfig
    String gatewayAuthConfig = authConfig.getString("gatewayAuthConfig");
    // A blank gateway config is stored unchanged; only a non-blank value is passed through
    // getGatewayAuthConfig before being put into inputs.
    if(StringUtils.isNotBlank(gatewayAuthConfig)){
      gatewayAuthConfig = AiChatAbstractService.getGatewayAuthConfig(gatewayAuthConfig);
    }
    inputs.put("gatewayAuthConfig",gatewayAuthConfig);
    //gatewayAuthType
    inputs.put("gatewayAuthType",AiChatAbstractService.getGatewayAuthType(authConfig));
  }

}
