/*
 * Extends the platform's DB configuration lookup. Route keys with the cbi_ext_ prefix are served
 * from the account's registered data source groups. If a key is not registered yet, it is
 * registered first from the chatbi_dbconfig_base record whose number equals the key. Every other
 * route key goes to the default implementation.
 */
package kd.bos.db.datasource;

import java.util.Collections;
import java.util.List;

import kd.ai.chatbi.dbsource.DBSourceService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.extension.DBExtensionsDefaultImpl;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CbiDBExtensionsDefaultImpl extends DBExtensionsDefaultImpl {

    private static final Log logger = LogFactory.getLog(CbiDBExtensionsDefaultImpl.class);
    /**
     * One DBSourceService per extension instance, used only for lazy registration.
     */
    private final DBSourceService dbSourceService = new DBSourceService();

    @Override
    public List<DBConfig> extendDBConfig(String tenantId, String routeKey, String accountId, boolean useCache) {

        if (routeKey.startsWith("cbi_ext_")){
            logger.info("加载自定义数据源,routeKey:{}",routeKey);

            // The group map is read, a registration is made if the key is missing, and the map is
            // then read again. That second read is meant to pick up the group the registration
            // added.
            DataSourceInfoGroup dataSourceInfoGroup = DataSourceCreateService.getAccountGroupMap(tenantId, accountId).get(routeKey);
            if (dataSourceInfoGroup == null){
                registerDBSource(routeKey);
            }
            DBConfig dbConfig = DataSourceCreateService.getAccountGroupMap(tenantId, accountId).get(routeKey).getRw().getDBConfig();

            return Collections.singletonList(dbConfig);
        }

        return super.extendDBConfig(tenantId, routeKey, accountId, useCache);
    }

    private void registerDBSource(String routeKey){
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("chatbi_dbconfig_base", new QFilter[]{new QFilter("number", "=", routeKey)});

        // Without a matching configuration record, nothing is registered.
        if (null != dynamicObject){
            dbSourceService.registerDbSource(dynamicObject);
        }
    }

}
