// Stands in for the host's kd.bos.metadata.entity.EntryEntity: an entry in an entity's design metadata.
package kd.bos.metadata.entity;

public class EntryEntity extends Entity<Object, Object> {

    public String getEntryPkFieldName() {
        return "fentryid";
    }
}
