// Stands in for the host's save operation kd.bos.servicehelper.operation.SaveServiceHelper: writes objects through the ORM stand-in.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] objs) {
        ORM orm = ORM.create();
        for (DynamicObject obj : objs) {
            orm.save(obj);
        }
        return objs;
    }

    public static void update(DynamicObject obj) {
        save(new DynamicObject[]{obj});
    }
}
