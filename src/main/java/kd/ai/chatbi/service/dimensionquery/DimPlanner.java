/*
 * Holds the inputs for planning a dimension query. The constructor keeps the caller's query struct
 * and pulls the data model and logical table from the context. It stores the result of copy() as
 * the struct that planning works on.
 */
package kd.ai.chatbi.service.dimensionquery;

import kd.ai.chatbi.sqlengine.api.QueryContext;
import kd.ai.chatbi.sqlengine.datamodel.DataModel;
import kd.ai.chatbi.sqlengine.datamodel.LogicalTable;
import kd.ai.chatbi.sqlengine.sql.common.QueryStruct;
import kd.ai.chatbi.sqlengine.sql.planning.PlanNode;
import kd.ai.chatbi.sqlengine.sql.planning.Planner;

public class DimPlanner implements Planner {

    final QueryContext queryContext;
    final DataModel dataModel;
    final LogicalTable logicalTable;
    final QueryStruct originalQueryStruct;
    /**
     * 原始 QueryStruct 的副本
     */
    final QueryStruct queryStruct;

    public DimPlanner(QueryStruct queryStruct, QueryContext queryContext) {
        this.originalQueryStruct = queryStruct;
        this.queryContext = queryContext;
        this.dataModel = queryContext.getDataModel();
        this.logicalTable = queryContext.getLogicalTable();
        this.queryStruct = rewriteQueryStruct(queryContext, queryStruct);
    }

    /**
     * Returns queryStruct.copy(), so the working struct is a separate reference from
     * originalQueryStruct.
     */
    private QueryStruct rewriteQueryStruct(QueryContext queryContext, QueryStruct queryStruct) {
        return queryStruct.copy();
    }

    @Override
    public PlanNode plan() {
        return null;
    }

}
