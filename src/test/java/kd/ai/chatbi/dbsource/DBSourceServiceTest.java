/*
 * Registers a chatbi_dbconfig_base row for a second PostgreSQL database on the same server as the
 * test database. It then checks that DBSourceService lists that database's tables and columns,
 * that queries run through the route named by the row's number, and that checkSameDataSource
 * accepts the row itself but refuses a copy or the product database.
 */
package kd.ai.chatbi.dbsource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.net.URI;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.FieldInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** An external PostgreSQL source of a chatbi_dbconfig_base row, opened through CbiDBExtensionsDefaultImpl. */
class DBSourceServiceTest {
    private static final String EXT_DB = "chatbi_ext";
    private static final DBRoute AIDB = DBRoute.of("aidb");

    @BeforeAll
    static void schema() {
        DB.applySchema();
        // PostgreSQL has no CREATE DATABASE IF NOT EXISTS, so pg_database is checked first; the
        // database therefore survives between runs and is created only once.
        boolean exists = DB.query(AIDB, "SELECT 1 FROM pg_database WHERE datname = ?", new Object[]{EXT_DB}, ResultSet::next);
        if (!exists) {
            DB.execute(AIDB, "/*dialect*/CREATE DATABASE " + EXT_DB);
        }
    }

    @Test
    void registeredSourceListsTablesAndFieldsAndAnswersQueries() {
        DynamicObject row = dbConfig("cbi_ext_test", EXT_DB);
        // Deleting a row left by an earlier run before saving leaves only one config row with this
        // number.
        DB.execute(AIDB, "DELETE FROM t_cbi_dbconfig WHERE fnumber = ?", new Object[]{"cbi_ext_test"});
        SaveServiceHelper.save(new DynamicObject[]{row});

        // The route is named after the row's number. The table is rebuilt on every run, so it
        // holds exactly the two rows inserted here.
        DBRoute ext = DBRoute.of("cbi_ext_test");
        DB.execute(ext, "DROP TABLE IF EXISTS t_demo_sales");
        DB.execute(ext, "CREATE TABLE t_demo_sales (forg VARCHAR(50), famount DECIMAL(10,2))");
        DB.execute(ext, "INSERT INTO t_demo_sales VALUES (?, ?), (?, ?)", new Object[]{"华东", 10, "华南", 5});

        DBSourceService service = new DBSourceService();
        assertTrue(service.getTables("cbi_ext_test").contains("t_demo_sales"));
        // The table name is asked for in upper case and still resolves, and the columns come back
        // in the order they were declared.
        List<String> fields = service.getFieldInfo("cbi_ext_test", "T_DEMO_SALES").stream()
                .map(FieldInfo::getFieldName).collect(Collectors.toList());
        assertEquals(Arrays.asList("forg", "famount"), fields);
        BigDecimal total = DB.query(ext, "SELECT SUM(famount) FROM t_demo_sales", rs -> rs.next() ? rs.getBigDecimal(1) : null);
        // compareTo is used because the DECIMAL(10,2) sum has scale 2 (15.00), while
        // BigDecimal.equals would also compare the scale against 15.
        assertEquals(0, new BigDecimal("15").compareTo(total));

        // null means the row was accepted; the saved row is not counted as a duplicate of itself.
        assertNull(service.checkSameDataSource(row));
        assertEquals("数据源已存在。", service.checkSameDataSource(dbConfig("cbi_ext_copy", EXT_DB)));
        // The product database name is the path of DB.URL without its leading slash; a URL ending
        // in /name gives name.
        String productDb = URI.create(DB.URL.substring("jdbc:".length())).getPath().substring(1);
        assertEquals("不允许注册系统数据源。", service.checkSameDataSource(dbConfig("cbi_ext_sys", productDb)));
    }

    /**
     * Host, port, user and password always come from the test database, so only number and dbname
     * tell these rows apart.
     */
    private static DynamicObject dbConfig(String number, String dbName) {
        URI uri = URI.create(DB.URL.substring("jdbc:".length()));
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("chatbi_dbconfig_base");
        row.set("number", number);
        row.set("name", number);
        row.set("dbtype", "4");
        row.set("ip", uri.getHost());
        row.set("port", uri.getPort());
        row.set("dbname", dbName);
        row.set("username", DB.USER);
        row.set("pwd", DB.PASSWORD);
        return row;
    }
}
