// Stands in for the host platform's permission service; it allows (admin per setting chatbi.admin, default true).
package kd.bos.servicehelper.permission;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PermissionServiceHelper {

    public static boolean checkPermission(long userId, String appId, String entity, String perm) {
        return true;
    }

    /**
     * Always an empty set in this stub, where the host returns the roles the user holds.
     */
    public static Set<String> getRolesByUser(long userId) {
        return new HashSet<>();
    }

    public static boolean isAdminUser(long userId) {
        return Boolean.parseBoolean(System.getProperty("chatbi.admin", "true"));
    }

    public static boolean isSuperUser(long userId) {
        return isAdminUser(userId);
    }

    /**
     * Assigns nothing here and still reports success, whereas the host records the role
     * assignment.
     */
    public static boolean userAssignRole(Long roleId, String x, Map<Long, List<String>> a, Map<Long, Boolean> b, boolean c) {
        return true;
    }
}
