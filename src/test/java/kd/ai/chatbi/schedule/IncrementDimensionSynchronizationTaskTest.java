/*
 * Runs the incremental dimension-value sync task end to end: each test seeds an agent, its data
 * config, a dimension bound to a datasource, and rows in a test customer table, then starts the
 * task by class name through Launcher.task and reads the results back. The first test expects only
 * customers modified after the stored sync time to be appended to the agent's dimension value
 * entries and to reach the recall index. The second expects an agent with no sync time to get
 * every value. Both expect the sync time to be moved to the present. Every id comes from
 * ID.genLongId and every customer name ends with the agent id, so rows left in the shared database
 * by other runs can be told apart.
 */
package kd.ai.chatbi.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.ai.chatbi.common.cons.CBIConstant;
import kd.bos.db.DB;
import kd.bos.id.ID;
import kd.bos.launcher.Launcher;
import kd.bos.servicehelper.DispatchServiceHelper;

/** The dimension-value sync task, run through the start's task command on an agent made here. */
class IncrementDimensionSynchronizationTaskTest {

    @BeforeAll
    static void schema() {
        DB.applySchema();
        // The customer table exists only for tests, so it is created here; IF NOT EXISTS lets
        // later runs reuse it, and its rows are never deleted, which is why names carry the agent
        // id.
        execute("CREATE TABLE IF NOT EXISTS t_cbi_test_customer (fid BIGINT PRIMARY KEY, fnumber VARCHAR, fname VARCHAR, famount NUMERIC, fmodifytime TIMESTAMP)");
    }

    private static void execute(String sql, Object... params) {
        // Every statement goes through CBIConstant.DB_ROUTE, the same route the assertions read
        // from.
        DB.execute(CBIConstant.DB_ROUTE, sql, params);
    }

