// Stands in for the host's SQL gateway kd.bos.db.DB: runs KSQL on PostgreSQL (or a registered cbi_ext_ source) over JDBC.
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.SqlParameter;
import kd.bos.db.datasource.DBConfig;
import kd.bos.db.datasource.DataSourceCreateService;
import kd.bos.db.datasource.DataSourceInfoGroup;
import kd.bos.db.extension.DBExtensionsDefaultImpl;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

public class DB {
    /** Settings: the product's database. */
    public static final String URL = System.getProperty("chatbi.db.url", "jdbc:postgresql://127.0.0.1:5432/chatbi");
    public static final String USER = System.getProperty("chatbi.db.user", "postgres");
    public static final String PASSWORD = System.getProperty("chatbi.db.password", "");
    /** Setting: the DB extension the host asks for route keys it does not know (cbi_ext_*). */
    private static final String EXTENSION = System.getProperty("chatbi.db.extension",
            "kd.bos.db.datasource.CbiDBExtensionsDefaultImpl");

    private static final String DIALECT = "/*dialect*/";
    private static final String[] SCHEMA_FILES = {"/db/host-schema.sql", "/db/chatbi-schema.sql"};
    private static volatile boolean schemaApplied;
    private static DBExtensionsDefaultImpl extension;
    private static final DBConfig SYSTEM = DBConfig.system("aidb");

    private static final Map<String, Deque<Connection>> IDLE = new ConcurrentHashMap<>();
    /** Connections held by the transaction open on this thread, per source. */
    private static final ThreadLocal<Map<String, Connection>> TX_CONNECTIONS = new ThreadLocal<>();

    private interface Work<T> {
        T run(Connection c) throws Exception;
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> h) {
        return query(route, sql, (Object[]) null, h);
    }

    public static <T> T query(DBRoute route, String sql, SqlParameter[] params, ResultSetHandler<T> h) {
        // The SqlParameter values are dropped here, so the statement runs with no bound
        // parameters, unlike the host's DB, which binds them in order.
        return query(route, sql, (Object[]) null, h);
    }

    public static <T> T query(DBRoute route, SqlBuilder sql, ResultSetHandler<T> h) {
        return query(route, sql.getSql(), sql.getParams(), h);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> h) {
        return run(route, sql, c -> {
            try (PreparedStatement ps = prepare(c, route, sql, params); ResultSet rs = ps.executeQuery()) {
                return h.handle(rs);
            }
        });
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        // This stub reads every row into memory before returning, where the host's data set is
        // read lazily from the database.
        return query(route, sql, params, rs -> toDataSet(algoKey, rs, null));
    }

