// Stands in for the host's entity metadata: entity types built from the entity file (db/entities.yaml) and the tables' columns.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.sql.Types;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.yaml.snakeyaml.Yaml;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.FieldInfo;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.ModifyDateProp;
import kd.bos.entity.property.TextProp;

public class EntityMetadataCache {
    /** Every resource of this name on the class path adds its entities. */
    private static final String ENTITY_FILE = "db/entities.yaml";
    private static Map<String, Map<String, Object>> specs;
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    /** The type of the entity; an entity missing from the entity file gets a type without table or properties. */
    public static MainEntityType getDataEntityType(String entity) {
        MainEntityType type = TYPES.get(entity);
        if (type != null) {
            return type;
        }
        Map<String, Object> spec = specs().get(entity);
        if (spec == null) {
            return new MainEntityType(entity, null);
        }
        // the host's forms the code reads are bills or base data, both bill entity types
        type = new BillEntityType(entity, (String) spec.get("table"));
        fill(type, spec);
        if (!type.getProperties().isEmpty()) {
            TYPES.put(entity, type);
        }
        return type;
    }

    /** Class names of the operation service plug-ins the entity file names for the entity (key opplugins). */
    @SuppressWarnings("unchecked")
    public static List<String> getOpPlugins(String entity) {
        Map<String, Object> spec = specs().get(entity);
        return spec == null ? Collections.emptyList() : (List<String>) spec.getOrDefault("opplugins", Collections.emptyList());
    }

    @SuppressWarnings("unchecked")
    private static void fill(EntityType type, Map<String, Object> spec) {
        Map<String, String> columns = (Map<String, String>) spec.getOrDefault("columns", Collections.emptyMap());
        Map<String, String> refs = (Map<String, String>) spec.getOrDefault("refs", Collections.emptyMap());
        Map<String, String> propertyOfColumn = new HashMap<>();
        columns.forEach((property, column) -> propertyOfColumn.put(column.toLowerCase(), property));
        // Properties come from the live table columns on the aidb route rather than from designed
        // form metadata as in the host, so every column becomes a property and a designed field
        // with no column gets none.
        for (FieldInfo f : DB.getFieldInfo(DBRoute.of("aidb"), type.getAlias())) {
            String column = f.getFieldName().toLowerCase();
            if (column.equals(type.getParentColumn())) {
                continue;
            }
            String name = column.equals(type.getPkColumn()) ? "id"
                    : propertyOfColumn.getOrDefault(column, column.startsWith("f") ? column.substring(1) : column);
            FieldProp p = newProperty(name, f.getJDBCDataType());
            if (refs.containsKey(name)) {
                BasedataProp ref = new BasedataProp();
                ref.setRefEntity(refs.get(name));
                p = ref;
            }
            p.init(name, column, f.getJDBCDataType());
            type.getProperties().add(p);
        }
        Map<String, Map<String, Object>> entries = (Map<String, Map<String, Object>>) spec.getOrDefault("entries", Collections.emptyMap());
        entries.forEach((name, entrySpec) -> {
            String table = (String) entrySpec.get("table");
            EntityType entry = type instanceof MainEntityType ? new EntryType(name, table, "fentryid", "fid")
                    : new SubEntryType(name, table);
            fill(entry, entrySpec);
            type.addEntry(entry);
        });
    }

    private static FieldProp newProperty(String name, int jdbcType) {
        switch (jdbcType) {
            case Types.BIGINT:
                return new LongProp();
            case Types.INTEGER:
            case Types.SMALLINT:
                return new IntegerProp();
            case Types.NUMERIC:
            case Types.DECIMAL:
            case Types.DOUBLE:
                return new DecimalProp();
            case Types.TIMESTAMP:
            case Types.DATE:
                return name.equals("modifytime") || name.equals("modifydate") ? new ModifyDateProp() : new DateTimeProp();
            default:
                return new TextProp();
        }
    }

    @SuppressWarnings("unchecked")
    private static synchronized Map<String, Map<String, Object>> specs() {
        if (specs == null) {
            Map<String, Map<String, Object>> all = new HashMap<>();
            try {
                Enumeration<URL> files = EntityMetadataCache.class.getClassLoader().getResources(ENTITY_FILE);
                while (files.hasMoreElements()) {
                    try (InputStream in = files.nextElement().openStream()) {
                        Map<String, Map<String, Object>> one = new Yaml().load(in);
                        if (one != null) {
                            all.putAll(one);
                        }
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException("cannot read " + ENTITY_FILE, e);
            }
            specs = all;
        }
        return specs;
    }
}
