/*
 * Runs tasks in the background on one shared fixed pool of five threads.
 */
package kd.ai.chatbi.common.utils;

import kd.bos.context.RequestContextCreator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

/**
 * cbi线程池
 */
public final class CBIThreadUtils {
    private static final Log log = LogFactory.getLog(CBIThreadUtils.class);
    //线程池
    private static final ThreadPool threadPool = ThreadPools.newFixedThreadPool("ai-gai-cbi-threadPool", 5, "gai");

    private CBIThreadUtils() {
    }

    public static void execute(Runnable runnable) {
        // Each task gets a request context prepared for pool threads by RequestContextCreator.
        threadPool.execute(runnable, RequestContextCreator.createForThreadPool());
    }

}
