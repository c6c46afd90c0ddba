// Stands in for the host platform's distributed lock; an in-process lock per key.
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class DLock {

    /**
     * The semaphores live only in this map of the running process, so two processes never exclude
     * each other here, unlike the host's lock, which is shared across servers.
     */
    private static final Map<String, Semaphore> LOCKS = new ConcurrentHashMap<>();

    private final Semaphore semaphore;
    private boolean held;

    private DLock(String key) {
        this.semaphore = LOCKS.computeIfAbsent(key, k -> new Semaphore(1));
    }

    public static DLock create(String key) {
        return new DLock(key);
    }

    public boolean tryLock(long ms) {
        try {
            held = semaphore.tryAcquire(ms, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            held = false;
        }
        return held;
    }

    public void unlock() {
        if (!held) {
            throw new IllegalStateException("lock not held");
        }
        held = false;
        semaphore.release();
    }

    public static void forceUnlock(String... keys) {
        for (String key : keys) {
            Semaphore s = LOCKS.get(key);
            if (s != null && s.availablePermits() == 0) {
                s.release();
            }
        }
    }
}
