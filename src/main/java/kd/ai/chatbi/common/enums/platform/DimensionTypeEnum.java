/*
 * Enumerates the two dimension kinds, a date-period dimension and an ordinary one, each with an
 * upper-case key and a localized label; unlike the unit enum, it offers no lookup from key to
 * constant.
 */
package kd.ai.chatbi.common.enums.platform;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public enum DimensionTypeEnum {
    DATE("DATE",new MultiLangEnumBridge("周期","DimensionTypeEnum_0","di-didc-common")),
    ACQUIESCE("ACQUIESCE",new MultiLangEnumBridge("普通","DimensionTypeEnum_1","di-didc-common"));
    private String key;
    private MultiLangEnumBridge name;

    DimensionTypeEnum(String key, MultiLangEnumBridge name) {
        this.key = key;
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name.loadKDString();
    }

    public void setName(MultiLangEnumBridge name) {
        this.name = name;
    }

}
