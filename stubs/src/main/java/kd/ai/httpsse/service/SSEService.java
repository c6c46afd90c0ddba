// Stand-in for the host's SSE library: a service the SSE endpoint creates by class name and streams.
package kd.ai.httpsse.service;

import kd.ai.httpsse.core.KIterator;

public interface SSEService {
    KIterator<String> call(String params);
}
