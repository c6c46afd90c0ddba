/*
 * Plain bean for one stored column of a physical table, holding its name, type and date format;
 * DataModelUtils.getPhysicalColumn finds it through the table name and the column name.
 */
package kd.ai.chatbi.sqlengine.datamodel;

public class PhysicalColumn {

    private String name;
    private String type;
    private String dateFormat;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }
}
