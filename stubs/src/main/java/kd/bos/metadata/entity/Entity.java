// Stands in for the host's kd.bos.metadata.entity.Entity: an entity's design metadata (table, items).
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class Entity<A, B> {
    private String key;
    private String tableName;
    private final List<SplitTable> splitTables = new ArrayList<>();
    private final List<EntityItem<?>> items = new ArrayList<>();

    public void setKey(String key) {
        this.key = key;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public List<SplitTable> getSplitTables() {
        return splitTables;
    }

    /**
     * The type comes from EntityMetadataCache by key alone; items and split tables play no part.
     */
    public MainEntityType buildDataEntityType() {
        return EntityMetadataCache.getDataEntityType(key);
    }

    public String getTableName() {
        return tableName;
    }

    public List<EntityItem<?>> getItems() {
        return items;
    }
}
