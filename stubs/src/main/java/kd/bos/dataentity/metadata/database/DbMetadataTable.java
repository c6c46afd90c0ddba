// Stands in for the host's kd.bos.dataentity.metadata.database.DbMetadataTable: a table with its columns.
package kd.bos.dataentity.metadata.database;

public class DbMetadataTable {
    private final DbMetadataColumnCollection columns = new DbMetadataColumnCollection();

    public DbMetadataColumnCollection getColumns() {
        return columns;
    }
}
