/*
 * A workflow LLM node that sends its prompt to the AICC service as an async stream and collects
 * the answer from callbacks. _run picks the model config, builds the request JSON, and invokes
 * AICC on the chat-flow pool with a timeout to get a task id. It then registers a bounded queue
 * under that id, which CbiCallbackServiceImpl fills from AICC callbacks. consumeMessage drains the
 * queue until a [DONE] chunk, a failed message or the read timeout. Along the way it emits each
 * content delta through the answer generate routes, with hasEmitted making sure the route prefixes
 * go out once. The finally block removes the queue and attaches processData to the result.
 */
package kd.ai.chatbi.engine.aicc.node;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.ai.chatbi.common.exception.CBIErrorEnum;
import kd.ai.chatbi.engine.FlowEngineRunner;
import kd.ai.chatbi.engine.WorkflowConfig;
import kd.ai.chatbi.engine.aicc.constant.AiccConstant;
import kd.ai.chatbi.engine.aicc.model.ChatCompletionRequest;
import kd.ai.chatbi.engine.aicc.model.LLMCallbackMessage;
import kd.ai.chatbi.engine.aicc.model.Message;
import kd.ai.chatbi.engine.aicc.util.LocalCacheUtil;
import kd.ai.chatbi.flowengine.api.LLMConfig;
import kd.ai.chatbi.flowengine.exception.FlowEngineException;
import kd.ai.chatbi.flowengine.nodes.NodeType;
import kd.ai.chatbi.flowengine.nodes.answer.GenerateRouteChunk;
import kd.ai.chatbi.flowengine.nodes.base.BaseNode;
import kd.ai.chatbi.flowengine.nodes.llm.ChatModelMessage;
import kd.ai.chatbi.flowengine.nodes.llm.LLMNodeData;
import kd.ai.chatbi.flowengine.nodes.llm.ModelConfig;
import kd.ai.chatbi.flowengine.runtime.Graph;
import kd.ai.chatbi.flowengine.runtime.GraphInitParams;
import kd.ai.chatbi.flowengine.runtime.GraphRunContext;
import kd.ai.chatbi.flowengine.runtime.entities.GraphRuntimeState;
import kd.ai.chatbi.flowengine.runtime.entities.NodeRunResult;
import kd.ai.chatbi.flowengine.runtime.entities.WorkflowNodeExecutionStatus;
import kd.ai.chatbi.flowengine.variable.SystemVariableKey;
import kd.ai.chatbi.flowengine.variable.VariablePool;
import kd.ai.chatbi.flowengine.variable.VariableSelector;
import kd.ai.chatbi.flowengine.variable.VariableTemplateParser;
import kd.ai.chatbi.flowengine.variable.segment.NoneSegment;
import kd.ai.chatbi.flowengine.variable.segment.Segment;
import kd.ai.chatbi.utils.CacheUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

public class AiccLLMNode extends BaseNode<LLMNodeData> {
    private static final String CLOUD_ID = "ai";
    private static final String AICC_APPID = "aicc";
    private static final String AICC_STREAM = "stream";
    private static final String CBI_APP_ID = "chatbi";
    private static final String AICC_SERVICE = "AiccService";
    private static final String AICC_ASYNC_METHOD = "asyncService";
    /**
     * These four notify_ms_* keys tell AICC where to call back; together with the values below
     * they name CbiCallbackService.llmCallback in this application.
     */
    private static final String AICC_CLOUD_ID_FIELD = "notify_ms_cloudid";
    private static final String AICC_APP_ID_FIELD = "notify_ms_appid";
    private static final String AICC_SERVICE_FIELD = "notify_ms_service_name";
    private static final String AICC_METHOD_FIELF = "notify_ms_method_name";
    private static final String AICC_CALLBACK_SERVICE = "CbiCallbackService";
    private static final String AICC_LLM_CALLBACK_METHOD = "llmCallback";
    private static final String IS_ENCRYPT = "isEncrypt";
    private static final String SYSTEM_VARIABLE_NODE_ID = "sys";

    /**
     * A call counts as successful only when the result's errorCode equals this code, "0".
     */
    private static final ErrorCode OK = new ErrorCode("0", "OK");

    private static Log logger = LogFactory.getLog(AiccLLMNode.class);


    /**
     * The generate routes registered for this node id; when this is null, emitLLMMessage emits
     * nothing at all.
     */
    List<List<GenerateRouteChunk>> splitGenerateRoutes = this.graph.getLlmAnswerGenerateRouteHelp().getLlmGenerateRouteMap().get(nodeId);

