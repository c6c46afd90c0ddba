// Stands in for the host's kd.bos.db.FieldInfo: one column of a table, from JDBC metadata.
package kd.bos.db;

public class FieldInfo {
    private final String fieldName;
    private final int jdbcDataType;
    private final String dataType;

    public FieldInfo(String fieldName, int jdbcDataType, String dataType) {
        this.fieldName = fieldName;
        this.jdbcDataType = jdbcDataType;
        this.dataType = dataType;
    }

    public String getFieldName() {
        return fieldName;
    }

    public int getJDBCDataType() {
        return jdbcDataType;
    }

    public String getDataType() {
        return dataType;
    }

    @Override
    public String toString() {
        return fieldName + " " + dataType;
    }
}
