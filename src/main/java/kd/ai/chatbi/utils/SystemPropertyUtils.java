/*
 * Reads the tenant id from the current RequestContext and looks up the system property named
 * "tenantId.key" first. If that is unset it looks up the plain key, and if both are unset it
 * returns the default.
 */
package kd.ai.chatbi.utils;

import kd.bos.context.RequestContext;

/**
 * 按租户读取系统属性：先取 "租户id.键"，再取 "键"
 */
public class SystemPropertyUtils {

    private SystemPropertyUtils() {
    }

    public static String getPropertyByTenant(String key) {
        return getPropertyByTenant(key, null);
    }

    public static String getPropertyByTenant(String key, String defaultValue) {
        RequestContext context = RequestContext.get();
        // Without a request context or with an empty tenant id, only the plain key is read.
        String tenantId = context == null ? null : context.getTenantId();
        String value = null;
        if (tenantId != null && !tenantId.isEmpty()) {
            value = System.getProperty(tenantId + "." + key);
        }
        // For example, with tenant "t1" and key "k", "t1.k" is tried first and "k" only if "t1.k"
        // is unset.
        if (value == null) {
            value = System.getProperty(key);
        }
        return value == null ? defaultValue : value;
    }
}