    /** The rows of a result set as an in-memory data set; names, when given, stand for the column labels. */
    public static DataSet toDataSet(String algoKey, ResultSet rs, List<String> names) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        String[] columns = new String[md.getColumnCount()];
        DataType[] types = new DataType[columns.length];
        for (int i = 0; i < columns.length; i++) {
            columns[i] = names == null ? md.getColumnLabel(i + 1) : names.get(i);
            types[i] = dataType(md.getColumnType(i + 1));
        }
        List<Object[]> rows = new ArrayList<>();
        while (rs.next()) {
            Object[] row = new Object[columns.length];
            for (int i = 0; i < row.length; i++) {
                row[i] = rs.getObject(i + 1);
            }
            rows.add(row);
        }
        return Algo.create(algoKey).createDataSet(rows, new RowMeta(columns, types));
    }

    private static DataType dataType(int jdbcType) {
        switch (jdbcType) {
            case Types.CHAR: case Types.VARCHAR: case Types.NCHAR: case Types.NVARCHAR: case Types.LONGVARCHAR: case Types.CLOB:
                return DataType.StringType;
            case Types.INTEGER: case Types.SMALLINT: case Types.TINYINT:
                return DataType.IntegerType;
            case Types.BIGINT:
                return DataType.LongType;
            case Types.DECIMAL: case Types.NUMERIC: case Types.DOUBLE: case Types.FLOAT: case Types.REAL:
                return DataType.BigDecimalType;
            case Types.BOOLEAN: case Types.BIT:
                return DataType.BooleanType;
            case Types.DATE:
                return DataType.DateType;
            case Types.TIMESTAMP: case Types.TIMESTAMP_WITH_TIMEZONE:
                return DataType.TimestampType;
            default:
                return DataType.AnyType;
        }
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        return run(route, sql, c -> {
            try (PreparedStatement ps = prepare(c, route, sql, params)) {
                ps.execute();
                return true;
            }
        });
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        return run(route, sql, c -> {
            try (PreparedStatement ps = prepare(c, route, sql, params)) {
                return ps.executeUpdate();
            }
        });
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        if (params == null || params.isEmpty()) {
            return new int[0];
        }
        return run(route, sql, c -> {
            try (PreparedStatement ps = c.prepareStatement(translate(route, sql))) {
                for (Object[] row : params) {
                    bind(ps, row);
                    ps.addBatch();
                }
                return ps.executeBatch();
            }
        });
    }

    public static DBType getDBType(DBRoute route) {
        return config(route).getDbType();
    }

    public static String getDatabaseName(DBRoute route) {
        return run(route, null, Connection::getCatalog);
    }

    public static List<String> getTables(DBRoute route) {
        return run(route, null, c -> {
            List<String> tables = new ArrayList<>();
            try (ResultSet rs = c.getMetaData().getTables(c.getCatalog(), c.getSchema(), "%", new String[]{"TABLE"})) {
                while (rs.next()) {
                    tables.add(rs.getString("TABLE_NAME"));
                }
            }
            return tables;
        });
    }

    public static List<String> getPrimaryKeys(DBRoute route, String table) {
        return run(route, null, c -> {
            List<String> keys = new ArrayList<>();
            try (ResultSet rs = c.getMetaData().getPrimaryKeys(c.getCatalog(), c.getSchema(), table.toLowerCase())) {
                while (rs.next()) {
                    keys.add(rs.getString("COLUMN_NAME"));
                }
            }
            return keys;
        });
    }

    public static List<FieldInfo> getFieldInfo(DBRoute route, String table) {
        return run(route, null, c -> {
            List<FieldInfo> fields = new ArrayList<>();
            DatabaseMetaData md = c.getMetaData();
            try (ResultSet rs = md.getColumns(c.getCatalog(), c.getSchema(), table.toLowerCase(), "%")) {
                while (rs.next()) {
                    fields.add(new FieldInfo(rs.getString("COLUMN_NAME"), rs.getInt("DATA_TYPE"), rs.getString("TYPE_NAME")));
                }
            }
            return fields;
        });
    }

    /**
     * Creates the host's and the product's tables (stubs' db/host-schema.sql, then db/chatbi-schema.sql) on the
     * product's database. Runs once per JVM; the files may be applied any number of times.
     */
    public static synchronized void applySchema() {
        if (schemaApplied) {
            return;
        }
        schemaApplied = true;
        run(DBRoute.base, null, c -> {
            try (Statement st = c.createStatement()) {
                // Serialises concurrent first runs (e.g. parallel test JVMs) on the same database.
                st.execute("SELECT pg_advisory_lock(7415)");
                try {
                    for (String file : SCHEMA_FILES) {
                        st.execute(readResource(file));
                    }
                } finally {
                    st.execute("SELECT pg_advisory_unlock(7415)");
                }
            }
            return null;
        });
    }

    private static String readResource(String name) throws IOException {
        try (InputStream in = DB.class.getResourceAsStream(name)) {
            if (in == null) {
                throw new IOException("resource not found: " + name);
            }
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /** The SQL as the source's database takes it: KSQL translated, unless marked as already native. */
    private static String translate(DBRoute route, String sql) {
        if (sql.startsWith(DIALECT)) {
            return sql.substring(DIALECT.length());
        }
        String dialect = config(route).getDbType().name().toLowerCase();
        return KSqlTransferImpl.instance.trans(sql, kd.bos.xdb.datasource.DBType.valueOf(dialect));
    }

    private static PreparedStatement prepare(Connection c, DBRoute route, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = c.prepareStatement(translate(route, sql));
        bind(ps, params);
        return ps;
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            Object v = params[i];
            if (v == null) {
                ps.setNull(i + 1, Types.VARCHAR);
            } else if (v instanceof byte[]) {
                ps.setBytes(i + 1, (byte[]) v);
            } else {
                // Values go as untyped text (stringtype=unspecified), so the database reads each in the type of
                // its column: ids may come as strings, flags as Booleans ('1'/'0').
                ps.setString(i + 1, toText(v));
            }
        }
    }

    private static String toText(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof Timestamp) {
            return v.toString();
        }
        if (v instanceof java.sql.Date) {
            return v.toString();
        }
        if (v instanceof java.util.Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format((java.util.Date) v);
        }
        return v.toString();
    }

    private static <T> T run(DBRoute route, String sql, Work<T> work) {
        if (!schemaApplied) {
            // the host's database has its tables before any code runs
            applySchema();
        }
        DBConfig cfg = config(route);
        String key = cfg.getUrl() + "|" + cfg.getUser();
        Map<String, Connection> tx = TX_CONNECTIONS.get();
        Connection c = null;
        boolean broken = false;
        try {
            c = tx != null ? tx.get(key) : null;
            if (c == null) {
                c = borrow(key, cfg);
                if (tx != null) {
                    c.setAutoCommit(false);
                    tx.put(key, c);
                }
            }
            return work.run(c);
        } catch (KDException e) {
            throw e;
        } catch (Exception e) {
            broken = tx == null;
            throw new KDException(e, BosErrorCode.sQL, e.getMessage() + (sql == null ? "" : " [" + sql + "]"));
        } finally {
            if (c != null && tx == null) {
                release(key, c, broken);
            }
        }
    }

    private static Connection borrow(String key, DBConfig cfg) throws SQLException {
        Deque<Connection> idle = IDLE.computeIfAbsent(key, k -> new ConcurrentLinkedDeque<>());
        for (Connection c; (c = idle.poll()) != null; ) {
            if (!c.isClosed()) {
                return c;
            }
        }
        Properties props = new Properties();
        props.setProperty("user", cfg.getUser() == null ? "" : cfg.getUser());
        props.setProperty("password", cfg.getPwd() == null ? "" : cfg.getPwd());
        props.setProperty("stringtype", "unspecified");
        return DriverManager.getConnection(cfg.getUrl(), props);
    }

    private static void release(String key, Connection c, boolean broken) {
        try {
            if (broken || c.isClosed() || !c.getAutoCommit()) {
                c.close();
            } else {
                IDLE.computeIfAbsent(key, k -> new ConcurrentLinkedDeque<>()).push(c);
            }
        } catch (SQLException e) {
            // a connection that cannot be checked is dropped
        }
    }

    /** Opens the transaction of the current thread: statements keep one connection per source until it ends. */
    public static void beginTransaction() {
        TX_CONNECTIONS.set(new java.util.HashMap<>());
    }

    /** Ends the transaction of the current thread, committing or rolling back every source it touched. */
    public static void endTransaction(boolean commit) {
        Map<String, Connection> tx = TX_CONNECTIONS.get();
        TX_CONNECTIONS.remove();
        if (tx == null) {
            return;
        }
        SQLException failure = null;
        for (Map.Entry<String, Connection> e : tx.entrySet()) {
            Connection c = e.getValue();
            try {
                if (commit) {
                    c.commit();
                } else {
                    c.rollback();
                }
                c.setAutoCommit(true);
                release(e.getKey(), c, false);
            } catch (SQLException ex) {
                failure = ex;
                release(e.getKey(), c, true);
            }
        }
        if (failure != null) {
            throw new KDException(failure, BosErrorCode.sQL, failure.getMessage());
        }
    }

    /** Closes the pooled connections of a source that is dropped from the registry. */
    public static void closeConnections(DBConfig cfg) {
        Deque<Connection> idle = IDLE.remove(cfg.getUrl() + "|" + cfg.getUser());
        if (idle != null) {
            for (Connection c : idle) {
                try {
                    c.close();
                } catch (SQLException e) {
                    // already gone
                }
            }
        }
    }

    /** Route keys of the product's own database go to the setting; cbi_ext_* keys to the registry or the extension. */
    private static DBConfig config(DBRoute route) {
        String routeKey = route.getRouteKey();
        // Every other route key, base included, reaches the one database of the settings, where
        // the host sends each route key to its own data source.
        if (routeKey == null || !routeKey.startsWith("cbi_ext_")) {
            return SYSTEM;
        }
        RequestContextInfo rci = RequestContextInfo.get();
        DataSourceInfoGroup group = DataSourceCreateService.getAccountGroupMap(rci.getTenantId(), rci.getAccountId()).get(routeKey);
        if (group != null) {
            return group.getRw().getDBConfig();
        }
        List<DBConfig> configs = extension().extendDBConfig(rci.getTenantId(), routeKey, rci.getAccountId(), true);
        if (configs == null || configs.isEmpty()) {
            throw new KDException(BosErrorCode.sQL, "no data source for route " + routeKey);
        }
        return configs.get(0);
    }

    private static synchronized DBExtensionsDefaultImpl extension() {
        if (extension == null) {
            try {
                extension = (DBExtensionsDefaultImpl) Class.forName(EXTENSION).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                extension = new DBExtensionsDefaultImpl();
            }
        }
        return extension;
    }
}
