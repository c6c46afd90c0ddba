/*
 * Plain holder binding a logical column to one physical table and column; a LogicalColumn lists
 * these in its mappings.
 */
package kd.ai.chatbi.sqlengine.datamodel;

/**
 * Where a logical column is stored: a column of a physical table. Order ranks the mappings of a
 * measure, lowest first.
 */
public class ColumnMapping {

    private String physicalTable;
    private String physicalColumnName;
    /**
     * Defaults to 0 when never set, so mappings without an order all rank first and tie.
     */
    private int order;

    public String getPhysicalTable() {
        return physicalTable;
    }

    public void setPhysicalTable(String physicalTable) {
        this.physicalTable = physicalTable;
    }

    public String getPhysicalColumnName() {
        return physicalColumnName;
    }

    public void setPhysicalColumnName(String physicalColumnName) {
        this.physicalColumnName = physicalColumnName;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }
}
