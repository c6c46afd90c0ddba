// Stands in for the host's kd.bos.servicehelper.DBServiceHelper: global ids from the id sequence.
package kd.bos.servicehelper;

import kd.bos.id.ID;

public class DBServiceHelper {

    public static long genGlobalLongId() {
        return ID.genLongId();
    }
}
