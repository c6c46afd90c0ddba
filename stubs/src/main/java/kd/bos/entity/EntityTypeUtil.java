// Stands in for the host's kd.bos.entity.EntityTypeUtil: the filterable columns of an entity.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class EntityTypeUtil {

    /** One map per property of the entity and its entries: entryEntity (owning type), fieldName, caption. */
    public List<Map<String, Object>> getFilterColumns(MainEntityType type) {
        List<Map<String, Object>> columns = new ArrayList<>();
        for (EntityType t : type.getAllEntities().values()) {
            for (IDataEntityProperty p : t.getProperties()) {
                Map<String, Object> column = new HashMap<>();
                column.put("entryEntity", t.getName());
                column.put("fieldName", p.getName());
                column.put("caption", p.getDisplayName().getLocaleValue());
                columns.add(column);
            }
        }
        return columns;
    }
}
