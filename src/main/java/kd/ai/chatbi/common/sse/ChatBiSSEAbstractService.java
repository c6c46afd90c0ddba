/*
 * Template for server-sent-event services. call gets an iterator from the subclass and starts run
 * on a shared pool thread that carries the current RequestContext. It then returns the iterator at
 * once, so the framework can stream items while run produces them.
 */
package kd.ai.chatbi.common.sse;

import kd.ai.httpsse.core.KIterator;
import kd.ai.httpsse.service.SSEService;
import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

public abstract class ChatBiSSEAbstractService implements SSEService {

    private static final Log logger = LogFactory.getLog(ChatBiSSEAbstractService.class);

    private static final ThreadPool asyncThreadPool = ThreadPools.newCachedThreadPool("chatbi-sse-thread-pool", 10, 100);

    @Override
    public KIterator<String> call(String params) {
        logger.info("ChatBiSSEAbstractService-start:{}",params);
        ChatBiSSEIterator blockingIterator = newSSEIterator();
        asyncThreadPool.execute(() -> {
            logger.info("SSEService-start:{}",params);
            try {
                run(params,blockingIterator);
            }catch (Exception e){
                // Exceptions from run are only logged; this path puts nothing further on the
                // iterator.
                logger.error("ChatBiSSEAbstractService-call-error:{},{}",e,e.getMessage());
            }

        }, RequestContext.get());
        return blockingIterator;
    }


    protected abstract void run(String params,ChatBiSSEIterator blockingIterator);

    protected abstract ChatBiSSEIterator newSSEIterator();

}
