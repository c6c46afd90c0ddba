/*
 * Bundles what one query run needs and is built once through Builder: the builder collects the
 * model, level, properties and per-table executors, and build copies the two maps into the
 * context. After that only properties can change, through setProperty, while executors are looked
 * up by physical table name during execution.
 */
package kd.ai.chatbi.sqlengine.api;

import java.util.HashMap;
import java.util.Map;

import kd.ai.chatbi.sqlengine.datamodel.DataModel;
import kd.ai.chatbi.sqlengine.datamodel.LogicalTable;
import kd.ai.chatbi.sqlengine.execute.PhysicalSqlExecutor;
import kd.ai.chatbi.sqlengine.sql.parser.SqlParser;

/**
 * What one query runs with: the data model, the date level, the executor of each physical table
 * and free properties shared with the executors.
 */
public class QueryContext {

    private final DataModel dataModel;
    private final QueryAggLevel queryAggLevel;
    private final Map<String, Object> properties;
    private final Map<String, PhysicalSqlExecutor> physicalSqlExecutors;
    /**
     * One parser per context, created with it; QueryEngine parses both the statement and
     * calculated expressions through it.
     */
    private final SqlParser sqlParser = new SqlParser();

    private QueryContext(Builder builder) {
        this.dataModel = builder.dataModel;
        this.queryAggLevel = builder.queryAggLevel;
        // Copies, so builder changes after build do not reach this context, and contexts built
        // from one builder do not share property maps.
        this.properties = new HashMap<>(builder.properties);
        this.physicalSqlExecutors = new HashMap<>(builder.physicalSqlExecutors);
    }

    public static Builder builder() {
        return new Builder();
    }

    public DataModel getDataModel() {
        return dataModel;
    }

    /**
     * The logical table queries are written against: the model's first.
     */
    public LogicalTable getLogicalTable() {
        // Null when there is no model or it has no logical table.
        if (dataModel == null || dataModel.getLogicalTables() == null || dataModel.getLogicalTables().isEmpty()) {
            return null;
        }
        return dataModel.getLogicalTables().get(0);
    }

    public QueryAggLevel getQueryAggLevel() {
        return queryAggLevel;
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }

    public void setProperty(String name, Object value) {
        properties.put(name, value);
    }

    public SqlParser getSqlParser() {
        return sqlParser;
    }

    public PhysicalSqlExecutor getPhysicalSqlExecutor(String physicalTableName) {
        // Null when no executor was registered under the name; the lookup is exact, case included.
        return physicalSqlExecutors.get(physicalTableName);
    }

    public static class Builder {
        private DataModel dataModel;
        private QueryAggLevel queryAggLevel;
        private final Map<String, Object> properties = new HashMap<>();
        private final Map<String, PhysicalSqlExecutor> physicalSqlExecutors = new HashMap<>();

        public Builder dataModel(DataModel dataModel) {
            this.dataModel = dataModel;
            return this;
        }

        public Builder queryAggLevel(QueryAggLevel queryAggLevel) {
            this.queryAggLevel = queryAggLevel;
            return this;
        }

        public Builder properties(Map<String, Object> properties) {
            // A null map is ignored; repeated calls merge, and later values win per key.
            if (properties != null) {
                this.properties.putAll(properties);
            }
            return this;
        }

        public Builder physicalSqlExecutor(String physicalTableName, PhysicalSqlExecutor executor) {
            // Registering the same table name again replaces the earlier executor.
            physicalSqlExecutors.put(physicalTableName, executor);
            return this;
        }

        public QueryContext build() {
            return new QueryContext(this);
        }
    }
}
