// Stands in for the host's kd.bos.metadata.entity.EntityMetadata: an entity's design metadata.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

public class EntityMetadata {
    private final List<Entity<?, ?>> entitys = new ArrayList<>();

    public Entity<?, ?> getRootEntity() {
        return entitys.isEmpty() ? null : entitys.get(0);
    }

    public List<Entity<?, ?>> getEntitys() {
        return entitys;
    }

    public EntryEntity getEntryById(String id) {
        return null;
    }
}
