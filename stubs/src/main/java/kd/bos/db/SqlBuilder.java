// Stands in for the host's kd.bos.db.SqlBuilder: SQL text with its positional parameters.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SqlBuilder {
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String sql, Object... params) {
        this.sql.append(sql);
        if (params != null) {
            this.params.addAll(Arrays.asList(params));
        }
        return this;
    }

    public SqlBuilder appendIn(String sql, Object[] values) {
        this.sql.append(sql).append(" IN (").append(String.join(",", Collections.nCopies(values.length, "?"))).append(")");
        this.params.addAll(Arrays.asList(values));
        return this;
    }

    String getSql() {
        return sql.toString();
    }

    Object[] getParams() {
        return params.toArray();
    }
}
