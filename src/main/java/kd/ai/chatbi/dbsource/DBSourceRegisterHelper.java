/*
 * Registers, destroys and looks up platform data sources by route key; only keys that pass
 * permissionCheck, meaning they start with "cbi_ext_", are registered or destroyed.
 */
package kd.ai.chatbi.dbsource;

import kd.bos.db.DBRoute;
import kd.bos.db.RequestContextInfo;
import kd.bos.db.datasource.DataSourceFactory;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class DBSourceRegisterHelper {

  private static final Log logger = LogFactory.getLog(DBSourceRegisterHelper.class);

  public static DBRoute register(DBConfig dbConfig) {
    // A key that fails the prefix check is rejected with an exception and is never registered, so
    // callers only get a DBRoute for prefixed keys.
    if (permissionCheck(dbConfig.getRouteKey())) {
      DataSourceFactory.registDataSourceIfNotExists(dbConfig.getRouteKey(), dbConfig.getDbType(),
          dbConfig.getIp(), dbConfig.getPort(), dbConfig.getDb(), dbConfig.getUser(),
          dbConfig.getPwd(), dbConfig.getProps());
    } else {
      throw new KDBizException("Route key must start with chatbi.");
    }
    return DBRoute.of(dbConfig.getRouteKey());
  }

  public static void destoryDataSource(String routeKey) {
    // A key without the prefix is skipped silently, with no exception. Destruction is scoped to
    // the tenant and account of the current request.
    if (permissionCheck(routeKey)) {
      RequestContextInfo rci = RequestContextInfo.get();
      DataSourceFactory.destoryDataSource(rci.getTenantId(), routeKey, rci.getAccountId());
    }
  }

  public static boolean permissionCheck(String routeKey) {
    return routeKey.startsWith("cbi_ext_");
  }

  public static boolean dataSourceExists(DBConfig dbConfig) {
    try {
      RequestContextInfo rci = RequestContextInfo.get();
      String sharedRouteKey= DataSourceFactory.getSharedRouteKey(rci.getTenantId(), dbConfig.getRouteKey(), rci.getAccountId());
      // A null shared key means no source is known. Any exception from the lookup is logged and
      // also reported as false.
      if (sharedRouteKey != null) {
        return true;
      }
    } catch (Exception e) {
      logger.error("DataSource not exists,dbConfig : {} ", dbConfig.toString());
      return false;
    }
    return false;
  }
}
