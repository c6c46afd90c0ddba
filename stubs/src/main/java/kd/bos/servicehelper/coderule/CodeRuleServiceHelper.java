// Stands in for the host platform's coding-rule service: a new number per call.
package kd.bos.servicehelper.coderule;

import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {

    private static final AtomicLong SEQ = new AtomicLong(System.currentTimeMillis());

    /**
     * Ignores the object and the org and simply appends a counter started from the clock, whereas
     * the host builds the number from the entity's coding rule.
     */
    public static String getNumber(String entity, DynamicObject obj, String orgId) {
        return entity + "-" + SEQ.incrementAndGet();
    }
}
