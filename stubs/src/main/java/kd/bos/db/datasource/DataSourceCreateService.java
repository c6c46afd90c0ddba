// Stands in for the host's kd.bos.db.datasource.DataSourceCreateService: the registry of data sources per account.
package kd.bos.db.datasource;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;


public class DataSourceCreateService {
    private static final Map<String, Map<String, DataSourceInfoGroup>> GROUPS = new ConcurrentHashMap<>();

    /** Route keys of the product's own database, registered for every account. */
    private static final String[] SYSTEM_ROUTES = {"aidb", "base", "sys"};

    public static Map<String, DataSourceInfoGroup> getAccountGroupMap(String tenantId, String accountId) {
        return GROUPS.computeIfAbsent(tenantId + "/" + accountId, k -> {
            Map<String, DataSourceInfoGroup> map = new ConcurrentHashMap<>();
            for (String routeKey : SYSTEM_ROUTES) {
                map.put(routeKey, new DataSourceInfoGroup(DBConfig.system(routeKey)));
            }
            return map;
        });
    }
}
