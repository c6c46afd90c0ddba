/*
 * Lists the data source kinds with their code strings. getByValue maps a stored code back to its
 * constant.
 */
package kd.ai.chatbi.common.enums;

import java.util.Arrays;

public enum   SourceTypeEnum {
    ODS_SOURCE("2"), //ODS层
    FORM_PAGE("4"),//本地单据&文件
    EXTERNAL_SOURCE("5"),//外部数据源
    TRD_SOURCE("6"),//TRD数据源
    TRD_SOURCE_DATA_CLOUD("7");//TRD数据源 & 数据云



    private final String value;
    SourceTypeEnum(String value){
        this.value = value;
    }

    public String getValue() {
        return value;
    }


    /**
     * Exact string match. A null or undefined code such as "1" or "3" returns null rather than
     * throwing.
     */
    public static SourceTypeEnum getByValue(String value){
        return Arrays.stream(SourceTypeEnum.values()).filter(sourceTypeEnum -> sourceTypeEnum.getValue().equals(value)).findFirst().orElse(null);
    }
}
