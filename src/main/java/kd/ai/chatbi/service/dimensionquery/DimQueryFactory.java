/*
 * Builds a DimQueryEngine from a query context, a parsed query, its SQL text and extra options,
 * passing them through unchanged.
 */
package kd.ai.chatbi.service.dimensionquery;

import java.util.Map;

import kd.ai.chatbi.sqlengine.api.QueryContext;
import kd.ai.chatbi.sqlengine.sql.common.QueryStruct;

public class DimQueryFactory {

    public static DimQueryEngine createDimQueryEngine(QueryContext queryContext, QueryStruct queryStruct, String sql,
                                                      Map<String, Object> extendParams) {
        return new DimQueryEngine(queryContext, queryStruct, sql, extendParams);
    }
}
