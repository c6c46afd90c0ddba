// Stands in for the host platform's message-bus receiver.
package kd.bos.msgjet;

public interface MsgReceive {

    void onMessage(String message);
}
