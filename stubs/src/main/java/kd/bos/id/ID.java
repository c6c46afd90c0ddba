// Stands in for the host's id service kd.bos.id.ID: ids from a database sequence.
package kd.bos.id;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class ID {

    public static long genLongId() {
        return DB.query(DBRoute.base, "SELECT nextval('t_id_seq')", rs -> {
            rs.next();
            return rs.getLong(1);
        });
    }

    public static String genStringId() {
        return String.valueOf(genLongId());
    }
}
