// Stands in for the host platform's service registry; the permission service allows everything (a new match-all
// filter per call, as callers add to it in place), except view rights to users listed in setting chatbi.viewDeniedUsers.
package kd.bos.service;

import java.util.Arrays;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.PermissionService;

public class ServiceFactory {

    private static final PermissionService PERMISSION = new PermissionService() {
        @Override
        public QFilter getViewPermFilter(long userId, String appId, String entity) {
            boolean denied = Arrays.asList(System.getProperty("chatbi.viewDeniedUsers", "").split(",")).contains(String.valueOf(userId));
            return denied ? new QFilter("id", "is null", null) : new QFilter("id", "is not null", null);
        }

        @Override
        public QFilter getDataRuleWithoutDim(long userId, String appId, String entity, String permItem, List<Object> x) {
            return new QFilter("id", "is not null", null);
        }
    };

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> c) {
        if (c == PermissionService.class) {
            return (T) PERMISSION;
        }
        // Only the permission service is served here; asking for any other class throws, whereas
        // the host's factory also hands out its other registered services.
        throw new IllegalArgumentException("no host service " + c.getName());
    }
}
