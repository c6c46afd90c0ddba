// Stands in for the host's kd.bos.db.DBType: database kinds with the numeric code stored in data source rows.
package kd.bos.db;

public enum DBType {
    MySQL(1), Oracle(2), SQLServer(3), PostgreSQL(4), DM(5);

    private final int value;

    DBType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
