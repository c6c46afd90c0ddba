/*
 * Receives broadcast messages, splits off the type suffix added by CBIMessagePublisher, and passes
 * the payload to the singleton consumer mapped to that type.
 */
package kd.ai.chatbi.message;

import kd.ai.chatbi.common.utils.StringUtils;
import kd.bos.dataentity.TypesContainer;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.msgjet.MsgReceive;

public class CBIMessageConsumer implements MsgReceive {

    private Log log = LogFactory.getLog(CBIMessageConsumer.class);

    @Override
    public void onMessage(String message) {
        // For example, "{..}cbi_msg_type:chat" gives payload "{..}" and type "chat", which routes
        // to ChatMessageConsumer. A message without the marker, or one that starts with it, is
        // ignored.
        int index = message.lastIndexOf(CBIMessagePublisher.CBI_MSG_TYPE);
        if(index > 0){
            String msgType = message.substring(index+CBIMessagePublisher.CBI_MSG_TYPE.length());
            message = message.substring(0,index);
            String consumer = CBIMsgType.getConsumerClassName(msgType);
            if(StringUtils.isNotBlank(consumer)){
                AbstractMessageConsumer consumerClass = (AbstractMessageConsumer) TypesContainer.getOrRegisterSingletonInstance(consumer);
                consumerClass.onMessage(message);
            }else{
                log.warn("msg:{} msgtype not found ",message);
            }
        }
    }
}
