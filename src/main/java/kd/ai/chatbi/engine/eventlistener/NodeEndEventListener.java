/*
 * Handles the end of each workflow node: it installs the stored BOS request context on the current
 * thread, logs the node's inputs and outputs, pushes known failure messages to the chat client
 * through the print writer, then hands the event to WorkflowNodeExecutionService with the chat
 * request id and the matching sub-flow context. The setters for the message object and the writer
 * must be called before any event arrives, since onEvent reads both without null checks.
 */
package kd.ai.chatbi.engine.eventlistener;

import com.alibaba.fastjson.JSONObject;

import java.io.PrintWriter;
import java.util.Map;

import kd.ai.chatbi.common.exception.CBIErrorEnum;
import kd.ai.chatbi.common.help.AIMsssageHelper;
import kd.ai.chatbi.common.vo.AiChatMessageVO;
import kd.ai.chatbi.engine.WorkflowNodeExecutionService;
import kd.ai.chatbi.flowengine.api.ToolNodeContext;
import kd.ai.chatbi.flowengine.event.Event;
import kd.ai.chatbi.flowengine.event.NodeEndEvent;
import kd.bos.context.RequestContext;

/**
 * @title: NodeEndEventListener
 * @description: 节点结束事件监听器
 */
public class NodeEndEventListener extends AbstractEventListener {
    private static final WorkflowNodeExecutionService workflowNodeExecutionService = new WorkflowNodeExecutionService();
    private AiChatMessageVO aiChatMessageVo;
    private PrintWriter printWriter;
    //每个子流程的返回内容
    private Map<String,ToolNodeContext> workflowToolContents;

    @Override
    public void onEvent(Event event) {
        // Set first so the logging and service calls below run with the BOS context of the
        // originating request rather than whatever the event thread carried.
        RequestContext.set(this.getBOSRequestContext());

        super.onEvent(event); // 每个节点结束事件（每次流程运行完毕后，每个节点就运行一次） 执行父类的 公共处理
        NodeEndEvent nodeEndEvent = (NodeEndEvent) event;
        logger.info("\n----------------\n workflowId :" + nodeEndEvent.getFlowId());
        logger.info("NodeDefinedId:" + nodeEndEvent.getNodeDefineId());
        logger.info("Input:" + nodeEndEvent.getInputs());
        logger.info("Output:" + nodeEndEvent.getOutputs());

        if (!nodeEndEvent.isSuccess()) {
            String msg = nodeEndEvent.toJsonString();
            if (msg.contains("python3")) {
                aiChatMessageVo.setContent(msg);
                aiChatMessageVo.setError(true);
                AIMsssageHelper.writedata(AIMsssageHelper.buildErrorMsg(CBIErrorEnum.CHAT_Flow_Engine_ERROR.getErrorCode(),
                        "服务器容器没有安装python镜像，请联系管理员处理！", aiChatMessageVo), printWriter);
            }

            // Both checks run independently, so a failure matching both sends two error messages;
            // for error code 2534 the client gets the Chinese description parsed from the output's
            // error entry instead of the raw event JSON.
            if (msg.contains("\"errcode\":2534")) {
                msg = JSONObject.parseObject(nodeEndEvent.getOutputs().get("error").toString()).getString("description_cn");
                aiChatMessageVo.setContent(msg);
                aiChatMessageVo.setError(true);
                AIMsssageHelper.writedata(AIMsssageHelper.buildErrorMsg(CBIErrorEnum.CHAT_Flow_Engine_ERROR.getErrorCode(),
                        msg, aiChatMessageVo), printWriter);

            }
            logger.info("NodeError:" + msg);
            logger.error("NodeDefinedId:" + nodeEndEvent.getNodeDefineId() + ",NodeError:" + msg);
        }

        // Null when no sub-flow map was set or it has no entry for this flow id.
        ToolNodeContext toolNodeContext = getWorkflowToolContents() != null ? getWorkflowToolContents().get(nodeEndEvent.getFlowId()) : null;

        workflowNodeExecutionService.handlerEvent(nodeEndEvent, this.getAiChatMessageVo().getRequestId(), toolNodeContext);
    }

    public Map<String, ToolNodeContext> getWorkflowToolContents() {
        return workflowToolContents;
    }

    public void setWorkflowToolContents(Map<String, ToolNodeContext> workflowToolContents) {
        this.workflowToolContents = workflowToolContents;
    }

    public AiChatMessageVO getAiChatMessageVo() {
        return aiChatMessageVo;
    }

    public void setAiChatMessageVo(AiChatMessageVO aiChatMessageVo) {
        this.aiChatMessageVo = aiChatMessageVo;
    }

    public PrintWriter getPrintWriter() {
        return printWriter;
    }

    public void setPrintWriter(PrintWriter printWriter) {
        this.printWriter = printWriter;
    }
}
