/*
 * Contract for running one flattened QueryStruct against a data source and returning its rows as a
 * DataSet.
 */
package kd.ai.chatbi.sqlengine.execute;

import kd.ai.chatbi.sqlengine.api.QueryContext;
import kd.ai.chatbi.sqlengine.sql.common.QueryStruct;
import kd.bos.algo.DataSet;

/**
 * Runs one physical query (table name = data source id, identifiers = physical column names)
 * against its data source.
 */
public interface PhysicalSqlExecutor {

    DataSet execute(QueryStruct queryStruct, QueryContext queryContext);

    /**
     * Executors that only select and filter override this with SIMPLE; otherwise FULL is assumed.
     */
    default PhysicalSqlExecutorCapability getCapability() {
        return PhysicalSqlExecutorCapability.FULL;
    }
}
