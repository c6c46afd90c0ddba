// Stands in for the host's kd.bos.db.tx.TX: opens (or joins) the transaction of the current thread.
package kd.bos.db.tx;

public class TX {

    public static TXHandle required(String name) {
        return TXHandle.begin();
    }
}