    /**
     * llmAnswer uses only this prefix's length, 6, and cuts that many characters off each stream
     * chunk.
     */
    private static final String stream_data_suffix = "data: ";

    /**
     * Set after the route prefixes are emitted, so later chunks emit only their own text.
     */
    private boolean hasEmitted;

    public AiccLLMNode(String id, Map<String, Object> config, GraphInitParams graphInitParams, Graph graph, GraphRuntimeState graphRuntimeState, String previousNodeId, String threadPoolId) {
        super(NodeType.LLM,LLMNodeData.class, id, config, graphInitParams, graph, graphRuntimeState, previousNodeId, threadPoolId);
    }

    @Override
    protected kd.ai.chatbi.flowengine.runtime.entities.NodeRunResult _run(GraphRunContext graphRunContext) {
        kd.ai.chatbi.flowengine.runtime.entities.NodeRunResult nodeRunResult = null;
        Map<String, Object> nodeInputs = null;
        Map<String, Object> processData = new HashMap<>(3);
        String taskId = null;
        try {
            RequestContext requestContext = (RequestContext) graphRunContext.getRunContext().getRequestContext().getExtraData().get("bos.RequestContext");
            String requestId = (String) graphRunContext.getRunContext().getRequestContext().getExtraData().get("requestId");
            // The request context from the run's extra data is bound only when the thread has none
            // or its trace id is empty; the later traceId and getCurrUserId calls need it.
            if (RequestContext.get() == null || StringUtils.isEmpty(RequestContext.get().getTraceId())) {
                RequestContext.set(requestContext);
            }
            // Throws FlowEngineException when a variable used in a prompt is missing from the
            // pool, which ends this run as a failure.
            nodeInputs = this.fetchInputs(this.nodeData);
            LLMConfig llmConfig = graphRunContext.getRunContext().getRequestContext().getLlmConfig(nodeId);
            String aiccLLMNumber = "";
            String aiccLLMModer = "";
            long aiccLLMTimeout = 30000L;
            if (llmConfig != null) {
                aiccLLMNumber = llmConfig.getNumber();
                aiccLLMModer = llmConfig.getModel();
                aiccLLMTimeout = llmConfig.getReadTimeout();
            }
            // A blank model replaces number, model and timeout as a whole from a fallback config.
            // For example, a preset flow whose node model name is "ChatDSL-x" uses
            // presetDslAiccLLMConfig, other preset nodes use presetGeneralAiccLLMConfig, and
            // non-preset flows use defaultAiccLLMConfig.
            if (StringUtils.isBlank(aiccLLMModer)) {
                String flowId = graphRunContext.getRunContext().getRequestContext().getFlowId();
                boolean presetWorkflow = WorkflowConfig.getInstance().isPresetWorkflow(flowId);
                if (presetWorkflow) {
                    String name = this.nodeData.getModel().getName();
                    if (name != null && name.startsWith("ChatDSL")) {
                        llmConfig = graphRunContext.getRunContext().getRequestContext().getLlmConfig(AiccConstant.preset_dsl_node_aicc_llm_Config);
                    } else {
                        llmConfig = graphRunContext.getRunContext().getRequestContext().getLlmConfig(AiccConstant.preset_general_node_aicc_llm_Config);
                    }
                    aiccLLMNumber = llmConfig.getNumber();
                    aiccLLMModer = llmConfig.getModel();
                    aiccLLMTimeout = llmConfig.getReadTimeout();
                } else {
                    llmConfig = graphRunContext.getRunContext().getRequestContext().getLlmConfig(AiccConstant.default_node_aicc_llm_Config);
                    aiccLLMNumber = llmConfig.getNumber();
                    aiccLLMModer = llmConfig.getModel();
                    aiccLLMTimeout = llmConfig.getReadTimeout();
                }
            }
            // A missing instance number stops the call before anything is sent to AICC.
            if (StringUtils.isBlank(aiccLLMNumber)) {
                throw new KDBizException(new ErrorCode(CBIErrorEnum.EMBEDDING_ERROR.getErrorCode(), "未配置 aicc算法默认实例！"));
            }
            processData.put("model_mode", aiccLLMModer);
            processData.put("model_name", aiccLLMNumber);


            Map<String, String> contextMap = new HashMap<String, String>();
            //是否使用流式对话接口
            contextMap.put(AICC_STREAM, "true");
            // 回调服务的云id
            contextMap.put(AICC_CLOUD_ID_FIELD, CLOUD_ID);
            // 回调服务的应用id
            contextMap.put(AICC_APP_ID_FIELD, CBI_APP_ID);
            //回调服务名称
            contextMap.put(AICC_SERVICE_FIELD, AICC_CALLBACK_SERVICE);
            //回调服务方法
            contextMap.put(AICC_METHOD_FIELF, AICC_LLM_CALLBACK_METHOD);
            //不需要对llm结果进行加密
            contextMap.put(IS_ENCRYPT, Boolean.FALSE.toString());
            // The scene value here also forms the prefix of the session cache keys below.
            contextMap.put("sourceCode", "CHATBI");
            contextMap.put("scene", "CHATBI_CHAT");

            // The session id is looked up by request id first, then by current user; if neither is
            // cached, the empty value is sent as is.
            String sessionId = (String) CacheUtils.get("maas_scene_key", "CHATBI_CHAT_ri_" + requestId);
            if (StringUtils.isEmpty(sessionId)) {
                sessionId = (String) CacheUtils.get("maas_scene_key", "CHATBI_CHAT_" + RequestContext.get().getCurrUserId());
            }
            contextMap.put("sceneSessionId", sessionId);

            // max tokens always comes from the default config, even when a preset config supplied
            // the model.
            Integer maxToken = graphRunContext.getRunContext().getRequestContext().getLlmConfig(AiccConstant.default_node_aicc_llm_Config).getMaxToken();
            String paramString = this.getLlmParam(graphRunContext, aiccLLMModer,maxToken);
            // lambda 中只能引用 effectively final 的变量
            String finalAiccLLmNumber = aiccLLMNumber;
            logger.info("callaicc-finalAiccLLmNumber:{},aiccLLMModer:{},scene:{},sessionId:{}",finalAiccLLmNumber,aiccLLMModer,"CHATBI_CHAT",sessionId);
            // The invoke runs on the chat-flow pool so the wait can be bounded by the model
            // timeout. The worker thread copies the request context because the thread-local
            // binding does not carry over to it.
            Future futureResult = FlowEngineRunner.getChatFlowThreadPool().submit(() -> {
                RequestContext.copyAndSet(requestContext);
                try {
                    return  DispatchServiceHelper.invokeBizService(CLOUD_ID, AICC_APPID, AICC_SERVICE, AICC_ASYNC_METHOD, new Object[] {contextMap ,finalAiccLLmNumber,paramString});
                } catch (Exception exception) {
                    logger.error("AICC invoker service error:", exception.getMessage(), exception);
                    throw exception;
                }
            });

            // The timeout is in milliseconds; a TimeoutException, or an ExecutionException
            // wrapping the rethrown service error, lands in the catch below.
            Map<String, String> result = (Map<String, String>) futureResult.get(aiccLLMTimeout, TimeUnit.MILLISECONDS);
            logger.info("callaicc-node:{},result:{}",this.nodeData.getTitle(), JSONObject.toJSONString(result));

            // A null result or any errorCode other than "0" is raised with the service's message
            // text.
            if (result == null || !OK.getCode().equals(result.get("errorCode"))) {
                String errorCode = result == null ? null : (String) result.get("errorCode");
                throw new KDBizException(new ErrorCode(errorCode, "AICC服务调用失败。" + (result == null ? " " : (String) result.get("message"))));
            }
            taskId = (String) result.get("id");
            // The queue is registered only after the invoke returns the task id, which is why
            // CbiCallbackServiceImpl waits once for a missing queue. Its capacity of 200 makes the
            // producer's put block when the consumer falls behind.
            LinkedBlockingQueue<LLMCallbackMessage> consumQueue = new LinkedBlockingQueue(200);
            LocalCacheUtil.putLocalCache(taskId, consumQueue);

            long startTime = System.currentTimeMillis();
            nodeRunResult = consumeMessage(taskId, graphRunContext, consumQueue);
            logger.info("LLMNode - id:{},node:{},LLM time:{}", taskId, this.nodeData.getTitle(), System.currentTimeMillis() - startTime);
        } catch (Exception e) {
            logger.error("LLM error2:{}", e.getMessage(), e);
            nodeRunResult = NodeRunResult.error(WorkflowNodeExecutionStatus.FAILED, e,e.getMessage(),"LLMError");
            return nodeRunResult;
        } finally {
            // The queue is dropped whether the run succeeded or failed, so the cache does not keep
            // it after the node ends.
            if (StringUtils.isNotEmpty(taskId)) {
                LocalCacheUtil.removeLocalCache(taskId);
            }
            if (nodeRunResult != null) {
                // Once getLlmParam has run, these templates hold substituted text, because
                // handleListMessages writes each converted text back into its template.
                processData.put("prompts", nodeData.getPromptTemplate());
                nodeRunResult.setProcessData(processData);
            }
        }

        return nodeRunResult;
    }


