// Stands in for the host's kd.bos.metadata.entity.businessfield.MulBasedataField: a multi-select reference field.
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.Field;

public class MulBasedataField extends Field<Object> {
    private String tableName;

    public String getTableName() {
        return tableName;
    }
}
