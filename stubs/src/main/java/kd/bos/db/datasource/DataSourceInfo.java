// Stands in for the host's data source info (reached only as DataSourceInfoGroup.getRw()).
package kd.bos.db.datasource;

public class DataSourceInfo {
    private final DBConfig dbConfig;

    public DataSourceInfo(DBConfig dbConfig) {
        this.dbConfig = dbConfig;
    }

    public DBConfig getDBConfig() {
        return dbConfig;
    }
}
