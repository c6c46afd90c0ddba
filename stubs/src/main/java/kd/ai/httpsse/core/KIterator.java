// Stand-in for the host's SSE library: what an SSE service returns, drained by the SSE endpoint.
package kd.ai.httpsse.core;

import java.util.Iterator;

public interface KIterator<T> extends Iterator<T> {
}
