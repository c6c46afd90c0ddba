/*
 * Static lookup of a physical column by table name and column name over the model's physical table
 * list.
 */
package kd.ai.chatbi.sqlengine.datamodel;

public final class DataModelUtils {

    private DataModelUtils() {
    }

    /**
     * The column of the named physical table, or null when the table or the column is unknown.
     */
    public static PhysicalColumn getPhysicalColumn(DataModel dataModel, String physicalTableName, String columnName) {
        if (dataModel == null || dataModel.getPhysicalTables() == null) {
            return null;
        }
        // Tables are matched by exact name, and each table of that name is searched in turn, so
        // the first matching column wins; tables without columns are passed over.
        for (PhysicalTable table : dataModel.getPhysicalTables()) {
            if (table.getName().equals(physicalTableName) && table.getColumns() != null) {
                for (PhysicalColumn column : table.getColumns()) {
                    if (column.getName() != null && column.getName().equals(columnName)) {
                        return column;
                    }
                }
            }
        }
        return null;
    }
}
