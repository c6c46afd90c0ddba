// Stands in for the host's kd.bos.entity.EntityType: an entity or entry type with its table, key columns and entries.
package kd.bos.entity;

import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;

public class EntityType extends DynamicObjectType {
    private final String table;
    private final String pkColumn;
    private final String parentColumn;
    private EntityType parent;
    private final Map<String, EntityType> entries = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public EntityType(String name, String table, String pkColumn, String parentColumn) {
        super(name);
        this.table = table;
        this.pkColumn = pkColumn;
        this.parentColumn = parentColumn;
    }

    /** The table of the type. */
    public String getAlias() {
        return table;
    }

    public EntityType getParent() {
        return parent;
    }

    /** The column holding the row id (property "id"). */
    public String getPkColumn() {
        return pkColumn;
    }

    /** The column holding the id of the parent row (entries), or null. */
    public String getParentColumn() {
        return parentColumn;
    }

    /** The entries directly under this type, by name. */
    public Map<String, EntityType> getEntries() {
        return entries;
    }

    public void addEntry(EntityType entry) {
        entry.parent = this;
        entries.put(entry.getName(), entry);
    }

    public FieldProp getField(String name) {
        return (FieldProp) getProperty(name);
    }

    /** The entity a property refers to, or null when it is no reference. */
    public String getRefEntity(String name) {
        FieldProp p = getField(name);
        return p instanceof BasedataProp ? ((BasedataProp) p).getRefEntity() : null;
    }
}
