/*
 * Enumerates the unit options for formatting numbers, each pairing a lowercase key with a
 * localized display label from the di-didc-common resource bundle; getEnum maps a stored key back
 * to its constant.
 */
package kd.ai.chatbi.common.enums.platform;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public enum DigitalFormatUnitEnum {
    NONE("none", new MultiLangEnumBridge("无", "DigitalFormatUnitEnum_0", "di-didc-common")),
    PERCENTAGE("percentage", new MultiLangEnumBridge("百分比（%）", "DigitalFormatUnitEnum_1", "di-didc-common")),
    THOUSANDS("thousands", new MultiLangEnumBridge("千", "DigitalFormatUnitEnum_2", "di-didc-common")),
    TENTHOUSANDS("tenthousands", new MultiLangEnumBridge("万", "DigitalFormatUnitEnum_3", "di-didc-common")),
    MILLIONS("millions", new MultiLangEnumBridge("百万", "DigitalFormatUnitEnum_4", "di-didc-common")),
    AUTO("auto", new MultiLangEnumBridge("自动", "DigitalFormatUnitEnum_5", "di-didc-common"));


    private String key;
    private MultiLangEnumBridge name;

    DigitalFormatUnitEnum(String key, MultiLangEnumBridge name) {
        this.key = key;
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /**
     * Resolves the label through the bridge on every call, so the text follows the current
     * language rather than a cached value.
     */
    public String getName() {
        return name.loadKDString();
    }

    public void setName(MultiLangEnumBridge name) {
        this.name = name;
    }

    /**
     * Upper-cases the key and matches it against constant names, so "thousands" yields THOUSANDS;
     * a null key or an unknown name is caught and yields null.
     */
    public static DigitalFormatUnitEnum getEnum(String key) {
        try {
            return DigitalFormatUnitEnum.valueOf(key.toUpperCase());
        } catch (Exception e) {
            return null;
        }

    }
}
