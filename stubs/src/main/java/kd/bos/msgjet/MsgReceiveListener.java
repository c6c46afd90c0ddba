// Stands in for the host platform's message-bus registry; receivers live in this process.
package kd.bos.msgjet;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MsgReceiveListener {

    private static final List<MsgReceive> RECEIVERS = new CopyOnWriteArrayList<>();

    public static void register(MsgReceive r) {
        RECEIVERS.add(r);
    }

    public static List<MsgReceive> receivers() {
        return RECEIVERS;
    }
}
