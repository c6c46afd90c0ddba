// Stands in for the host's design-metadata store kd.bos.metadata.dao.MetadataDao: a form is its entity; an entity's design
// metadata (a bill header and its direct entries, with their tables) comes from the entity file (db/entities.yaml).
package kd.bos.metadata.dao;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.metadata.entity.BillEntity;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.form.FormMetadata;

public class MetadataDao {

    /** The id of the entity or form of that number; null when the entity file has no such entity. */
    public static String getIdByNumber(String number, MetaCategory c) {
        return EntityMetadataCache.getDataEntityType(number).getAlias() == null ? null : number;
    }

    public static Object readRuntimeMeta(String id, MetaCategory c) {
        if (id == null) {
            return null;
        }
        if (c == MetaCategory.Form) {
            return new FormMetadata(id);
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(id);
        if (type.getAlias() == null) {
            return null;
        }
        EntityMetadata meta = new EntityMetadata();
        BillEntity root = new BillEntity();
        root.setKey(id);
        root.setTableName(type.getAlias());
        meta.getEntitys().add(root);
        for (EntityType entryType : type.getEntries().values()) {
            EntryEntity entry = new EntryEntity();
            entry.setKey(entryType.getName());
            entry.setTableName(entryType.getAlias());
            meta.getEntitys().add(entry);
        }
        return meta;
    }
}
