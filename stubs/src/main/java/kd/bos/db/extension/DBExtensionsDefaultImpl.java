// Stands in for the host's DB extension point: resolves route keys the host does not know itself.
package kd.bos.db.extension;

import java.util.Collections;
import java.util.List;

import kd.bos.db.datasource.DBConfig;

public class DBExtensionsDefaultImpl {

    public List<DBConfig> extendDBConfig(String tenantId, String routeKey, String accountId, boolean useCache) {
        return Collections.emptyList();
    }
}
