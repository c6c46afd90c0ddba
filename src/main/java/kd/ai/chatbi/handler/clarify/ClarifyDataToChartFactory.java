/*
 * Maps clarification type codes to handler class names and resolves a handler instance on request.
 * A static block copies each ClarifyDataToChartTypeEnum constant's type and service name into
 * serviceMap once, at class load. getHandler then looks the type up, asks TypesContainer for a
 * singleton of the named class, and casts it to ClarifyDataToChartHandler.
 */
package kd.ai.chatbi.handler.clarify;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.ai.chatbi.handler.clarify.impl.IDClarifyDataToChartHandler;
import kd.bos.dataentity.TypesContainer;

/**
 * Chart数据转化Handler工厂
 */
public class ClarifyDataToChartFactory {

    private final static Map<String, String> serviceMap = new ConcurrentHashMap<>();

    static {
        // If two constants shared a type, put would keep the later one's service name.
        Arrays.stream(ClarifyDataToChartTypeEnum.values())
                .forEach(c -> {String s = serviceMap.put(c.getType(), c.getServiceName());});

    }

    private ClarifyDataToChartFactory() {
    }

    /**
     * 根据类型获取Chart数据转化handler
     */
    public static ClarifyDataToChartHandler getHandler(String type) {
        // A null or unregistered type returns null rather than throwing.
        if(null != type && serviceMap.containsKey(type)){
            return (ClarifyDataToChartHandler)TypesContainer.getOrRegisterSingletonInstance(serviceMap.get(type));
        }
        return null;
    }

    enum ClarifyDataToChartTypeEnum{

        I_D_CLARIFY_DATA_TO_CHART("IDClarify", "indicator dimensions指标维度澄清", IDClarifyDataToChartHandler.class.getName());

        private String type;
        private String desc;
        private String serviceName;

        ClarifyDataToChartTypeEnum(String type, String desc, String serviceName){
            this.type = type;
            this.desc = desc;
            this.serviceName = serviceName;
        }

        public String getType() {
            return type;
        }

        public String getDesc() {
            return desc;
        }

        public String getServiceName() {
            return serviceName;
        }
    }
}