    /**
     * Returns null for null node data; otherwise returns the prompts plus mode, name and provider
     * when a model is set.
     */
    private Map<String, Object> buildProcessData(LLMNodeData nodeData) {

        if (nodeData != null) {
            Map<String, Object> processData = null;
            processData = new HashMap<>(8);
            processData.put("prompts", nodeData.getPromptTemplate());

            ModelConfig model = nodeData.getModel();
            if (model != null) {
                processData.put("model_mode", model.getMode());
                processData.put("model_name", model.getName());
                processData.put("model_provider", model.getProvider());
            }
            return processData;
        } else {
            return null;
        }
    }


    /**
     * Collects the variable selectors from every prompt text and resolves each one in the variable
     * pool. A missing variable throws, a NoneSegment becomes an empty string, and a repeated
     * variable name simply overwrites the same map key.
     */
    private Map<String, Object> fetchInputs(LLMNodeData nodeData) {
        Map<String, Object> inputs = new HashMap<>();
        Object promptTemplate = nodeData.getPromptTemplate();

        List<VariableSelector> variableSelectors = new ArrayList<>();
        for (ChatModelMessage prompt : (List<ChatModelMessage>) promptTemplate) {
            VariableTemplateParser parser = new VariableTemplateParser(prompt.getText());
            variableSelectors.addAll(parser.extractVariableSelectors());
        }

        for (VariableSelector variableSelector : variableSelectors) {
            Segment variable = this.graphRuntimeState.getVariablePool().get(variableSelector.getValueSelector());
            if (variable == null) {
                throw new FlowEngineException("Variable " + variableSelector.getVariable() + " not found");
            }

            // NoneSegment 按空字符串处理
            if (variable instanceof NoneSegment) {
                inputs.put(variableSelector.getVariable(), "");
                continue;
            }

            inputs.put(variableSelector.getVariable(), variable.toObject());
        }

        return inputs;
    }

