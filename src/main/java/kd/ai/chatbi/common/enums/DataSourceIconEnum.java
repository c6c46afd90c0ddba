/*
 * Pairs each data source kind with a source type code and the path of its icon image.
 */
package kd.ai.chatbi.common.enums;

public enum DataSourceIconEnum {

    /**
     * Type codes repeat. The three database sources all use "5" and the two upload sources use
     * "2", so a type code alone cannot pick a single icon.
     */
    BIZ_SOURCE("4","/kingdee/chatbi/images/pc/other/biz_source.png"),
    MYSQL_SOURCE("5","/kingdee/chatbi/images/pc/other/mysql_source.png"),
    PGSQL_SOURCE("5","/kingdee/chatbi/images/pc/other/pgsql_source.png"),
    ORACLE_SOURCE("5","/kingdee/chatbi/images/pc/other/oracle_source.png"),
    ODS_UPLOAD_SOURCE("2","/kingdee/chatbi/images/pc/other/ods_upload_source.png"),
    EXCEL_SOURCE("2","/kingdee/chatbi/images/pc/other/excel_source.png");;

    private final String sourceType;
    private final String iconPath;

    DataSourceIconEnum(String sourceType, String iconPath) {
        this.sourceType = sourceType;
        this.iconPath = iconPath;
    }

    public String getSourceType() {
        return sourceType;
    }

    public String getIconPath() {
        return iconPath;
    }
}
