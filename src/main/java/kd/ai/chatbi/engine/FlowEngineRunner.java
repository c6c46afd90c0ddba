/*
 * Runs one chat request through the flow engine and streams the engine's text output to the
 * client's PrintWriter as it arrives. start loads the flow definition and gathers the LLM configs
 * and tool sub-workflow contexts for workflowId. It then builds a flow request context whose event
 * listener hands node-end events the same message VO, writer and platform context. It runs the
 * flow on the shared ChatFlowThreadPool and blocks until it finishes or the configured timeout
 * passes. The AiChatMessageVO is shared state: the message handler overwrites its content per
 * message and appends each message to its history.
 */
package kd.ai.chatbi.engine;

import com.alibaba.fastjson.JSONObject;

import java.io.PrintWriter;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import kd.ai.chatbi.common.config.ChatBiConfig;
import kd.ai.chatbi.common.exception.CBIErrorEnum;
import kd.ai.chatbi.common.help.AIMsssageHelper;
import kd.ai.chatbi.common.help.AiChatCacheHelper;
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
import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Holds everything for a single run; the constructor only stores its arguments, so each instance
 * is meant for one start call with one VO and one writer.
 */
public class FlowEngineRunner extends AbstractFlowEngine{
   
    private String           workflowId;

    private String           query;

    private Map<String,Object> inputVariables;
    
    private Map<String,Object> systemVariables;

    private String           yamlFile;

    private AiChatMessageVO  aiChatMessageVo;

    private PrintWriter printWriter;

    /**
     * Counts every streamed event, whatever its type, and is used only to decide which events get
     * logged.
     */
    private int msgCount = 0;

    private static final Log log = LogFactory.getLog(FlowEngineRunner.class);

    /**
     * 获取工作流执行所用的线程池
     */
    public static ExecutorService getChatFlowThreadPool() {
        return ChatFlowThreadPool;
    }

    public FlowEngineRunner(AiChatMessageVO aiChatMessageVo,
            PrintWriter printWriter,
            String query,
            Map<String,Object> inputVariables,
            Map<String,Object> systemVariables,
            String yamlFile,
            String workflowId) {
        this.query = query;
        this.inputVariables = inputVariables;
        this.systemVariables = systemVariables;
        this.yamlFile = yamlFile;
        this.aiChatMessageVo = aiChatMessageVo;
        this.printWriter = printWriter;
        this.workflowId = workflowId;
    }