    /**
     * Serializes the streaming request, parses it back as JSON and overlays the model's completion
     * params. A params key with the same name replaces the built field, so {"max_tokens":100}
     * overrides maxToken, while {"temperature":0.2} is just added.
     */
    private String getLlmParam(GraphRunContext graphRunContext,String aiccLLMModer,Integer maxToken) {
        Segment queryVariable = this.graphRuntimeState.getVariablePool().get(Arrays.asList(SYSTEM_VARIABLE_NODE_ID, SystemVariableKey.QUERY.name()));
        String query = queryVariable != null ? queryVariable.getText() : null;

        List<Message> promptMessages = fetchPromptMessages(query, this.nodeData.getPromptTemplate(), this.graphRuntimeState.getVariablePool());

        ChatCompletionRequest completionRequest = new ChatCompletionRequest();
        completionRequest.setMessages(promptMessages);
        completionRequest.setModel(aiccLLMModer);
        completionRequest.setStream(true);
        completionRequest.setMax_tokens(maxToken);
        Map<String,Object> stream_options = new HashMap<>();
        // With include_usage the stream can send a usage chunk with empty choices, which llmAnswer
        // turns into an empty string.
        stream_options.put("include_usage",true);
        completionRequest.setStream_options(stream_options);

        String  params = JSONObject.toJSONString(completionRequest);
        JSONObject json = JSONObject.parseObject(params);
        Map<String, Object> completionParams = this.nodeData.getModel().getCompletionParams();
        if (completionParams != null) {
            json.putAll(completionParams);
        }
        return JSONObject.toJSONString(json);
    }


    private List<Message> fetchPromptMessages(String sysQuery, List<ChatModelMessage> promptTemplates, VariablePool variablePool) {
        List<Message> promptMessages = new ArrayList<>();
        promptMessages.addAll(handleListMessages(promptTemplates, variablePool));
        return promptMessages;
    }


