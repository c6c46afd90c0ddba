// Stands in for the host platform's user maintenance: users written to t_sec_user, always enabled, the main org comes from setting chatbi.orgId.
package kd.bos.servicehelper.user;

import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.model.UserParam;

public class UserServiceHelper {

    /** Writes each user (id, number, name, phone, email of its data map) to the host's user table. */
    public static void addOrUpdate(List<UserParam> users) {
        for (UserParam u : users) {
            Map<String, Object> d = u.getDataMap();
            DB.execute(DBRoute.base, "/*dialect*/INSERT INTO t_sec_user (fid, fnumber, fname, fphone, femail) VALUES (?, ?, ?, ?, ?) "
                    + "ON CONFLICT (fid) DO UPDATE SET fnumber = EXCLUDED.fnumber, fname = EXCLUDED.fname, fphone = EXCLUDED.fphone, "
                    + "femail = EXCLUDED.femail", new Object[]{u.getCustomUserId(), d.get("number"), d.get("name"), d.get("phone"), d.get("email")});
        }
    }

    /**
     * Empty in this stub, so no user is enabled by it, unlike the host, which enables the given
     * users; isUserEnable answers true regardless.
     */
    public static void enable(List<UserParam> users) {
    }

    public static long getUserMainOrgId(long userId) {
        return Long.getLong("chatbi.orgId", 100000L);
    }

    public static boolean isUserEnable(long userId) {
        return true;
    }
}
