/*
 * Workflow HTTP-request node that writes content back to a live chat stream instead of calling
 * out: rule selects it for URLs containing /cbi/ssePush, and _run looks up the print writer and
 * message object cached under the request id and sends the content as a success message. Missing
 * inputs or context produce an EXCEPTION result, while unexpected errors produce FAILED.
 */
package kd.ai.chatbi.engine.http;

import com.alibaba.fastjson.JSON;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import kd.ai.chatbi.common.help.AIMsssageHelper;
import kd.ai.chatbi.common.help.AiChatCacheHelper;
import kd.ai.chatbi.common.utils.StringUtils;
import kd.ai.chatbi.common.vo.AiChatMessageVO;
import kd.ai.chatbi.flowengine.nodes.httprequest.HttpRequestExecutor;
import kd.ai.chatbi.flowengine.nodes.httprequest.HttpRequestNodeData;
import kd.ai.chatbi.flowengine.nodes.httprequest.RuleHttpRequestNode;
import kd.ai.chatbi.flowengine.runtime.GraphRunContext;
import kd.ai.chatbi.flowengine.runtime.entities.NodeRunResult;
import kd.ai.chatbi.flowengine.runtime.entities.WorkflowNodeExecutionStatus;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * @title: ChatSSEPushHttpNode
 * @description: 将内容推送到请求id对应的SSE输出流
 */
public class ChatSSEPushHttpNode implements RuleHttpRequestNode {
    private static final Log log = LogFactory.getLog(ChatSSEPushHttpNode.class);

    @Override
    public NodeRunResult _run(GraphRunContext graphRunContext, HttpRequestNodeData nodeData, HttpRequestExecutor httpExecutor) {
        log.info("ChatSSEPushNode onMessage: " + JSON.toJSONString(httpExecutor.getJsonData()));
        Map<String, Object> processData = new HashMap<>();
        try {
            processData.put("request", httpExecutor.toLog());

            Map<String, Object> body = httpExecutor.getJsonData();
            // A missing requestId or content key throws here and ends in the FAILED branch below,
            // whereas a present but blank value gets the EXCEPTION result.
            String requestId = body.get("requestId").toString();
            String content = body.get("content").toString();

            if (StringUtils.isBlank(requestId) || StringUtils.isBlank(content)) {
                log.warn("http request node " + nodeData.getTitle() + " failed to run: 参数有误!");
                return NodeRunResult.error(WorkflowNodeExecutionStatus.EXCEPTION, null, processData,
                        "入参不对,未提供requestId or content", "ssepush");
            }

            // Both the writer and the message object cached under this id are needed; either being
            // absent stops the node without writing anything.
            PrintWriter printWriter = AiChatCacheHelper.getPrintWriter(requestId);
            AiChatMessageVO aiChatMessageVO = AiChatCacheHelper.getAiChatVo(requestId);
            if (printWriter == null || aiChatMessageVO == null) {
                log.warn("http request node " + nodeData.getTitle() + " failed to run: " + requestId + "未找到请求id对应的上下文");
                return NodeRunResult.error(WorkflowNodeExecutionStatus.EXCEPTION, null, processData,
                        "未找到请求id对应的上下文", "ssepush");
            }

            // The cached message object itself is changed, so it keeps this content after the node
            // returns.
            aiChatMessageVO.setContent(content);
            AIMsssageHelper.writedata(AIMsssageHelper.buildSuccessMsg(aiChatMessageVO), printWriter);

            // The node reports a fixed string status 200 with empty body and headers, since
            // nothing is sent over HTTP.
            Map<String, Object> outputs = new HashMap<>();
            outputs.put("status_code", "200");
            outputs.put("body", "");
            outputs.put("headers", "");

            NodeRunResult result = NodeRunResult.ofOutput(WorkflowNodeExecutionStatus.SUCCEEDED, outputs);
            result.setProcessData(processData);
            return result;
        } catch (Exception e) {
            log.warn("http request node " + nodeData.getTitle() + " failed to run: " + e.getMessage());
            NodeRunResult result = NodeRunResult.error(WorkflowNodeExecutionStatus.FAILED, null, processData,
                    e.getMessage(), e.getClass().getSimpleName());
            return result;
        }
    }

    @Override
    public Boolean rule(GraphRunContext graphRunContext, HttpRequestNodeData nodeData, HttpRequestExecutor httpExecutor) {
        // Plain substring match, so any URL containing /cbi/ssePush anywhere selects this node.
        return nodeData.getUrl().contains("/cbi/ssePush");
    }

    @Override
    public int priority() {
        return 0;
    }
}
