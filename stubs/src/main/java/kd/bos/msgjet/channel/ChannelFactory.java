// Stands in for the host platform's message channel factory.
package kd.bos.msgjet.channel;

public class ChannelFactory {

    private static final Channel CHANNEL = new Channel();

    public static Channel getChannel() {
        return CHANNEL;
    }
}
