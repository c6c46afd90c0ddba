// Stands in for the host's kd.bos.metadata.entity.SubEntryEntity: a sub-entry in an entity's design metadata.
package kd.bos.metadata.entity;

public class SubEntryEntity extends EntryEntity {
    private String parentId;

    public String getParentId() {
        return parentId;
    }
}