    public String start() throws ExecutionException, InterruptedException, TimeoutException {
        log.info("start flowEngineRunner:{}:{}" ,aiChatMessageVo.getRequestId(), workflowId);
        // The flow definition comes from the inherited loadYamlFromDb, keyed by workflowId with
        // yamlFile passed alongside.
        String flowContent = loadYamlFromDb(workflowId, yamlFile);
        FlowEngine flowEngine = new FlowEngine();   
        // The platform request context is read once here, on the thread that calls start, and that
        // same object is handed to the engine through extraData and to node-end listeners.
        RequestContext bosRequestContext = RequestContext.get();
        Map<String, Object> extraData = new HashMap<>(2);
        extraData.put("bos.RequestContext", bosRequestContext);
        extraData.put("requestId",aiChatMessageVo.getRequestId());
        //根据工作流ID获取LLM配置, 注入到上下文，并支持工具节点
        Map<String, LLMConfig> llmConfigMap = WorkflowManagerService.getLlmConfigMap(workflowId);
        // The default LLM config is added under a fixed key before the tool contexts are built, so
        // the tool lookup on the next line receives a map that includes it.
        llmConfigMap.put("defaultAiccLLMConfig", defaultLlmConfig());
        Map<String,ToolNodeContext> workflowToolContents = WorkflowManagerService.getToolWorkflowContentByWorkflowId(workflowId, llmConfigMap);
        kd.ai.chatbi.flowengine.api.RequestContext flowRequestContext = kd.ai.chatbi.flowengine.api.RequestContext.builder()
        .flowId(workflowId)
        .flowContent(flowContent)
        .inputs(inputVariables)
        .systemVariables(systemVariables)
        .extraData(extraData)
        .conversationId(aiChatMessageVo.getSessionId())
        .query(query)
        .eventListener(event -> {
            // A listener is picked per event by the factory; only NodeEndEventListener instances
            // are given the VO, writer, platform context and tool contents, and all other
            // listeners get the bare event.
            EventListener listener = EventListenerFactory.getEventListener(event);
            if (listener instanceof NodeEndEventListener) {
                ((NodeEndEventListener) listener).setAiChatMessageVo(aiChatMessageVo);
                ((NodeEndEventListener) listener).setPrintWriter(printWriter);
                ((NodeEndEventListener) listener).setBOSRequestContext(bosRequestContext);
                ((NodeEndEventListener) listener).setWorkflowToolContents(workflowToolContents);
            }
            // 调用监听器处理事件
            listener.onEvent(event);
        })
        .addLlmConfigMap(llmConfigMap)
        .addToolWorkflowContent(workflowToolContents)
        .build();
        //execute workflow
        log.info("execute-flowEngineRunner:{}",aiChatMessageVo.getRequestId()); 
        // Execution runs on ChatFlowThreadPool, so the handler callbacks below run off the calling
        // thread while start waits on the returned future.
        CompletableFuture<Response> future = flowEngine.execute(flowRequestContext, new StreamMessageHandler() {
            public void onMessageEvent(MessageEvent messageEvent) {
                // The event is serialized to JSON and parsed back so its fields can be read by
                // name with fastjson.
                String msg = messageEvent.toJsonString();
                JSONObject jsonObject = JSONObject.parseObject(msg);
                // Only events whose eventType is "MessageEvent", ignoring case, are pushed to the
                // client and added to history; any other event is only counted and possibly
                // logged.
                if("MessageEvent".equalsIgnoreCase(jsonObject.getString("eventType"))){
                    aiChatMessageVo.setContent(jsonObject.getString("content"));
                    aiChatMessageVo.setParallelRunId(jsonObject.getString("parallelRunId"));
                    //实时发送到用户会话界面
                    AIMsssageHelper.writedata(AIMsssageHelper.buildSuccessMsg(aiChatMessageVo), printWriter);
                    //记录上下文信息
                    aiChatMessageVo.getHistory().append(jsonObject.getString("content"));
                    // The engine's conversationId is taken from the first message only when the VO
                    // has no AI session id yet, and it is cached under the chat session id so
                    // later requests in the same session can find it.
                    if (StringUtils.isEmpty(aiChatMessageVo.getAiSessionId())) {
                        aiChatMessageVo.setAiSessionId(jsonObject.getString("conversationId"));
                        AiChatCacheHelper.cacheDifyCoversationId(aiChatMessageVo.getSessionId(),
                                aiChatMessageVo.getAiSessionId());
                    }
                    // The ask start time is set from the first streamed message and never
                    // overwritten.
                    if (aiChatMessageVo.getBeginAskDate() == null) {
                        aiChatMessageVo.setBeginAskDate(new Date());
                    }
                }

                // The post-increment compares the old count, so events numbered 1, 21, 41 and so
                // on (the 2nd, 22nd, 42nd received) are logged.
                if(msgCount++ % 20 == 1){
                    log.info("onMessageEvent:"+msg);
                }
            }

            public void onFinished(Response response) {
                log.info("onFinished:"+response.toString());
            }
        },ChatFlowThreadPool);

        // The timeout is read as milliseconds and defaults to "180000", i.e. 180 seconds; if it
        // elapses, future.get throws TimeoutException out of start, and a non-numeric value fails
        // with NumberFormatException.
        String timeout = ChatBiConfig.getConfigValue("chatbi_sse_service_timeout","180000");
        Response response = future.get(Long.parseLong(timeout), TimeUnit.MILLISECONDS);

        // On failure the engine's error message replaces the VO content, the VO is flagged as an
        // error and an error frame goes to the client; on success nothing more is written here.
        if(!response.isSuccess()){
            log.error("FlowEngineRunner-error:{}" ,response.getErrorMessage());
            aiChatMessageVo.setContent(response.getErrorMessage());
            aiChatMessageVo.setError(true);
            //发送到用户会话界面
            AIMsssageHelper.writedata(AIMsssageHelper.buildErrorMsg(CBIErrorEnum.CHAT_Flow_Engine_ERROR, aiChatMessageVo), printWriter);
        }

        // The response text is returned whether or not the run succeeded, so callers must not read
        // a return as success.
        return response.toString();
    }
}
