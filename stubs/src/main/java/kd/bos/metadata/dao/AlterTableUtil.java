// Stands in for the host's kd.bos.metadata.dao.AlterTableUtil: a table's columns, from the database (null when there is no such table).
package kd.bos.metadata.dao;

import kd.bos.dataentity.metadata.database.DbMetadataColumn;
import kd.bos.dataentity.metadata.database.DbMetadataTable;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.FieldInfo;

public class AlterTableUtil {

    public static DbMetadataTable getTableSchema(String routeKey, String table) {
        DbMetadataTable t = new DbMetadataTable();
        for (FieldInfo f : DB.getFieldInfo(DBRoute.of(routeKey), table)) {
            t.getColumns().add(new DbMetadataColumn(f.getFieldName()));
        }
        return t.getColumns().isEmpty() ? null : t;
    }
}
