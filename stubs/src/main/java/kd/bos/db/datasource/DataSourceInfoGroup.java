// Stands in for the host's kd.bos.db.datasource.DataSourceInfoGroup: the read-write source of a route.
package kd.bos.db.datasource;

public class DataSourceInfoGroup {
    private final DataSourceInfo rw;

    public DataSourceInfoGroup(DBConfig dbConfig) {
        this.rw = new DataSourceInfo(dbConfig);
    }

    public DataSourceInfo getRw() {
        return rw;
    }
}
