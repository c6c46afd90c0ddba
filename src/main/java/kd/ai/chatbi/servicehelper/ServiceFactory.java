/*
 * Resolves a short service name to an implementation class name through a fixed table, and asks
 * the platform's TypesContainer for that class's single instance. The table is filled once in the
 * static initializer and only read afterward, and getService is the only entry point.
 */
package kd.ai.chatbi.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.exception.KDBizException;

/**
 * 本应用的服务工厂：按服务名取服务实例，每个服务名一个单例（首次使用时创建）
 */
public class ServiceFactory {

    /**
     * Capacity 32 with the default 0.75 load factor holds 24 entries before resizing; the
     * initializer adds 23.
     */
    private static final Map<String, String> SERVICE_MAP = new HashMap<>(32);

    static {
        // Keys must match the names callers pass exactly, case included; values are fully
        // qualified class names, so renaming or moving an implementation class requires updating
        // its entry here.
        SERVICE_MAP.put("AAttributionAnalysisService", "kd.ai.chatbi.service.datanalysis.impl.agent.AAttributionAnalysisService");
        SERVICE_MAP.put("ADrillDownAnalysisService", "kd.ai.chatbi.service.datanalysis.impl.agent.ADrillDownAnalysisService");
        SERVICE_MAP.put("AgentDataConfigService", "kd.ai.chatbi.service.AgentDataConfigService");
        SERVICE_MAP.put("AgentInfoService", "kd.ai.chatbi.service.agent.impl.AgentInfoServiceImpl");
        SERVICE_MAP.put("AgentService", "kd.ai.chatbi.service.agent.impl.AgentServiceImpl");
        SERVICE_MAP.put("AssistantService", "kd.ai.chatbi.service.assistant.AssistantServiceImpl");
        SERVICE_MAP.put("AttributionAnalysisService", "kd.ai.chatbi.service.datanalysis.impl.topic.TAttributionAnalysisService");
        SERVICE_MAP.put("AvailableTopicService", "kd.ai.chatbi.service.topic.AvailableTopicService");
        SERVICE_MAP.put("CUITransformService", "kd.ai.chatbi.service.CUITransformService");
        SERVICE_MAP.put("ChartCollectService", "kd.ai.chatbi.service.ChartCollectService");
        SERVICE_MAP.put("ChatCheckService", "kd.ai.chatbi.service.chat.ChatCheckService");
        SERVICE_MAP.put("ChatDataService", "kd.ai.chatbi.service.chat.ChatDataService");
        SERVICE_MAP.put("DslEngineService", "kd.ai.chatbi.service.dslengine.DslEngineService");
        SERVICE_MAP.put("ORMService", "kd.ai.chatbi.service.ORMService");
        SERVICE_MAP.put("PrivacyManagementService", "kd.ai.chatbi.service.PrivacyManagementService");
        SERVICE_MAP.put("RecallProxyService", "kd.ai.chatbi.service.RecallProxyService");
        SERVICE_MAP.put("SearchService", "kd.ai.chatbi.service.SearchService");
        SERVICE_MAP.put("TPredictAnalysisService", "kd.ai.chatbi.service.datanalysis.impl.topic.TPredictAnalysisService");
        SERVICE_MAP.put("TopicService", "kd.ai.chatbi.service.TopicService");
        SERVICE_MAP.put("WechatJsSdkService", "kd.ai.chatbi.service.WechatJsSdkService");
        SERVICE_MAP.put("XhAccessTokenHelper", "kd.ai.chatbi.auth.impl.XhAccessTokenHelper");
        // 由平台按服务名回调的服务
        SERVICE_MAP.put("CbiCallbackService", "kd.ai.chatbi.engine.aicc.CbiCallbackServiceImpl");
        SERVICE_MAP.put("RecallService", "kd.ai.chatbi.recallengine.service.RecallService");
    }

    private ServiceFactory() {
    }

    /**
     * @param serviceName 服务名
     * @return 该服务名对应的单例
     */
    @SuppressWarnings("unchecked")
    public static <T> T getService(String serviceName) {
        String className = SERVICE_MAP.get(serviceName);
        // An unknown name fails here with KDBizException, before any class is looked up.
        if (className == null) {
            throw new KDBizException("ServiceFactory: unknown service " + serviceName);
        }
        // The cast is unchecked: the caller's target type decides T, so a mismatch shows up as a
        // ClassCastException at the call site, not here.
        return (T) TypesContainer.getOrRegisterSingletonInstance(className);
    }
}
