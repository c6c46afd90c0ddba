// Stands in for the host's kd.bos.metadata.entity.commonfield.Field: a field in design metadata.
package kd.bos.metadata.entity.commonfield;

import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;

public class Field<T> extends EntityItem<T> {
    private String fieldName;

    public String getFieldName() {
        return fieldName;
    }

    public String getTableName(Entity<?, ?> e) {
        return e.getTableName();
    }
}
