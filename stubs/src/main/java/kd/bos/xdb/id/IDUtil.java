// Stands in for the host's kd.bos.xdb.id.IDUtil: ids from the same database sequence as ID.
package kd.bos.xdb.id;

import kd.bos.id.ID;

public class IDUtil {

    public static long id() {
        return ID.genLongId();
    }
}
