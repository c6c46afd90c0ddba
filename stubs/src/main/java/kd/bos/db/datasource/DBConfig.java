// Stands in for the host's kd.bos.db.datasource.DBConfig: connection settings of one data source.
package kd.bos.db.datasource;

import java.net.URI;

import kd.bos.db.DB;
import kd.bos.db.DBType;

public class DBConfig {
    private final String routeKey;
    private final DBType dbType;
    private final String ip;
    private final int port;
    private final String db;
    private final String user;
    private final String pwd;
    private String url;

    private DBConfig(String routeKey, DBType dbType, String ip, int port, String db, String user, String pwd) {
        this.routeKey = routeKey;
        this.dbType = dbType;
        this.ip = ip;
        this.port = port;
        this.db = db;
        this.user = user;
        this.pwd = pwd;
    }

    public static DBConfig of(String tenantId, String accountId, String routeKey, DBType dbType, String ip, int port,
                              String db, String user, String pwd, Object props, int weight, boolean readOnly) {
        // Tenant, account, properties, weight and read-only flag are dropped here, so only the
        // connection settings are kept.
        return new DBConfig(routeKey, dbType, ip, port, db, user, pwd);
    }

    /** The product's own database, at the URL of the settings. */
    public static DBConfig system(String routeKey) {
        URI uri = URI.create(DB.URL.substring("jdbc:".length()));
        DBConfig cfg = new DBConfig(routeKey, DBType.PostgreSQL, uri.getHost(), uri.getPort(), uri.getPath().substring(1),
                DB.USER, DB.PASSWORD);
        cfg.url = DB.URL;
        return cfg;
    }

    /** Sources with the same sharing id are the same physical database. */
    public String getSharingId() {
        return dbType + "://" + user + "@" + ip + ":" + port + "/" + db;
    }

    public String getRouteKey() {
        return routeKey;
    }

    public DBType getDbType() {
        return dbType;
    }

    public String getUser() {
        return user;
    }

    public String getPwd() {
        return pwd;
    }

    /** JDBC URL of this source. */
    public String getUrl() {
        if (url != null) {
            return url;
        }
        switch (dbType) {
            case MySQL:
                return "jdbc:mysql://" + ip + ":" + port + "/" + db;
            case Oracle:
                return "jdbc:oracle:thin:@//" + ip + ":" + port + "/" + db;
            case SQLServer:
                return "jdbc:sqlserver://" + ip + ":" + port + ";databaseName=" + db;
            case DM:
                return "jdbc:dm://" + ip + ":" + port + "/" + db;
            default:
                return "jdbc:postgresql://" + ip + ":" + port + "/" + db;
        }
    }
}
