// Stands in for the host's ORM kd.bos.orm.ORM: reads and writes entities in the tables the entity file names.
package kd.bos.orm;

import java.lang.reflect.Array;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.FieldProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

public class ORM {
    /**
     * Every read and write in this stub goes to the fixed route aidb, whatever the entity.
     */
    private static final DBRoute ROUTE = DBRoute.of("aidb");
    /** The SQL built here is PostgreSQL already. */
    private static final String DIALECT = "/*dialect*/";
    private static final Pattern ALIASED = Pattern.compile("(?i)(.+?)\\s+as\\s+(\\S+)");

    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entity) {
        return ID.genLongId();
    }

    public long genLongId(DynamicObjectType t) {
        return ID.genLongId();
    }

    /** Flat rows of the selected fields (paths through entries and references); one row per joined entry row. */
    public DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        DynamicObjectType rowType = new DynamicObjectType(entity);
        return select(entity, fields, filters, orderBy, top, (rs, names) -> {
            DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
            while (rs.next()) {
                DynamicObject row = new DynamicObject(rowType);
                for (int i = 0; i < names.size(); i++) {
                    row.set(names.get(i), rs.getObject(i + 1));
                }
                rows.add(row);
            }
            return rows;
        });
    }

    /** The same rows as query, as an in-memory data set whose fields are the selected names. */
    public DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy, int top) {
        return select(entity, fields, filters, orderBy, top, (rs, names) -> DB.toDataSet(algoKey, rs, names));
    }

    private interface Rows<T> {
        T read(ResultSet rs, List<String> names) throws Exception;
    }

    /**
     * Each field path becomes a column through Sql, which adds one LEFT JOIN per entry or
     * reference prefix it names. A field "x as y" is read under the key y, and a top of 0 or less
     * adds no LIMIT.
     */
    private <T> T select(String entity, String fields, QFilter[] filters, String orderBy, int top, Rows<T> reader) {
        Sql sql = new Sql(type(entity));
        List<String> names = new ArrayList<>();
        List<String> columns = new ArrayList<>();
        for (String field : split(fields)) {
            Matcher m = ALIASED.matcher(field);
            names.add(m.matches() ? m.group(2) : field);
            columns.add(sql.column(m.matches() ? m.group(1) : field));
        }
        String where = sql.where(filters);
        List<String> order = new ArrayList<>();
        for (String o : split(orderBy)) {
            String[] parts = o.split("\\s+");
            order.add(sql.column(parts[0]) + (parts.length > 1 && parts[1].equalsIgnoreCase("desc") ? " DESC" : " ASC"));
        }
        String text = "SELECT " + String.join(", ", columns) + " FROM " + sql.from + where
                + (order.isEmpty() ? "" : " ORDER BY " + String.join(", ", order)) + (top > 0 ? " LIMIT " + top : "");
        return DB.query(ROUTE, DIALECT + text, sql.params.toArray(), rs -> reader.read(rs, names));
    }

    /** Whole objects (header, entries and sub-entries) of the rows matching the filters. */
    public DynamicObject[] load(String entity, QFilter[] filters) {
        // Loading runs in three steps. It takes the distinct header ids that match the filters,
        // reads whole header rows by those ids, then reads each entry level by parent id. The
        // LinkedHashMap keeps the rows in the order the database returned them.
        MainEntityType main = type(entity);
        Sql sql = new Sql(main);
        String where = sql.where(filters);
        List<Object> ids = DB.query(ROUTE, DIALECT + "SELECT DISTINCT t0." + main.getPkColumn() + " FROM " + sql.from + where,
                sql.params.toArray(), rs -> {
                    List<Object> list = new ArrayList<>();
                    while (rs.next()) {
                        list.add(rs.getObject(1));
                    }
                    return list;
                });
        Map<Object, DynamicObject> objects = new LinkedHashMap<>();
        for (DynamicObject o : readRows(main, main.getPkColumn(), ids)) {
            objects.put(o.getPkValue(), o);
        }
        loadEntries(main, objects);
        return objects.values().toArray(new DynamicObject[0]);
    }

    /** Inserts or updates the object's header, and rewrites every entry it holds; in one transaction. */
    public void save(DynamicObject obj) {
        // An id that is null, 0, "" or "0" counts as new and gets a generated id. The header is
        // updated only if a row with that id exists, and then only the columns the object holds;
        // entries are always deleted and reinserted.
        MainEntityType main = type(obj.getDataEntityType().getName());
        TXHandle tx = TX.required("ORM.save");
        try {
            Object id = obj.getPkValue();
            if (isEmptyId(id)) {
                id = ID.genLongId();
                obj.set("id", id);
            }
            boolean exists = DB.query(ROUTE, DIALECT + "SELECT 1 FROM " + main.getAlias() + " WHERE fid = ?",
                    new Object[]{id}, ResultSet::next);
            writeRow(main, obj, exists, null);
            saveEntries(main, obj, id);
        } catch (RuntimeException e) {
            tx.markRollback();
            throw e;
        } finally {
            tx.close();
        }
    }

    /**
     * Only entries the object holds are rewritten. Sub-entry rows are deleted first, because their
     * parents are found through the entry table. Rows without seq get their 1-based position.
     */
    private static void saveEntries(EntityType type, DynamicObject obj, Object id) {
        for (EntityType entry : type.getEntries().values()) {
            if (!obj.containsProperty(entry.getName())) {
                continue;
            }
            for (EntityType sub : entry.getEntries().values()) {
                DB.execute(ROUTE, DIALECT + "DELETE FROM " + sub.getAlias() + " WHERE " + sub.getParentColumn() + " IN (SELECT "
                        + entry.getPkColumn() + " FROM " + entry.getAlias() + " WHERE " + entry.getParentColumn() + " = ?)", new Object[]{id});
            }
            DB.execute(ROUTE, DIALECT + "DELETE FROM " + entry.getAlias() + " WHERE " + entry.getParentColumn() + " = ?", new Object[]{id});
            int seq = 0;
            for (DynamicObject row : obj.getDynamicObjectCollection(entry.getName())) {
                seq++;
                if (isEmptyId(row.getPkValue())) {
                    row.set("id", ID.genLongId());
                }
                if (entry.getField("seq") != null && !row.containsProperty("seq")) {
                    row.set("seq", seq);
                }
                writeRow(entry, row, false, id);
                saveEntries(entry, row, row.getPkValue());
            }
        }
    }

    private static void writeRow(EntityType type, DynamicObject row, boolean update, Object parentId) {
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (p.getName().equals("id") || !row.containsProperty(p.getName())) {
                continue;
            }
            Object v = row.getRaw(p.getName());
            if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            }
            columns.add(p.getAlias());
            values.add(((FieldProp) p).toColumnValue(v));
        }
        String sql;
        if (update) {
            if (columns.isEmpty()) {
                return;
            }
            sql = "UPDATE " + type.getAlias() + " SET " + String.join(" = ?, ", columns) + " = ? WHERE " + type.getPkColumn() + " = ?";
            values.add(row.getPkValue());
        } else {
            columns.add(0, type.getPkColumn());
            values.add(0, row.getPkValue());
            if (type.getParentColumn() != null) {
                columns.add(1, type.getParentColumn());
                values.add(1, parentId);
            }
            sql = "INSERT INTO " + type.getAlias() + " (" + String.join(", ", columns) + ") VALUES ("
                    + String.join(", ", Collections.nCopies(columns.size(), "?")) + ")";
        }
        DB.execute(ROUTE, DIALECT + sql, values.toArray());
    }

    private static List<DynamicObject> readRows(EntityType type, String keyColumn, Collection<Object> keys) {
        if (keys.isEmpty()) {
            return Collections.emptyList();
        }
        Map<String, String> propertyOfColumn = new HashMap<>();
        for (IDataEntityProperty p : type.getProperties()) {
            propertyOfColumn.put(p.getAlias(), p.getName());
        }
        String sql = "SELECT * FROM " + type.getAlias() + " WHERE " + keyColumn + " IN ("
                + String.join(",", Collections.nCopies(keys.size(), "?")) + ") ORDER BY "
                + (type.getField("seq") != null ? "fseq, " : "") + type.getPkColumn();
        return DB.query(ROUTE, DIALECT + sql, keys.toArray(), rs -> {
            List<DynamicObject> rows = new ArrayList<>();
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                DynamicObject row = new DynamicObject(type);
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    String column = md.getColumnName(i).toLowerCase();
                    if (column.equals(type.getParentColumn())) {
                        row.set(PARENT, rs.getObject(i));
                    } else if (propertyOfColumn.containsKey(column)) {
                        row.set(propertyOfColumn.get(column), rs.getObject(i));
                    }
                }
                rows.add(row);
            }
            return rows;
        });
    }

    /** Key under which a loaded entry row keeps its parent's id until it is placed. */
    private static final String PARENT = "$parent";

    /**
     * Reading each parent's collection first gives parents without rows an empty entry list. Rows
     * whose parent id is not among the loaded parents are dropped.
     */
    private static void loadEntries(EntityType type, Map<Object, DynamicObject> parents) {
        for (EntityType entry : type.getEntries().values()) {
            Map<Object, DynamicObject> rows = new LinkedHashMap<>();
            for (DynamicObject parent : parents.values()) {
                parent.getDynamicObjectCollection(entry.getName());
            }
            for (DynamicObject row : readRows(entry, entry.getParentColumn(), parents.keySet())) {
                DynamicObject parent = parents.get(row.getRaw(PARENT));
                row.set(PARENT, null);
                if (parent != null) {
                    parent.getDynamicObjectCollection(entry.getName()).add(row);
                    rows.put(row.getPkValue(), row);
                }
            }
            loadEntries(entry, rows);
        }
    }

    private static boolean isEmptyId(Object id) {
        return id == null || id instanceof Number && ((Number) id).longValue() == 0 || "".equals(id) || "0".equals(id);
    }

    /**
     * An entity for which the entity file names no table fails with a KDException.
     */
    private static MainEntityType type(String entity) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        if (type.getAlias() == null) {
            throw new KDException(BosErrorCode.bOS, "entity " + entity + " has no table");
        }
        return type;
    }

    private static List<String> split(String list) {
        List<String> items = new ArrayList<>();
        if (list != null) {
            for (String s : list.split(",")) {
                if (!s.trim().isEmpty()) {
                    items.add(s.trim());
                }
            }
        }
        return items;
    }

    /** FROM clause of an entity query: the header as t0, joined to the entries and references that paths name. */
    private static final class Sql {
        private final MainEntityType main;
        private final StringBuilder from;
        private final Map<String, String> joins = new HashMap<>();
        private final List<Object> params = new ArrayList<>();

        Sql(MainEntityType main) {
            this.main = main;
            this.from = new StringBuilder(main.getAlias() + " t0");
        }

        String column(String path) {
            path = path.trim();
            if (path.equals("1")) {
                return "1";
            }
            String[] parts = path.split("\\.");
            EntityType type = main;
            String alias = "t0";
            String key = "";
            int i = 0;
            // For a path a.b.c, where a is an entry and b a reference, the entry join comes first
            // and then the reference join. Joins are made once per prefix and named t1, t2 and so
            // on in order.
            while (i < parts.length - 1 && type.getEntries().containsKey(parts[i])) {
                EntityType entry = type.getEntries().get(parts[i]);
                key += parts[i++] + ".";
                alias = join(key, entry.getAlias(), entry.getParentColumn(), alias + "." + type.getPkColumn());
                type = entry;
            }
            while (i < parts.length - 1 && type.getRefEntity(parts[i]) != null) {
                MainEntityType ref = type(type.getRefEntity(parts[i]));
                String on = alias + "." + type.getField(parts[i]).getAlias();
                key += parts[i++] + ".";
                alias = join(key, ref.getAlias(), ref.getPkColumn(), on);
                type = ref;
            }
            FieldProp p = i == parts.length - 1 ? type.getField(parts[i]) : null;
            if (p == null) {
                throw new KDException(BosErrorCode.bOS, "entity " + main.getName() + " has no property " + path);
            }
            return alias + "." + p.getAlias();
        }

        private String join(String key, String table, String column, String on) {
            return joins.computeIfAbsent(key, k -> {
                String alias = "t" + (joins.size() + 1);
                from.append(" LEFT JOIN ").append(table).append(' ').append(alias)
                        .append(" ON ").append(alias).append('.').append(column).append(" = ").append(on);
                return alias;
            });
        }

        String where(QFilter[] filters) {
            List<String> conditions = new ArrayList<>();
            if (filters != null) {
                for (QFilter f : filters) {
                    if (f != null) {
                        conditions.add(condition(f));
                    }
                }
            }
            return conditions.isEmpty() ? "" : " WHERE " + String.join(" AND ", conditions);
        }

        private String condition(QFilter f) {
            String s = compare(f);
            for (QFilter.QFilterNest nest : f.getNests(false)) {
                s = "(" + s + " " + nest.getOp() + " " + condition(nest.getFilter()) + ")";
            }
            return s;
        }

        private String compare(QFilter f) {
            String col = column(f.getProperty());
            String cp = f.getCP().trim().toLowerCase().replaceAll("\\s+", " ");
            Object v = f.getValue();
            switch (cp) {
                case "is null":
                case "is not null":
                    return col + " " + cp.toUpperCase();
                case "in":
                case "not in":
                    List<Object> values = values(v);
                    // An empty IN list can match nothing and an empty NOT IN list matches
                    // everything, so these constants stand in for the list.
                    if (values.isEmpty()) {
                        return cp.equals("in") ? "1 = 0" : "1 = 1";
                    }
                    params.addAll(values);
                    return col + " " + cp.toUpperCase() + " (" + String.join(",", Collections.nCopies(values.size(), "?")) + ")";
                case "like":
                case "not like":
                case "=":
                case "==":
                case "!=":
                case "<>":
                case ">":
                case ">=":
                case "<":
                case "<=":
                    // A null value compared with = or == becomes IS NULL, and with != or <> it
                    // becomes IS NOT NULL.
                    if (v == null && (cp.equals("=") || cp.equals("==") || cp.equals("!=") || cp.equals("<>"))) {
                        return col + (cp.endsWith("=") && !cp.equals("!=") ? " IS NULL" : " IS NOT NULL");
                    }
                    params.add(v);
                    return col + " " + (cp.equals("==") ? "=" : cp.toUpperCase()) + " ?";
                default:
                    throw new KDException(BosErrorCode.bOS, "unsupported filter operator " + f.getCP());
            }
        }

        private static List<Object> values(Object v) {
            List<Object> values = new ArrayList<>();
            if (v instanceof Collection) {
                values.addAll((Collection<?>) v);
            } else if (v != null && v.getClass().isArray()) {
                for (int i = 0; i < Array.getLength(v); i++) {
                    values.add(Array.get(v, i));
                }
            } else if (v != null) {
                values.add(v);
            }
            return values;
        }
    }
}
