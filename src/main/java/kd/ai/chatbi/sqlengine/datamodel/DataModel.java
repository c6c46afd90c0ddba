/*
 * Root of the semantic model: it holds the physical tables, which are the data sources, and the
 * logical tables that queries are written against, and it finds logical tables by name. Physical
 * columns are found through DataModelUtils instead.
 */
package kd.ai.chatbi.sqlengine.datamodel;

import java.util.List;

public class DataModel {

    private String mdlVersion;
    private String description;
    private List<PhysicalTable> physicalTables;
    private List<LogicalTable> logicalTables;

    public String getMdlVersion() {
        return mdlVersion;
    }

    public void setMdlVersion(String mdlVersion) {
        this.mdlVersion = mdlVersion;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<PhysicalTable> getPhysicalTables() {
        return physicalTables;
    }

    public void setPhysicalTables(List<PhysicalTable> physicalTables) {
        this.physicalTables = physicalTables;
    }

    public List<LogicalTable> getLogicalTables() {
        return logicalTables;
    }

    public void setLogicalTables(List<LogicalTable> logicalTables) {
        this.logicalTables = logicalTables;
    }

    /**
     * The logical table of that name, or null.
     */
    public LogicalTable getLogicalTable(String name) {
        // An unset table list behaves like an empty one.
        if (logicalTables == null) {
            return null;
        }
        // Linear scan that returns the first exact, case-sensitive match; tables without a name
        // are skipped, and a null name finds nothing.
        for (LogicalTable table : logicalTables) {
            if (table.getName() != null && table.getName().equals(name)) {
                return table;
            }
        }
        return null;
    }
}
