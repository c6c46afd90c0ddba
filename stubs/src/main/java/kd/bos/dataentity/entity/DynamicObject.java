// Stands in for the host's kd.bos.dataentity.entity.DynamicObject: a row of an entity (or of a query) with its entries.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    /** The value of a property, an entry's rows, a referenced object, or a dotted path through references. */
    public Object get(String p) {
        if (values.containsKey(p)) {
            Object v = values.get(p);
            String ref = type instanceof EntityType ? ((EntityType) type).getRefEntity(p) : null;
            if (ref != null && v != null && !(v instanceof DynamicObject)) {
                v = isEmptyId(v) ? null : BusinessDataServiceHelper.loadSingle(v, ref);
                values.put(p, v);
            }
            return v;
        }
        if (type instanceof EntityType && ((EntityType) type).getEntries().containsKey(p)) {
            return getDynamicObjectCollection(p);
        }
        int dot = p.indexOf('.');
        if (dot > 0) {
            Object head = get(p.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(p.substring(dot + 1)) : null;
        }
        // A name that is not stored, is not an entry of the type and is not a dotted path gives
        // null here, whereas the host's DynamicObject throws for a property its type does not
        // define.
        return null;
    }

    private static boolean isEmptyId(Object v) {
        return v instanceof Number && ((Number) v).longValue() == 0 || "".equals(v) || "0".equals(v);
    }

    public void set(String p, Object v) {
        values.put(p, v);
    }

    /** Whether the property was read or set on this object. */
    public boolean containsProperty(String p) {
        // Only values already read or set on this object count here, while the host's
        // containsProperty asks whether the object's type defines the property, so a defined but
        // unread property gives false in this stub.
        return values.containsKey(p);
    }

    /** The stored value, a reference left as its id. */
    public Object getRaw(String p) {
        return values.get(p);
    }

    public String getString(String p) {
        Object v = get(p);
        if (v == null) {
            return null;
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return v.toString();
    }

    public long getLong(String p) {
        return toNumber(get(p)).longValue();
    }

    public int getInt(String p) {
        return toNumber(get(p)).intValue();
    }

    private static Number toNumber(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return (Number) v;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1 : 0;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : new BigDecimal(s);
    }

    public boolean getBoolean(String p) {
        Object v = get(p);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim()));
    }

    public Date getDate(String p) {
        Object v = get(p);
        return v instanceof Date ? (Date) v : null;
    }

    public DynamicObject getDynamicObject(String p) {
        Object v = get(p);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    /** The rows of an entry; an entry of the type not read yet starts empty. */
    public DynamicObjectCollection getDynamicObjectCollection(String p) {
        Object v = values.get(p);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        EntityType entry = type instanceof EntityType ? ((EntityType) type).getEntries().get(p) : null;
        DynamicObjectCollection rows = new DynamicObjectCollection(entry == null ? new DynamicObjectType(p) : entry, this);
        values.put(p, rows);
        return rows;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getPkValue() {
        // The key is always read from the value named id, where the host reads the property the
        // type marks as its primary key.
        return values.get("id");
    }

    public ILocaleString getLocaleString(String p) {
        return new LocaleString(getString(p));
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
