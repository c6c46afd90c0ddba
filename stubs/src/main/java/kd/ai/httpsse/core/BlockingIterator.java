// Stand-in for the host's SSE library: a queue that the producer fills and the SSE endpoint drains;
// hasNext waits for the next element, and is false once finished and empty or after timeout ms with none.
package kd.ai.httpsse.core;

import java.util.NoSuchElementException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class BlockingIterator<T> implements KIterator<T> {
    private static final Object END = new Object();
    private final LinkedBlockingQueue<Object> queue = new LinkedBlockingQueue<>();
    private final int timeout;
    private Object head;
    private boolean ended;

    public BlockingIterator(int timeout) {
        this.timeout = timeout;
    }

    public void put(T element) throws InterruptedException {
        queue.put(element);
    }

    /** Ends the stream after the elements already put. */
    public void finish() {
        queue.add(END);
    }

    @Override
    public synchronized boolean hasNext() {
        if (head != null) {
            return true;
        }
        if (ended) {
            return false;
        }
        try {
            Object o = queue.poll(timeout, TimeUnit.MILLISECONDS);
            if (o == null || o == END) {
                ended = true;
                return false;
            }
            head = o;
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized T next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        T o = (T) head;
        head = null;
        return o;
    }
}
