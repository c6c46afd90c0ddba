// Stand-in for the host platform: copies the current request context for a worker thread.
package kd.bos.context;

public class RequestContextCreator {

    public static RequestContext createForThreadPool() {
        return RequestContext.get().copy();
    }
}
