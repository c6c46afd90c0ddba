// Stands in for the host platform's scheduled-task base class.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public abstract class AbstractTask {

    private static final Log log = LogFactory.getLog(AbstractTask.class);

    public abstract void execute(RequestContext ctx, Map<String, Object> params) throws KDException;

    /**
     * Only logs the percentage and text and drops the data map, where the host reports the
     * progress back to the running scheduled job.
     */
    public void feedbackProgress(int percent, String desc, Map<String, Object> data) {
        log.info("{} progress {}%: {}", getClass().getSimpleName(), percent, desc);
    }
}
