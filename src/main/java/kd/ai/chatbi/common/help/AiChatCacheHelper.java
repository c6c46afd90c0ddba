/*
 * Keeps per-request chat state in two places. Process-local maps hold live objects: the
 * PrintWriter a reply streams to and the message VO being built. The CacheBusinessData store holds
 * task, Dify conversation and message ids, trace ids and stop flags. The task, conversation and
 * message getters fall back to the chat record table when the cache entry is empty, so they still
 * resolve after expiry. Local map entries stay until the matching remove call, so each cache call
 * needs a remove when its request ends.
 */
package kd.ai.chatbi.common.help;

import java.io.PrintWriter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.ai.chatbi.common.entity.ChatRecordModel;
import kd.ai.chatbi.common.utils.CacheBusinessData;
import kd.ai.chatbi.common.vo.AiChatMessageVO;
import kd.ai.chatbi.dao.ChatRecordMapper;
import kd.bos.util.StringUtils;

/**
 * 缓存对应的映射
 */
public class AiChatCacheHelper {

    //用来缓存 PrintWriter   key requestId
    private static final Map<String, PrintWriter> CHAT_PrintWriter_Map = new ConcurrentHashMap<>();
    /**
     * ConcurrentHashMap rejects null keys and values, so putting a null requestId, writer or VO
     * throws NullPointerException.
     */
    private static  final Map<String, AiChatMessageVO> CHAT_AIMessageVO_Map = new ConcurrentHashMap<>();

    private static final String DIFY_COVERSION_ID =  "DifyCoversionId";
    private static final String DIFY_MESSAGE_ID =  "DifyMessageId";
    //缓存 任务的信息
    private static final String IM_CMAPP_IA_TASK_ID = "im.ai.msg.task.id";


    /**
     * 缓存已停止的AI对话请求
     */
    private static final String IM_STOP_REQUEST_TYPE = "im.stop.request.id";
    private static final String AI_SESSION_TRACE_ID = "im.ai.session.trace.id";


    /**
     * 缓存输出 writer
     * @param requestId     对话的唯一标识
     * @param printWriter   对应的printWriter 对象
     */
    public static void cachePrintWriter(String requestId, PrintWriter printWriter){
        // A second put with the same requestId replaces the earlier writer.
        CHAT_PrintWriter_Map.put(requestId,printWriter);
    }

    /**
     * @param requestId  请求id
     * @return 获取对应的printWrite
     */
    public static PrintWriter getPrintWriter(String requestId){
        return CHAT_PrintWriter_Map.get(requestId);
    }


    /**
     * 移除对应的printWriter
     * @param requestId 请求id
     */
    public static void removePrintWriter(String requestId){
        CHAT_PrintWriter_Map.remove(requestId);
    }






    /**
     * 缓存AIChat对话对象
     * @param requestId     对话的唯一标识
     * @param aiChatVo   对应的aiChat 对象
     */
    public static void cacheAiChatVo(String requestId, AiChatMessageVO aiChatVo){
        CHAT_AIMessageVO_Map.put(requestId,aiChatVo);
    }

    /**
     * @param requestId  请求id
     * @return 获取对应的aiChat
     */
    public static AiChatMessageVO getAiChatVo(String requestId){
        return CHAT_AIMessageVO_Map.get(requestId);
    }


    /**
     * 移除对应的aiChat
     * @param requestId 请求id
     */
    public static void removeAiChatVo(String requestId){
        CHAT_AIMessageVO_Map.remove(requestId);
    }


    /**
     * 缓存sessionId对应的traceId
     * @param sessionId 会话id
     * @param traceId traceId
     */
    public static void cacheAiSessionTraceId(String sessionId, String traceId){
        // Trace ids expire after the 600 passed here and have no database fallback.
        CacheBusinessData.set(AI_SESSION_TRACE_ID,sessionId,traceId,60 * 10);
    }


    public static String getAiSessionTraceId(String sessionId){
        return CacheBusinessData.get(AI_SESSION_TRACE_ID,sessionId);
    }

    /**
     * 根据requestId获取对应的TaskID
     * @param requestId 请求id
     * @return TaskID
     */
    public static String getAiTaskId(String requestId){
        // Checks the cache first. If the entry is missing or empty, it queries the chat record by
        // requestId and returns its aitaskId, or null when there is no record. A value found in
        // the record is not written back to the cache.
        String obj = CacheBusinessData.get(IM_CMAPP_IA_TASK_ID,requestId);
        if(StringUtils.isEmpty(obj)) {
            ChatRecordModel chatRecordModel = ChatRecordMapper.queryByRequestId(requestId);
            if (chatRecordModel!=null){
                obj = chatRecordModel.getAitaskId();
            }
        }
        return obj;
    }


    public static void cacheAiTaskId(String requestId, String aiTaskId){
        CacheBusinessData.set(IM_CMAPP_IA_TASK_ID,requestId,aiTaskId,10 * 60);
    }


    public static void cacheDifyCoversationId(String sessionId,String coversionId){
        // Uses the hash-style hset/hget pair, unlike the other ids, and the longer 7200 expiry.
        CacheBusinessData.hset(DIFY_COVERSION_ID,sessionId,coversionId,7200);

    }

    public static String getDifyCoversationId(String sessionId){
        String obj = CacheBusinessData.hget(DIFY_COVERSION_ID,sessionId);
        if(StringUtils.isEmpty(obj)) {
            // The fallback returns the record's aiSessionId as the conversation id.
            ChatRecordModel chatRecordModel = ChatRecordMapper.queryBySessionId(sessionId);
            if (chatRecordModel!=null){
                obj = chatRecordModel.getAiSessionId();
            }
        }
        return obj;
    }

    public static void cacheDifyMessageId(String requestId,String messageId){
        CacheBusinessData.set(DIFY_MESSAGE_ID,requestId,messageId,10 * 60);
    }

    public static String getDifyMessageId(String requestId){
        String obj = CacheBusinessData.get(DIFY_MESSAGE_ID,requestId);
        if(StringUtils.isEmpty(obj)) {
            ChatRecordModel chatRecordModel = ChatRecordMapper.queryByRequestId(requestId);
            if (chatRecordModel!=null){
                obj = chatRecordModel.getAimessageId();
            }
        }
        return obj;
    }

    /**
     * A request counts as stopped while a non-empty value sits under its id. Once the 600 expiry
     * passes, it reads as not stopped again.
     */
    public static  Boolean isRequestStop(String requestId){
        String obj = CacheBusinessData.get(IM_STOP_REQUEST_TYPE, requestId);
        return StringUtils.isNotEmpty(obj);
    }

    public static  void addStopRequest(String requestId){
        // The requestId is stored as the value so that the entry is non-empty when isRequestStop
        // checks it.
        CacheBusinessData.set(IM_STOP_REQUEST_TYPE,requestId,requestId,10 * 60);
    }

}
