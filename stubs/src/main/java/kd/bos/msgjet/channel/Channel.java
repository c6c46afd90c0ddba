// Stands in for the host platform's message channel; delivers in-process to the registered receivers.
package kd.bos.msgjet.channel;

import kd.bos.msgjet.MsgReceive;
import kd.bos.msgjet.MsgReceiveListener;

public class Channel {

    public void send(String msg) {
        for (MsgReceive r : MsgReceiveListener.receivers()) {
            r.onMessage(msg);
        }
    }
}
