// Stands in for the host's kd.bos.db.tx.TXHandle: a scope of the thread's transaction; the outermost one commits or rolls back.
package kd.bos.db.tx;

import kd.bos.db.DB;

public class TXHandle implements AutoCloseable {
    private static final ThreadLocal<int[]> DEPTH = ThreadLocal.withInitial(() -> new int[1]);
    private static final ThreadLocal<boolean[]> ROLLBACK = ThreadLocal.withInitial(() -> new boolean[1]);

    private boolean closed;

    static TXHandle begin() {
        if (DEPTH.get()[0]++ == 0) {
            ROLLBACK.get()[0] = false;
            DB.beginTransaction();
        }
        return new TXHandle();
    }

    public void markRollback() {
        ROLLBACK.get()[0] = true;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        if (--DEPTH.get()[0] == 0) {
            DB.endTransaction(!ROLLBACK.get()[0]);
        }
    }
}
