/*
 * String BlockingIterator whose constructor passes its timeout straight to the superclass.
 */
package kd.ai.chatbi.common.sse;

import kd.ai.httpsse.core.BlockingIterator;

public class ChatBiSSEIterator extends BlockingIterator<String> {
    public ChatBiSSEIterator(int timeout) {
        super(timeout);
    }
}
