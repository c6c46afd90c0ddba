// Stands in for the host's field property base: a property stored in one column.
package kd.bos.entity.property;

import java.sql.Types;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class FieldProp implements IDataEntityProperty {
    private String name;
    private String alias;
    private int jdbcType;

    public void init(String name, String alias, int jdbcType) {
        this.name = name;
        this.alias = alias;
        this.jdbcType = jdbcType;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    @Override
    public LocaleString getDisplayName() {
        return new LocaleString(name);
    }

    /** The value as the column stores it: check-box flags in CHAR columns as '1'/'0'. */
    public Object toColumnValue(Object value) {
        if (jdbcType == Types.CHAR && ("true".equals(value) || "false".equals(value))) {
            return "true".equals(value) ? "1" : "0";
        }
        return value;
    }
}
