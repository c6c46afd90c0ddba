/*
 * Callback pair for a streamed run: answer pieces arrive as MessageEvents, and the run ends with
 * the Response.
 */
package kd.ai.chatbi.flowengine.api;

import kd.ai.chatbi.flowengine.event.MessageEvent;

/**
 * Receives the answer text of a run in order, then the final Response once.
 */
public interface StreamMessageHandler {
    void onMessageEvent(MessageEvent messageEvent);

    void onFinished(Response response);
}
