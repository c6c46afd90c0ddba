/*
 * Lists the tabs of a data model's semantic info page, pairing each tab key with a caption and a
 * bill key. Only the risk-warning tab has a non-empty bill key.
 */
package kd.ai.chatbi.common.enums;

import java.util.Arrays;

public enum DataModelSemanticInfoTabEnum {

    INDICATOR_INFO("indicatorinfo","指标信息",""),
    RISK_WARN("riskwarn", "预警配置", "cbi_dm_riskwarn"),
    RELATED_DIMENSIONS("relateddimensions", "关联维度", ""),
    INDICATORS_SOURCE("indicatorssource", "指标来源", "");

    private final String tabKey;
    private final String captionName;
    private final String billKey;

    DataModelSemanticInfoTabEnum(String tabKey, String captionName, String billKey) {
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
     * Returns the first constant whose key equals the argument, or null. Callers get an empty bill
     * key from three of the four tabs.
     */
    public static DataModelSemanticInfoTabEnum getByTabKey(String tabKey) {
        return Arrays.stream(DataModelSemanticInfoTabEnum.values()).filter(tabEnum -> tabEnum.getTabKey().equals(tabKey)).findFirst().orElse(null);
    }
}
