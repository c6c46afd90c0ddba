/*
 * Broadcasts JSON payloads over the platform channel, each tagged with a message-type suffix.
 */
package kd.ai.chatbi.message;

import kd.bos.dataentity.TypesContainer;
import kd.bos.msgjet.MsgReceiveListener;
import kd.bos.msgjet.channel.ChannelFactory;

public class CBIMessagePublisher {

    public final static String CBI_MSG_TYPE = "cbi_msg_type:";

    static {
        // Registration of the consumer as listener runs once, when this class is first
        // initialized, for example on the first sendMsg.
        CBIMessageConsumer cbiMessageConsumer = (CBIMessageConsumer) TypesContainer.getOrRegisterSingletonInstance(CBIMessageConsumer.class.getName());
        MsgReceiveListener.register(cbiMessageConsumer);
    }

    public static void sendMsg(CBIMsgType msgType,String jsonString){
        ChannelFactory.getChannel().send(jsonString+ CBI_MSG_TYPE + msgType.getType());
    }
}
