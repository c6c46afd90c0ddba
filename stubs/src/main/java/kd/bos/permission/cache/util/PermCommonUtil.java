// Stands in for the host platform's permission helper; a stored data filter restricts nothing here.
package kd.bos.permission.cache.util;

import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;

public class PermCommonUtil {

    public static QFilter getQFilterFromEntNumFilterCondition(String entity, FilterCondition fc) {
        return new QFilter("id", "is not null", null);
    }
}
