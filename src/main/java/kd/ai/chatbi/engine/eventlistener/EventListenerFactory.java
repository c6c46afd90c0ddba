/*
 * Picks a listener by event type: node-end events get a fresh NodeEndEventListener and all other
 * events the logging-only base listener, so callers must configure each returned instance.
 */
package kd.ai.chatbi.engine.eventlistener;

import kd.ai.chatbi.flowengine.api.EventListener;
import kd.ai.chatbi.flowengine.event.Event;
import kd.ai.chatbi.flowengine.event.NodeEndEvent;

/**
 * @title: EventListenerFactory
 * @description: 客户事件监听处理器选择器
 */
public class EventListenerFactory {
    public static EventListener getEventListener(Event event) {
        if (event instanceof NodeEndEvent) {
            return new NodeEndEventListener();
        } else {
            return new AbstractEventListener();
        }
    }
}
