/*
 * Ties each agent configuration tab's key to its caption and to the bill key it stands for, so a
 * tab key can be turned into the bill to work with.
 */
package kd.ai.chatbi.common.enums;

import java.util.Arrays;

public enum AgentTabEnum {

    agent_data_config("agentdata", "数据配置", "cbi_agent_dataconfig"),
    agent_biz_data("agentbizdata", "业务查数配置", "cbi_agent_bizdata"),
    agent_role_config("roleconfig","用户身份信息配置","cbi_agent_role_config"),
    agent_base_info("baseinfo", "基本信息", "cbi_agent_baseinfo"),
    agent_advanceSetting("agent_advancesetting","高级配置","cbi_advanced_settings"),
    agent_analysis("agent_analysis","分析框架","cbi_agent_analysis"),
    agent_operations_management("operationsmanagement","运营管理","cbi_agent_management");

    private final String tabKey;
    private final String captionName;
    private final String billKey;

    /**
     * Parameters arrive as key, caption, bill key. The fields are assigned in a different order,
     * which has no effect.
     */
    AgentTabEnum(String tabKey, String captionName, String billKey) {
        this.tabKey = tabKey;
        this.billKey = billKey;
        this.captionName = captionName;
    }

    public String getBillKey() {
        return billKey;
    }

    public String getTabKey() {
        return tabKey;
    }

    public String getCaptionName() {
        return captionName;
    }

    /**
     * Returns the first constant whose tab key equals the argument, or null. A null argument
     * matches nothing, because equals is called on the constant's own key.
     */
    public static AgentTabEnum getByTabKey(String tabKey) {
        return Arrays.stream(AgentTabEnum.values()).filter(tabEnum -> tabEnum.getTabKey().equals(tabKey)).findFirst().orElse(null);
    }


}
