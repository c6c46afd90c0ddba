package kd.ai.chatbi.common.sse;

import kd.ai.chatbi.common.config.ChatBiConfig;
import kd.ai.chatbi.engine.FlowEngineOpenRunner;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * One open workflow run: params are {"inputs": {...}, "query": ...}. The stream ends when the run ends.
 */
public class ChatBiFlowOpenSSEService extends ChatBiSSEAbstractService {

    private static final Log logger = LogFactory.getLog(ChatBiFlowOpenSSEService.class);

    @Override
    protected void run(String params, ChatBiSSEIterator blockingIterator) {
        try {
            new FlowEngineOpenRunner().start(params, new SSEPrintWriter(blockingIterator));
        } catch (Exception e) {
            logger.error("ChatBiFlowOpenSSEService-run-error:{}", e.getMessage(), e);
        } finally {
            blockingIterator.finish();
        }
    }

    @Override
    protected ChatBiSSEIterator newSSEIterator() {
        return new ChatBiSSEIterator(Integer.parseInt(ChatBiConfig.getConfigValue("chatbi_sse_service_timeout", "180000")));
    }
}
