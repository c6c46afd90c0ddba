/*
 * Maps an analysis type string to the class name of the service that runs it. The t-prefixed types
 * use services from the topic package and the a-prefixed types come next. getByType resolves a
 * type string to its constant.
 */
package kd.ai.chatbi.common.enums;

import com.google.common.collect.Lists;

import java.util.List;

import kd.ai.chatbi.service.datanalysis.impl.agent.AAttributionAnalysisService;
import kd.ai.chatbi.service.datanalysis.impl.topic.TAttributionAnalysisService;
import kd.ai.chatbi.service.datanalysis.impl.topic.TDrillDownAnalysisService;
import kd.ai.chatbi.service.datanalysis.impl.topic.TPredictAnalysisService;

public enum DataAnalysisServiceEnum {



    TDA("归因分析Attribution", "tattribution", TAttributionAnalysisService.class.getName()),
    TDD("下砖分析drillDown ", "tdrillDown", TDrillDownAnalysisService.class.getName()),
    TDP("预测分析predict", "tpredict", TPredictAnalysisService.class.getName()),

    ADA("归因分析Attribution", "aattribution", AAttributionAnalysisService.class.getName()),
    /**
     * adrillDown points at the same TDrillDownAnalysisService as tdrillDown, so both types resolve
     * to one service class.
     */
    ADD("下砖分析drillDown ", "adrillDown", TDrillDownAnalysisService.class.getName());

    private String desc;
    private String type;
    private String serviceName;

    DataAnalysisServiceEnum(String desc, String type, String serviceName) {
        this.desc = desc;
        this.type = type;
        this.serviceName = serviceName;
    }

    /**
     * Holds only "adrillDown". An enum's static fields are initialized after its constants, so ADD
     * is already set up when this line runs.
     */
    public static List<String> agentAnalysis= Lists.newArrayList(ADD.getType());

    public String getDesc() {
        return desc;
    }

    public String getType() {
        return type;
    }

    public String getServiceName() {
        return serviceName;
    }

    /**
     * Exact, case-sensitive scan over the type codes: "tpredict" gives TDP, while null or an
     * unknown type gives null.
     */
    public static DataAnalysisServiceEnum getByType(String type) {
        for (DataAnalysisServiceEnum dataAnalysisServiceEnum : DataAnalysisServiceEnum.values()) {
            if (dataAnalysisServiceEnum.getType().equals(type)) {
                return dataAnalysisServiceEnum;
            }
        }
        return null;
    }




}
