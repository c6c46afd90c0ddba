/*
 * Names the configuration tabs of a data model. Each tab's bill key is taken from a
 * DataSourceNDimensionConfigEnum constant, so both enums share one source for these keys.
 */
package kd.ai.chatbi.common.enums;

import java.util.Arrays;
import java.util.Objects;

public enum  DataModelTabEnum {

    /**
     * These keys are read while this enum initializes, so DataSourceNDimensionConfigEnum is
     * initialized before any DataModelTabEnum constant exists.
     */
    AGGREGATION_DATE("aggregationdate", "聚合日期&维度源配置", DataSourceNDimensionConfigEnum.CBI_AGGREGATION_DATE_CONF.getKey()),
    DIMENSION_CONFIG("dimensionconfig", "维度配置", DataSourceNDimensionConfigEnum.CBI_DIMENSION_CONFIG.getKey()),
    METRIC_SEMANTIC_CONFIG("metricsemanticconfig", "指标语义配置", DataSourceNDimensionConfigEnum.SEMENTIC_CONFIG_ALL.getKey()),
    DIMENSION_ATTRIBUTION("dimensionattribution", "维度归因配置", DataSourceNDimensionConfigEnum.DIMENSION_ATTRIBUTION_BILL.getKey()),
    METRIC_TREE("metrictree", "指标树", DataSourceNDimensionConfigEnum.METRIC_TREE_BILL.getKey());

    private final String tabKey;
    private final String captionName;
    private final String billKey;

    DataModelTabEnum(String tabKey, String captionName,String billKey) {
        this.tabKey = tabKey;
        this.billKey = billKey;
        this.captionName=captionName;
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
     * Uses Objects.equals, so a null argument never throws and matches only a null tab key.
     * Returns null when no tab matches.
     */
    public static DataModelTabEnum getByTabKey(String tabKey){
        return Arrays.stream(DataModelTabEnum.values()).filter(tabEnum->Objects.equals(tabEnum.getTabKey(),tabKey)).findFirst().orElse(null);
    }


}
