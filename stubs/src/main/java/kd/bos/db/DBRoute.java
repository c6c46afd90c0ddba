// Stands in for the host's kd.bos.db.DBRoute: names the data source a statement runs on.
package kd.bos.db;

public class DBRoute {
    public static final DBRoute base = new DBRoute("base");

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    public String getRouteKey() {
        return routeKey;
    }

    @Override
    public String toString() {
        return routeKey;
    }
}
