/*
 * Checks whether a ChatBI data source config points at a database already registered for the
 * current account. It returns a user-facing message on a conflict and null otherwise.
 */
package kd.bos.db.datasource;

import java.util.Map;

import kd.bos.db.RequestContextInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class CbiDBConfigHelper {
    private static final Log logger = LogFactory.getLog(CbiDBConfigHelper.class);

    public static String checkSameDataSource(kd.ai.chatbi.dbsource.DBConfig dbConfig){

        try {
            RequestContextInfo rci = RequestContextInfo.get();
            // Converts the config into the platform's DBConfig so its sharing id is computed the
            // same way as for registered data sources.
            DBConfig extDbConfig = DBConfig.of(rci.getTenantId(),rci.getAccountId(),dbConfig.getRouteKey(), dbConfig.getDbType(),
                    dbConfig.getIp(),dbConfig.getPort(),dbConfig.getDb(),dbConfig.getUser(),dbConfig.getPwd(),dbConfig.getProps(),1,false);
            String sharingId = extDbConfig.getSharingId();
            Map<String, DataSourceInfoGroup> accountGroupMap = DataSourceCreateService.getAccountGroupMap(rci.getTenantId(), rci.getAccountId());
            // With no registered data sources there can be no conflict.
            if (null == accountGroupMap || accountGroupMap.isEmpty()) return null;
            for (DataSourceInfoGroup dataSourceInfoGroup : accountGroupMap.values()){
                DBConfig dbConfigTmp = dataSourceInfoGroup.getRw().getDBConfig();
                // A conflict is the same sharing id under a different route key. The same route
                // key is the entry itself being registered again, so it passes.
                if (dbConfigTmp.getSharingId().equals(sharingId) && !dbConfigTmp.getRouteKey().equals(dbConfig.getRouteKey())){
                    // A conflicting route key without the cbi_ext_ prefix belongs to the system,
                    // so registration is refused. Otherwise the message says the data source
                    // already exists.
                    if (!dbConfigTmp.getRouteKey().startsWith("cbi_ext_")) return "不允许注册系统数据源。";
                    return "数据源已存在。";
                }
            }

        }catch (Exception e){
            logger.error("检查数据源失败",e);
        }
        return null;
    }
}
