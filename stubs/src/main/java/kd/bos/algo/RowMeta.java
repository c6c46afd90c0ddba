// Stand-in for the host platform's in-memory data set API: the columns of a data set; names are looked up without regard to case.
package kd.bos.algo;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class RowMeta {
    private final Field[] fields;
    private final Map<String, Integer> index = new HashMap<>();

    public RowMeta(Field[] fields) {
        this.fields = fields.clone();
        for (int i = 0; i < this.fields.length; i++) {
            index.putIfAbsent(this.fields[i].getName().toLowerCase(Locale.ROOT), i);
        }
    }

    public RowMeta(String[] names, DataType[] types) {
        this(toFields(names, types));
    }

    private static Field[] toFields(String[] names, DataType[] types) {
        if (names.length != types.length) {
            throw new IllegalArgumentException("RowMeta: " + names.length + " names but " + types.length + " types");
        }
        Field[] fields = new Field[names.length];
        for (int i = 0; i < names.length; i++) {
            fields[i] = new Field(names[i], types[i]);
        }
        return fields;
    }

    /** The field of that name, or null when there is none. */
    public Field getField(String name) {
        int i = getFieldIndex(name);
        return i < 0 ? null : fields[i];
    }

    /** The field of that name; when there is none, null, or an exception if failIfAbsent. */
    public Field getField(String name, boolean failIfAbsent) {
        Field field = getField(name);
        if (field == null && failIfAbsent) {
            throw new IllegalArgumentException("no field " + name + " in " + this);
        }
        return field;
    }

    public int getFieldCount() {
        return fields.length;
    }

    /** The 0-based index of the field of that name, or -1 when there is none. */
    public int getFieldIndex(String name) {
        Integer i = name == null ? null : index.get(name.trim().toLowerCase(Locale.ROOT));
        return i == null ? -1 : i;
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }

    public Field[] getFields() {
        return fields.clone();
    }

    @Override
    public String toString() {
        return java.util.Arrays.toString(getFieldNames());
    }
}
