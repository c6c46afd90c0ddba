// Stands in for the host's kd.bos.servicehelper.QueryServiceHelper: flat entity queries through the ORM stand-in.
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return query(entity, fields, filters, null);
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
        return ORM.create().query(entity, fields, filters, orderBy, 0);
    }

    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = ORM.create().query(entity, fields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        return queryDataSet(algoKey, entity, fields, filters, orderBy, 0);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy, int top) {
        return ORM.create().queryDataSet(algoKey, entity, fields, filters, orderBy, top);
    }

    public static boolean exists(String entity, Object pk) {
        return exists(entity, new QFilter[]{new QFilter("id", "=", pk)});
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !ORM.create().query(entity, "id", filters, null, 1).isEmpty();
    }
}