    /**
     * Each template's text is converted through the variable pool and turned into a message by
     * role, ignoring case. Any other role, such as "assistant", throws and fails the node.
     */
    private List<Message> handleListMessages(List<ChatModelMessage> promptTemplates, VariablePool variablePool) {
        return promptTemplates.stream().map(promptTemplate -> {
            String content = variablePool.convertTemplate(promptTemplate.getText());
            promptTemplate.setText(content);
            String role = promptTemplate.getRole();
            if ("user".equalsIgnoreCase(role)) {
                return Message.userMessage(content);
            }
            if ("system".equalsIgnoreCase(role)) {
                return Message.systemMessage(content);
            }
            throw new RuntimeException("Not support role " + role);
        }).collect(Collectors.toList());
    }

    /**
     * Polls the queue until a [DONE] chunk, a failed message or readTimeout milliseconds (default
     * 180000) pass. Each idle pass costs about aiccReadTime (default 10) plus the 10 ms poll wait.
     * When time runs out, the text gathered so far is returned as SUCCEEDED.
     */
    private NodeRunResult consumeMessage(String taskId, GraphRunContext graphRunContext, LinkedBlockingQueue<LLMCallbackMessage> consumQueue) throws InterruptedException {
        StringBuilder text = new StringBuilder();
        Long startTime = System.currentTimeMillis();
        int readTimeout = Integer.parseInt(System.getProperty("cbi_sse_remote_readTimeout", "180000"));
        int aiccReadTime = Integer.parseInt(System.getProperty("cbi_sse_aicc_read_time", "10"));
        Map<String, Object> outputs = new HashMap<>();
        while (System.currentTimeMillis() - startTime <= readTimeout) {
            Thread.sleep(aiccReadTime);
            LLMCallbackMessage lcallbackMessage = consumQueue.poll(10, TimeUnit.MILLISECONDS);
            if (lcallbackMessage == null) {
                continue;
            }
            // A failed callback ends the node at once with EXCEPTION and its error message; text
            // already streamed is not returned in the outputs.
            if ("failed".equals(lcallbackMessage.getStatus())) {
                logger.error("LLM error1:{}", lcallbackMessage.getMessage());
                outputs.put("error", lcallbackMessage.getMessage());
                return NodeRunResult.ofOutput(WorkflowNodeExecutionStatus.EXCEPTION, outputs);
            }
            if (StringUtils.isEmpty(lcallbackMessage.getResult())) {
                continue;
            }
            // Any chunk containing [DONE] ends the stream, and that chunk's own content is not
            // parsed.
            if (lcallbackMessage.getResult().contains("[DONE]")) {
                //完成接收
                break;
            }
            String content = this.llmAnswer(lcallbackMessage.getResult());
            // A delta without content yields null and is skipped, but an empty string from a
            // choiceless chunk is still emitted and appended.
            if (content != null) {
                this.emitLLMMessage(graphRunContext,content);
                logger.info("taskid:{} llmAnswer:{}",lcallbackMessage.getId(),content);
                text.append(content);
            }

        }
        outputs.put("text", text.toString());
        logger.info("taskid:{} llmAnswer:{}",taskId,text.toString());
        return NodeRunResult.ofOutput(WorkflowNodeExecutionStatus.SUCCEEDED, outputs);
    }

    /**
     * Strips the prefix and returns the first choice's delta content, or "" when there are no
     * choices. For example, data: {"choices":[{"delta":{"content":"Hi"}}]} gives "Hi".
     */
    private String llmAnswer(String result){
        String dataString = result.substring(stream_data_suffix.length());
        JSONObject data = JSON.parseObject(dataString);
        if (data.getJSONArray("choices") != null && data.getJSONArray("choices").size() > 0) {
            JSONObject content = (JSONObject) data.getJSONArray("choices").get(0);
            JSONObject delta = (JSONObject) content.get("delta");
            return  delta.getString("content");
        }
        return "";
    }

    /**
     * On the first call, this emits, for each route with more than one chunk, the answer built
     * from all but its last chunk, then sets hasEmitted. Every call then emits the text once if at
     * least one route exists.
     */
    private void emitLLMMessage(GraphRunContext graphRunContext,String text){
        if(splitGenerateRoutes!= null){
            if (!hasEmitted){
                for (List<GenerateRouteChunk> chunks : splitGenerateRoutes) {
                    if(chunks.size()>1){
                        String prefixAnswer = this.generateAnswer(chunks.subList(0, chunks.size() - 1));
                        this.emitMessage(graphRunContext, prefixAnswer);
                    }
                }
                hasEmitted = true;
            }

            // The text is emitted once, whatever the number of routes.
            if (!splitGenerateRoutes.isEmpty()) {
                this.emitMessage(graphRunContext, text);
            }
        }
    }
}
