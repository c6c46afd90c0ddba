// Stands in for the host's kd.bos.baserecordset.exportandimport.BaseDataSetDao: reads rows by id for export.
package kd.bos.baserecordset.exportandimport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class BaseDataSetDao {

    /** One map per row whose pkField is among the ids: each given field to its value as text (null stays null). */
    public static List<Object> getItemsByIds(DBRoute route, String table, List<String> fields, List<String> ids, String pkField) {
        if (ids.isEmpty()) {
            return new ArrayList<>();
        }
        String sql = "SELECT " + String.join(",", fields) + " FROM " + table + " WHERE " + pkField + " IN ("
                + String.join(",", Collections.nCopies(ids.size(), "?")) + ")";
        return DB.query(route, sql, ids.toArray(), rs -> {
            List<Object> rows = new ArrayList<>();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 0; i < fields.size(); i++) {
                    row.put(fields.get(i), rs.getString(i + 1));
                }
                rows.add(row);
            }
            return rows;
        });
    }
}
