/*
 * Maps the two supported business model types to their display name and card icon. Lookups go by
 * the type string.
 */
package kd.ai.chatbi.common.enums;

import java.util.Arrays;

public enum ModelTypeIconEnum {

    //经营数据模型的文字描述  、模型类型、模型卡片icon
    BILL_FORM("单据", "BillFormModel", ""),
    BASE_FORM("基础资料", "BaseFormModel", "");

    private  String name;
    private  String type;
    private  String icon;

    ModelTypeIconEnum(String name,String type,String icon) {
        this.name = name;
        this.type = type;
        this.icon = icon;
    }

    /**
     * Matches by the stored type against the argument, so a null or unknown type returns false
     * instead of throwing.
     */
    public static Boolean isSupport(String type){
        for (ModelTypeIconEnum modelTypeIconEnum : ModelTypeIconEnum.values()) {
            if(modelTypeIconEnum.type.equals(type)){
                return true;
            }
        }

        return false;
    }

    /**
     * findFirst().get() throws NoSuchElementException for an unsupported type, so check isSupport
     * first.
     */
    public static String getIconByType(String type){
        return Arrays.stream(ModelTypeIconEnum.values()).filter(e -> e.type.equals(type)).findFirst().get().icon;
    }

    public static String getNameByType(String type){
        return Arrays.stream(ModelTypeIconEnum.values()).filter(e -> e.type.equals(type)).findFirst().get().name;
    }


}
