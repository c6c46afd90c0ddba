// Stands in for the host's kd.bos.servicehelper.BusinessDataServiceHelper: loads whole entity objects through the ORM stand-in.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    /** The objects matching the filters, with all their properties (the field list only narrows what callers read). */
    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return ORM.create().load(entity, filters);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return loadSingle(entity, new QFilter[]{new QFilter("id", "=", pk)});
    }

    public static DynamicObject loadSingle(String entity, QFilter[] filters) {
        DynamicObject[] objects = ORM.create().load(entity, filters);
        return objects.length == 0 ? null : objects[0];
    }

    public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
        return loadSingle(entity, filters);
    }

    /**
     * Reads the store again on every call in this stub, while the host's version can answer from
     * its cache, so a row changed a moment ago is always seen here.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return loadSingle(entity, filters);
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }
}
