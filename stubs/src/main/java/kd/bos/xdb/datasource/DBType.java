// Stands in for the host's kd.bos.xdb.datasource.DBType: SQL dialects KSQL is translated into.
package kd.bos.xdb.datasource;

public enum DBType {
    mysql, postgresql, oracle, sqlserver, dm
}
