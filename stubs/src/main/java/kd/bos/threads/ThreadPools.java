// Stands in for the host platform's thread pools: JDK executors whose tasks run under the submitter's RequestContext.
package kd.bos.threads;

import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;

public class ThreadPools {
    private static final List<ThreadPoolExecutor> EXECUTORS = new CopyOnWriteArrayList<>();

    public static ThreadPool newFixedThreadPool(String name, int n, String x) {
        ThreadPoolExecutor executor = executor(name, n);
        return (r, ctx) -> executor.execute(withContext(r, ctx));
    }

    public static ThreadPool newCachedThreadPool(String name, int core, int max) {
        ThreadPoolExecutor executor = executor(name, max);
        return (r, ctx) -> executor.execute(withContext(r, ctx));
    }

    public static ExecutorService newCachedExecutorService(String name, int core, int max) {
        return new ContextExecutorService(executor(name, max));
    }

    public static DynamicExecutorService newDynamicExecutorService(String name, int core, int max) {
        return new ContextExecutorService(executor(name, max));
    }

    private static ThreadPoolExecutor executor(String name, int size) {
        AtomicInteger count = new AtomicInteger();
        ThreadFactory factory = r -> {
            Thread t = new Thread(r, name + "-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
        ThreadPoolExecutor executor = new ThreadPoolExecutor(size, size, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), factory);
        executor.allowCoreThreadTimeOut(true);
        EXECUTORS.add(executor);
        return executor;
    }

    /** Waits until no pool has a running or queued task (twice in a row), as the host outlives a task's workers. */
    public static void awaitIdle() throws InterruptedException {
        int idle = 0;
        while (idle < 2) {
            Thread.sleep(200);
            boolean busy = EXECUTORS.stream().anyMatch(e -> e.getActiveCount() > 0 || !e.getQueue().isEmpty());
            idle = busy ? 0 : idle + 1;
        }
    }

    private static Runnable withContext(Runnable r, RequestContext ctx) {
        return () -> {
            RequestContext.set(ctx);
            try {
                r.run();
            } finally {
                RequestContext.set(null);
            }
        };
    }

    /** An executor service that hands each task a copy of the submitter's context. */
    private static class ContextExecutorService extends AbstractExecutorService implements DynamicExecutorService {

        private final ThreadPoolExecutor executor;

        ContextExecutorService(ThreadPoolExecutor executor) {
            this.executor = executor;
        }

        @Override
        public void execute(Runnable command) {
            executor.execute(withContext(command, RequestContext.get().copy()));
        }

        @Override
        public void shutdown() {
            executor.shutdown();
        }

        @Override
        public java.util.List<Runnable> shutdownNow() {
            return executor.shutdownNow();
        }

        @Override
        public boolean isShutdown() {
            return executor.isShutdown();
        }

        @Override
        public boolean isTerminated() {
            return executor.isTerminated();
        }

        @Override
        public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
            return executor.awaitTermination(timeout, unit);
        }
    }
}
