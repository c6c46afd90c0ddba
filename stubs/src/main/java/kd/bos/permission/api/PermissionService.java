// Stands in for the host platform's permission service interface.
package kd.bos.permission.api;

import java.util.List;

import kd.bos.orm.query.QFilter;

public interface PermissionService {

    QFilter getViewPermFilter(long userId, String appId, String entity);

    QFilter getDataRuleWithoutDim(long userId, String appId, String entity, String permItem, List<Object> x);
}
