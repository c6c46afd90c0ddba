// Stands in for the host's kd.bos.db.datasource.DataSourceFactory: registers and drops dynamic data sources.
package kd.bos.db.datasource;

import kd.bos.db.DB;
import kd.bos.db.DBType;
import kd.bos.db.RequestContextInfo;

public class DataSourceFactory {

    public static String getSharedRouteKey(String tenantId, String routeKey, String accountId) {
        return DataSourceCreateService.getAccountGroupMap(tenantId, accountId).containsKey(routeKey) ? routeKey : null;
    }

    public static void registDataSourceIfNotExists(String routeKey, DBType dbType, String ip, int port, String db,
                                                   String user, String pwd, Object props) {
        RequestContextInfo rci = RequestContextInfo.get();
        DataSourceCreateService.getAccountGroupMap(rci.getTenantId(), rci.getAccountId()).computeIfAbsent(routeKey,
                k -> new DataSourceInfoGroup(DBConfig.of(rci.getTenantId(), rci.getAccountId(), routeKey, dbType, ip, port,
                        db, user, pwd, props, 1, false)));
    }

    public static void destoryDataSource(String tenantId, String routeKey, String accountId) {
        DataSourceInfoGroup group = DataSourceCreateService.getAccountGroupMap(tenantId, accountId).remove(routeKey);
        if (group != null) {
            DB.closeConnections(group.getRw().getDBConfig());
        }
    }
}
