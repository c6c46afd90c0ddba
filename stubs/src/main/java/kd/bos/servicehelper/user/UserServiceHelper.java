// Stands in for the host platform's user maintenance; users are always enabled, the main org comes from setting chatbi.orgId.
package kd.bos.servicehelper.user;

import java.util.List;

import kd.bos.permission.model.UserParam;

public class UserServiceHelper {

    public static void addOrUpdate(List<UserParam> users) {
    }

    public static void enable(List<UserParam> users) {
    }

    public static long getUserMainOrgId(long userId) {
        return Long.getLong("chatbi.orgId", 100000L);
    }

    public static boolean isUserEnable(long userId) {
        return true;
    }
}
