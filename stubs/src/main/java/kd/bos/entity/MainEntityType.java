// Stands in for the host's kd.bos.entity.MainEntityType: the runtime type of an entity (header) with all its entries.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class MainEntityType extends EntityType {

    public MainEntityType(String name, String table) {
        super(name, table, "fid", null);
    }

    public String getDBRouteKey() {
        // Always "aidb" here, whatever the entity, while the host returns the route key in the
        // entity's metadata.
        return "aidb";
    }

    public IDataEntityProperty findProperty(String name) {
        return getProperty(name);
    }

    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        collect(this, all);
        return all;
    }

    private static void collect(EntityType type, Map<String, EntityType> all) {
        all.put(type.getName(), type);
        for (EntityType entry : type.getEntries().values()) {
            collect(entry, all);
        }
    }

    public String getAppId() {
        return "chatbi";
    }
}
