/*
 * Stores and reads agent-related strings in the shared business cache under three key prefixes:
 * data model info, photo, and data model type. Every write passes the same expiry value of 7200,
 * and callers must handle a read that finds nothing.
 */
package kd.ai.chatbi.common.help;

import kd.ai.chatbi.common.utils.CacheBusinessData;

/**
 * Agent内容缓存辅助工具类
 */
public class AgentCacheHelper {

    private static final String AGENT_DATA_MODEL = "cbi.agent.datamodel.info:";
    private static final String AGENT_PHOTO = "cbi.agent.photo.info:";
    private static final String AGENT_DATA_MODEL_TYPE = "cbi.agent.data.model:";

    /**
     * The key is the plain concatenation of the two ids, so session "s1" and collect "c2" give
     * "s1c2", stored under the data model type prefix.
     */
    public static void cacheAgentCollect(String sessionId,String collectId,String value){
        CacheBusinessData.set(AGENT_DATA_MODEL_TYPE,sessionId + collectId, value, 7200);
    }

    public static String getAgentCollect(String sessionId,String collectId){
        return CacheBusinessData.get(AGENT_DATA_MODEL_TYPE,sessionId + collectId);
    }

    public static void cacheAgentDataModelType(String agentId, String value) {
        CacheBusinessData.set(AGENT_DATA_MODEL_TYPE,agentId, value, 7200);
    }

    public static String getAgentDataModelType(String agentId) {
        return CacheBusinessData.get(AGENT_DATA_MODEL_TYPE,agentId);
    }

    public static void cacheAgentPhoto(String agentId, String value) {
        CacheBusinessData.set(AGENT_PHOTO,agentId, value, 7200);
    }

    public static String getAgentPhoto(String agentId) {
        return CacheBusinessData.get(AGENT_PHOTO,agentId);
    }

    /**
     * Only photos and data models have a remove method; type and collect entries are left to
     * expire.
     */
    public static void removeAgentPhoto(String agentId) {
        CacheBusinessData.remove(AGENT_PHOTO,agentId);
    }

    public static void cacheAgentDataModel(String agentId, String value) {
        CacheBusinessData.set(AGENT_DATA_MODEL,agentId, value, 7200);
    }

    public static String getAgentDataModel(String agentId) {
        return CacheBusinessData.get(AGENT_DATA_MODEL,agentId);
    }

    public static void removeAgentDataModel(String agentId) {
        CacheBusinessData.remove(AGENT_DATA_MODEL,agentId);
    }

}
