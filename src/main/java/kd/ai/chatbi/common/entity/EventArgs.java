/*
 * Wraps a single Event as its content so it can be passed around and serialized. serialVersionUID
 * is fixed at 1, and serialization only succeeds if the Event instance is itself serializable at
 * runtime.
 */
package kd.ai.chatbi.common.entity;

import java.io.Serializable;

import kd.ai.chatbi.flowengine.event.Event;

/**
 * 用于存储和检索与事件关联的数据的类。
 */
public class EventArgs implements Serializable {

    private static final long serialVersionUID = 1L;
    private  Event content;

    public Event getContent() {
        return content;
    }

    public void setContent(Event content) {
        this.content = content;
    }
}
