/*
 * Field data kinds: text, number and date.
 */
package kd.ai.chatbi.common.enums;

public enum FieldTypeEnum {
    TEXT,
    NUM,
    DATE;

    /**
     * Unknown or null names fall back to TEXT instead of null.
     */
    public static FieldTypeEnum getFieldTypeEnum(String fieldType){
        for(FieldTypeEnum fieldTypeEnum : FieldTypeEnum.values()){
            if(fieldTypeEnum.name().equals(fieldType)){
                return fieldTypeEnum;
            }
        }
        return TEXT;
    }
}
