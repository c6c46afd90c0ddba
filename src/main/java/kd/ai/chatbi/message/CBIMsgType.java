/*
 * Maps each message type string used on the channel to the class name of the consumer that handles
 * it. CBIMessageConsumer resolves its consumers through this mapping.
 */
package kd.ai.chatbi.message;

import kd.ai.chatbi.message.impl.ChatMessageConsumer;

public enum  CBIMsgType {

    CHAT("chat", ChatMessageConsumer.class.getName());
    private String type;
    private String consumerClassName;

    CBIMsgType(String type, String consumerClassName) {
        this.type = type;
        this.consumerClassName = consumerClassName;
    }

    /**
     * Scans the constants in order and returns null for an unknown or null type, which the
     * receiver then logs as a warning.
     */
    public static String getConsumerClassName(String type){
        for (CBIMsgType value : CBIMsgType.values()) {
            if(value.getType().equals(type)){
                return value.getConsumerClassName();
            }
        }
        return null;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getConsumerClassName() {
        return consumerClassName;
    }

    public void setConsumerClassName(String consumerClassName) {
        this.consumerClassName = consumerClassName;
    }
}
