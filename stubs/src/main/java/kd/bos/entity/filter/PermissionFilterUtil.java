// Stands in for the host platform's list permission filters; the stand-in adds none.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserService;

public class PermissionFilterUtil {

    public static List<QFilter> getListPermissionFilters(MainEntityType t, boolean b, String appId, Object x, UserService us) {
        return new ArrayList<>();
    }
}
