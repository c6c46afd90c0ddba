/*
 * Holds one shared, static, reassignable dynamic executor that other classes submit background
 * work to.
 */
package kd.ai.chatbi.threadpool;

import kd.bos.threads.DynamicExecutorService;
import kd.bos.threads.ThreadPools;

/**
 * 线程池工具类
 */
public class ThreadPoolFactory {
    public static DynamicExecutorService COMMON_POOL = ThreadPools.newDynamicExecutorService("chatbi_common_ThreadPool", 3, 10);
}
