/*
 * It has a single abstract method, so a lambda can serve as the listener.
 */
package kd.ai.chatbi.flowengine.api;

import kd.ai.chatbi.flowengine.event.Event;

/**
 * Receives the events of a run.
 */
@FunctionalInterface
public interface EventListener {
    void onEvent(Event event);
}
