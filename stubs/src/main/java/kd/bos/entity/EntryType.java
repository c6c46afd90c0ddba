// Stands in for the host's kd.bos.entity.EntryType: the type of an entry (detail rows) of an entity.
package kd.bos.entity;

public class EntryType extends EntityType {

    public EntryType(String name, String table, String pkColumn, String parentColumn) {
        super(name, table, pkColumn, parentColumn);
    }
}
