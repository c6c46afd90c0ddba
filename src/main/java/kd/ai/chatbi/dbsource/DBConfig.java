/*
 * Holds the connection settings of one external data source: a route key, the database type, host
 * address and port, database name, user, password and extra properties. All fields are final and
 * set once in the constructor, so an instance never changes after it is built.
 */
package kd.ai.chatbi.dbsource;

import kd.bos.db.DBType;

/**
 * 外部数据源的连接配置
 */
public class DBConfig {

    private final String routeKey;
    private final DBType dbType;
    private final String ip;
    private final int port;
    private final String db;
    private final String user;
    private final String pwd;
    /**
     * Typed as Object and stored as passed; this class never reads it.
     */
    private final Object props;

    public DBConfig(String routeKey, DBType dbType, String ip, int port, String db, String user, String pwd, Object props) {
        this.routeKey = routeKey;
        this.dbType = dbType;
        this.ip = ip;
        this.port = port;
        this.db = db;
        this.user = user;
        this.pwd = pwd;
        this.props = props;
    }

    public String getRouteKey() {
        return routeKey;
    }

    public DBType getDbType() {
        return dbType;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    public String getDb() {
        return db;
    }

    public String getUser() {
        return user;
    }

    public String getPwd() {
        return pwd;
    }

    public Object getProps() {
        return props;
    }

    /**
     * 不含密码
     */
    @Override
    public String toString() {
        // Only the password is masked, and props is left out entirely; getPwd still returns the
        // plain value.
        return "DBConfig{routeKey=" + routeKey + ", dbType=" + dbType + ", ip=" + ip + ", port=" + port
                + ", db=" + db + ", user=" + user + ", pwd=******}";
    }
}
