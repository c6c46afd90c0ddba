// Stand-in for the LLM platform's ("ai"/"aicc") service registry, reached by the host dispatch by service name.
package kd.ai.aicc.servicehelper;

import kd.ai.aicc.service.AiccService;

public class ServiceFactory {
    private static final AiccService AICC_SERVICE = new AiccService();

    public static Object getService(String serviceName) {
        if ("AiccService".equals(serviceName)) {
            return AICC_SERVICE;
        }
        throw new IllegalArgumentException("no aicc service " + serviceName);
    }
}
