/*
 * PrintWriter shell that carries a BlockingIterator. Its stream wraps null, so
 * AIMsssageHelper.writedata sends text by putting it on the iterator instead of writing.
 */
package kd.ai.chatbi.common.sse;

import java.io.BufferedOutputStream;
import java.io.PrintWriter;

import kd.ai.httpsse.core.BlockingIterator;

public class SSEPrintWriter extends PrintWriter {

    private final BlockingIterator<String> blockingIterator;

    public SSEPrintWriter(BlockingIterator<String> blockingIterator) {
        super(new BufferedOutputStream(null));
        this.blockingIterator = blockingIterator;
    }

    public BlockingIterator<String> getBlockingIterator() {
        return blockingIterator;
    }
}
