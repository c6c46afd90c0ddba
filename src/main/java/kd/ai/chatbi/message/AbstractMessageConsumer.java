package kd.ai.chatbi.message;

/**
 * Subclasses are created by class name as singletons in CBIMessageConsumer.
 */
public abstract class  AbstractMessageConsumer {
    /**
     * 处理消息
     * @param message 消息内容
     */
    protected abstract void onMessage(String message);


}