    @Test
    void valuesChangedSinceTheLastSyncAreAddedAndIndexed() throws Exception {
        long agent = ID.genLongId(), model = ID.genLongId(), config = ID.genLongId(), dimensions = ID.genLongId(), source = ID.genLongId();
        long flat = ID.genLongId();
        // The model id ties the agent row, the data config and the dimension config together.
        execute("INSERT INTO t_cbi_agent_base (fid, fname, fstatus, fdatamodel, finitstatus) VALUES (?, '客户助手', 'announced', ?, '1')", agent, model);
        // A sync time one hour back splits the customers below: the one changed two days ago must
        // be skipped, and the one changed just now must be added. The tag names the dimension to
        // sync, with a trailing comma.
        execute("INSERT INTO t_cbi_agent_dataconfig (fid, fagentbaseid, fdatamodelid, fsynchronizationdimension_tag, fsynchronizationtime) "
                + "VALUES (?, ?, ?, '客户,', now() - interval '1 hour')", config, agent, model);
        // An entry already synced earlier, with seq 1 and no dimension id; it must stay first and
        // unchanged.
        execute("INSERT INTO t_cbi_dimension_val_conf (fid, fentryid, fseq, fdimensionname, fdimensionvaluename) VALUES (?, ?, 1, '客户', ?)",
                config, ID.genLongId(), "老客户" + agent);
        execute("INSERT INTO t_cbi_dimension_config (fid, fdatamodelid) VALUES (?, ?)", dimensions, model);
        execute("INSERT INTO t_cbi_dimension_bill (fid, fentryid, fdimensionname, fdimensionclass, fjoindataset) VALUES (?, ?, '客户', 'NORMAL', ?)",
                dimensions, ID.genLongId(), source);
        // The flat dimension's entry id is expected in fdimensionid of every value the task adds.
        execute("INSERT INTO t_cbi_flat_dimensions (fid, fentryid, fflatdimensionname, fdimensiontype) VALUES (?, ?, '客户', 'NORMAL')", dimensions, flat);
        // The datasource names the table and field without the t_ and f prefixes of the real table
        // and column.
        execute("INSERT INTO t_cbi_datasource (fid, fname, fsourcetype, ftablename) VALUES (?, '客户表', '4', 'cbi_test_customer')", source);
        execute("INSERT INTO t_cbi_datasource_meta (fid, fentryid, fdisplayname, ffieldcode) VALUES (?, ?, '客户', 'name')", source, ID.genLongId());
        // The age is bound as a parameter and cast with ::interval, so one statement serves both
        // customers.
        String customer = "INSERT INTO t_cbi_test_customer (fid, fname, fmodifytime) VALUES (?, ?, now() - ?::interval)";
        execute(customer, ID.genLongId(), "早客户" + agent, "2 days");
        execute(customer, ID.genLongId(), "新客户" + agent, "0 seconds");

        Launcher.task(IncrementDimensionSynchronizationTask.class.getName(), "{}");

        // values of the other runs' customers may be added too; this run's are told apart by the agent id
        List<String> values = DB.query(CBIConstant.DB_ROUTE, "SELECT fdimensionvaluename, fdimensionid FROM t_cbi_dimension_val_conf WHERE fid = ? "
                + "AND fdimensionvaluename LIKE ? ORDER BY fseq", new Object[]{config, "%" + agent}, rs -> {
                    List<String> rows = new java.util.ArrayList<>();
                    while (rs.next()) {
                        rows.add(rs.getString(1) + " " + rs.getLong(2));
                    }
                    return rows;
                });
        // The old entry reads back as id 0 because getLong returns 0 for a SQL null. The new
        // customer carries the flat id, and the two-day-old customer is absent, giving "[老客户<id>
        // 0, 新客户<id> <flat>]".
        assertEquals("[老客户" + agent + " 0, 新客户" + agent + " " + flat + "]", values.toString());
        // A sync time within the last minute can only have been written by this run.
        assertEquals(Boolean.TRUE, DB.query(CBIConstant.DB_ROUTE, "SELECT fsynchronizationtime > now() - interval '1 minute' FROM t_cbi_agent_dataconfig "
                + "WHERE fid = ?", new Object[]{config}, rs -> rs.next() && rs.getBoolean(1)));
        // The recall index is keyed by the agent id, and its dimensionValue list holds maps whose
        // keyword is the value.
        Map<String, List<Map<String, Object>>> index = DispatchServiceHelper.invokeBizService("ai", "chatbi", "RecallService", "sourceData",
                String.valueOf(agent));
        assertTrue(index.get("dimensionValue").stream().map(m -> m.get("keyword")).collect(Collectors.toList()).contains("新客户" + agent));
    }
    @Test
    void anAgentNeverSyncedGetsAllValuesAndItsSyncTime() throws Exception {
        long agent = ID.genLongId(), model = ID.genLongId(), config = ID.genLongId(), dimensions = ID.genLongId(), source = ID.genLongId();
        execute("INSERT INTO t_cbi_agent_base (fid, fname, fstatus, fdatamodel, finitstatus) VALUES (?, '新助手', 'announced', ?, '1')", agent, model);
        // Without fsynchronizationtime the column is null, so a customer changed two days ago
        // still counts as new.
        execute("INSERT INTO t_cbi_agent_dataconfig (fid, fagentbaseid, fdatamodelid, fsynchronizationdimension_tag) VALUES (?, ?, ?, '客户,')", config, agent, model);
        execute("INSERT INTO t_cbi_dimension_config (fid, fdatamodelid) VALUES (?, ?)", dimensions, model);
        execute("INSERT INTO t_cbi_dimension_bill (fid, fentryid, fdimensionname, fdimensionclass, fjoindataset) VALUES (?, ?, '客户', 'NORMAL', ?)",
                dimensions, ID.genLongId(), source);
        execute("INSERT INTO t_cbi_flat_dimensions (fid, fentryid, fflatdimensionname, fdimensiontype) VALUES (?, ?, '客户', 'NORMAL')", dimensions, ID.genLongId());
        execute("INSERT INTO t_cbi_datasource (fid, fname, fsourcetype, ftablename) VALUES (?, '客户表', '4', 'cbi_test_customer')", source);
        execute("INSERT INTO t_cbi_datasource_meta (fid, fentryid, fdisplayname, ffieldcode) VALUES (?, ?, '客户', 'name')", source, ID.genLongId());
        execute("INSERT INTO t_cbi_test_customer (fid, fname, fmodifytime) VALUES (?, ?, now() - interval '2 days')", ID.genLongId(), "老户" + agent);

        Launcher.task(IncrementDimensionSynchronizationTask.class.getName(), "{}");

        // Even a first sync stores its time, so the next run is incremental.
        assertEquals(Boolean.TRUE, DB.query(CBIConstant.DB_ROUTE, "SELECT fsynchronizationtime > now() - interval '1 minute' FROM t_cbi_agent_dataconfig "
                + "WHERE fid = ?", new Object[]{config}, rs -> rs.next() && rs.getBoolean(1)));
        Map<String, List<Map<String, Object>>> index = DispatchServiceHelper.invokeBizService("ai", "chatbi", "RecallService", "sourceData",
                String.valueOf(agent));
        assertTrue(index.get("dimensionValue").stream().map(m -> m.get("keyword")).collect(Collectors.toList()).contains("老户" + agent));
    }
}
