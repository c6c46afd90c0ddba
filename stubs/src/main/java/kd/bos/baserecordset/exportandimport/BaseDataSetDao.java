// Stands in for the host's kd.bos.baserecordset.exportandimport.BaseDataSetDao: reads rows by id for export.
package kd.bos.baserecordset.exportandimport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class BaseDataSetDao {

    /** One Object[] of the given fields per row whose pkField is among the ids. */
    public static List<Object> getItemsByIds(DBRoute route, String table, List<String> fields, List<String> ids, String pkField) {
        if (ids.isEmpty()) {
            return new ArrayList<>();
        }
        String sql = "SELECT " + String.join(",", fields) + " FROM " + table + " WHERE " + pkField + " IN ("
                + String.join(",", Collections.nCopies(ids.size(), "?")) + ")";
        return DB.query(route, sql, ids.toArray(), rs -> {
            List<Object> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] row = new Object[fields.size()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                rows.add(row);
            }
            return rows;
        });
    }
}
