/*
 * Named set of logical columns that queries are written against; DataModel.getLogicalTable finds
 * the table by name and getColumn finds its columns.
 */
package kd.ai.chatbi.sqlengine.datamodel;

import java.util.List;

/**
 * The table the logical SQL is written against; its columns map onto physical tables.
 */
public class LogicalTable {

    private String name;
    private String description;
    private List<LogicalColumn> columns;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<LogicalColumn> getColumns() {
        return columns;
    }

    public void setColumns(List<LogicalColumn> columns) {
        this.columns = columns;
    }

    /**
     * The column of that name, or null.
     */
    public LogicalColumn getColumn(String name) {
        // A null name or an unset column list gives null rather than failing.
        if (name == null || columns == null) {
            return null;
        }
        // The first exact, case-sensitive match wins; columns without a name never match, because
        // name is known to be non-null here.
        for (LogicalColumn column : columns) {
            if (name.equals(column.getName())) {
                return column;
            }
        }
        return null;
    }
}
