/*
 * Default flow-engine event listener that only logs each event as JSON, and carries a BOS request
 * context per instance so subclasses can install it on whichever thread delivers the event.
 */
package kd.ai.chatbi.engine.eventlistener;

import kd.ai.chatbi.engine.WorkflowNodeExecutionService;
import kd.ai.chatbi.flowengine.api.EventListener;
import kd.ai.chatbi.flowengine.event.Event;
import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * @title: AbstractEventListener
 */
public class AbstractEventListener implements EventListener {
    public static final Log logger = LogFactory.getLog(AbstractEventListener.class);
    private RequestContext rc;

    /**
     * Shared by every listener; NodeEndEventListener declares its own private instance that hides
     * this one.
     */
    public static WorkflowNodeExecutionService workflowNodeExecutionService = new WorkflowNodeExecutionService();

    @Override
    public void onEvent(Event event) {
        // 如果不做任何处理，可以覆写此方法或者不实现此接口
        logger.info("AbstractEventListenerHandler onEvent: " + event.toJsonString());
    }

    public void setBOSRequestContext(RequestContext rc) {
        this.rc = rc;
    }

    public RequestContext getBOSRequestContext() { // 使用时保证每步执行 都能获取到BOS的 RequestContext
        return rc;
    }
}
