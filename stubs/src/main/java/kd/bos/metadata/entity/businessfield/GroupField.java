// Stands in for the host's kd.bos.metadata.entity.businessfield.GroupField: a grouping field.
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.Field;

public class GroupField extends Field<Object> {
    private String groupTableName;

    public String getGroupTableName() {
        return groupTableName;
    }
}
