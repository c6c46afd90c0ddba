// Stands in for the host's kd.bos.dataentity.metadata.database.DbMetadataColumn: a table column.
package kd.bos.dataentity.metadata.database;

public class DbMetadataColumn {
    private final String name;

    public DbMetadataColumn(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
