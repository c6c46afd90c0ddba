// Stands in for the host's kd.bos.dataentity.metadata.database.DbMetadataColumnCollection: the columns of a table.
package kd.bos.dataentity.metadata.database;

import java.util.ArrayList;

public class DbMetadataColumnCollection extends ArrayList<DbMetadataColumn> {
}
