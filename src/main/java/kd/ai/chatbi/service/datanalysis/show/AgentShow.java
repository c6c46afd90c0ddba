/*
 * Attaches agent analysis options to a generation request. Each helper gets its analysis service
 * by name from ServiceFactory and asks it whether the chat data model meets its conditions.
 * Attribution checks only the data model, while drill-down also passes the request itself.
 */
package kd.ai.chatbi.service.datanalysis.show;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import kd.ai.chatbi.common.entity.ChatDataModel;
import kd.ai.chatbi.common.vo.GenerateParamVO;
import kd.ai.chatbi.service.datanalysis.impl.agent.AAttributionAnalysisService;
import kd.ai.chatbi.service.datanalysis.impl.agent.ADrillDownAnalysisService;
import kd.ai.chatbi.servicehelper.ServiceFactory;

public class AgentShow {

    public static void addAttribution(GenerateParamVO param, ChatDataModel chatDataModel) {
        AAttributionAnalysisService aAttributionAnalysisService = (AAttributionAnalysisService) ServiceFactory.getService(
                "AAttributionAnalysisService");
        Map<String, Object> dataMap = aAttributionAnalysisService.checkAnalysisCondition(chatDataModel);
        if (dataMap != null) {
            // When the request has no extra map, a new HashMap is used. putAll lets the service's
            // keys overwrite existing entries with the same key, and a null check result leaves
            // the request untouched.
            Map<String, Object> extra = Optional.ofNullable(param.getExtra()).orElseGet(HashMap::new);
            extra.putAll(dataMap);
            param.setExtra(extra);
        }
    }

    public static void addADrillDown(GenerateParamVO param, ChatDataModel chatDataModel) {
        ADrillDownAnalysisService aDrillDownAnalysisService = (ADrillDownAnalysisService) ServiceFactory.getService(
                "ADrillDownAnalysisService");
        Map<String, Object> dataMap = aDrillDownAnalysisService.checkAnalysisCondition(param, chatDataModel);
        if (dataMap != null) {
            Map<String, Object> extra = Optional.ofNullable(param.getExtra()).orElseGet(HashMap::new);
            extra.putAll(dataMap);
            param.setExtra(extra);
        }
    }
    
}
