/*
 * Receives the streamed LLM callbacks and hands each one to the node that is waiting for it. Each
 * map in the callback list is turned into an LLMCallbackMessage. That message is put on the
 * blocking queue that AiccLLMNode registers in LocalCacheUtil under the AICC task id. The queue is
 * registered only after the async invoke returns that id, so a callback that finds no queue waits
 * one second and tries once more. If there is still no queue, the message is logged and dropped.
 */
package kd.ai.chatbi.engine.aicc;

import com.alibaba.fastjson.JSON;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import kd.ai.chatbi.engine.aicc.model.LLMCallbackMessage;
import kd.ai.chatbi.engine.aicc.util.LocalCacheUtil;
import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class CbiCallbackServiceImpl implements CbiCallbackService {

    private static Log logger = LogFactory.getLog(CbiCallbackServiceImpl.class);


    @Override
    public void llmCallback(List<Map<String, String>> list){
        logger.info("CbiCallbackServiceImpl({}) llmNotify:{}", RequestContext.get().getTraceId(), JSON.toJSONString(list));
        Iterator<Map<String, String>> iterator = list.iterator();
        while (iterator.hasNext()) {
            Map<String, String> item = iterator.next();
            // The map is serialized and parsed again so fastjson can bind its string keys onto the
            // LLMCallbackMessage fields by name.
            LLMCallbackMessage llmCallbackMessage = JSON.parseObject(JSON.toJSONString(item), LLMCallbackMessage.class);
            callBackMessage(llmCallbackMessage);
        }
    }

    private void callBackMessage(LLMCallbackMessage llmCallbackMessage){
        LinkedBlockingQueue<LLMCallbackMessage> taskCache = LocalCacheUtil.getLocalCache(llmCallbackMessage.getId());
        try {
            if (taskCache == null) {
                // A callback can arrive before AiccLLMNode has put the queue in the cache, so it
                // gets one second of grace before giving up.
                Thread.sleep(1000);
                taskCache = LocalCacheUtil.getLocalCache(llmCallbackMessage.getId());
            }
            if (taskCache == null) {
                logger.error("CbiCallbackServiceImpl-noQueue({})", llmCallbackMessage.getId());
                return;
            }
            // put blocks while the queue is full; AiccLLMNode creates it with capacity 200.
            taskCache.put(llmCallbackMessage);
        } catch (InterruptedException e) {
            logger.error("CbiCallbackServiceImpl-error({}) :{}", llmCallbackMessage.getId(), e);
        }
    }


}
