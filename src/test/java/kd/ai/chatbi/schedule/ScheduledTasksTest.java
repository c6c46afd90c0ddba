/*
 * Runs the scheduled tasks by class name through Launcher.task against rows inserted here, then
 * checks what each task left in the database. The log cleanup test places one row of each log
 * table well beyond the retention and one well inside it, and expects only the old ones gone. The
 * aggregation tests write chat records and expect one row per user, agent and day in
 * t_cbi_operation_manage, with use, success and error counts. They also expect nothing to be
 * stored unless the version parameter is "true", and the still-running current day to be left out.
 * The count and operations helpers read the results back by id or by agent.
 */
package kd.ai.chatbi.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.ResultSet;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.ai.chatbi.common.cons.CBIConstant;
import kd.bos.db.DB;
import kd.bos.id.ID;
import kd.bos.launcher.Launcher;

/** The scheduled tasks, run through the start's task command on rows inserted here. */
class ScheduledTasksTest {

    @BeforeAll
    static void schema() {
        DB.applySchema();
    }

    @Test
    void deleteOverTimeLogTaskDeletesOnlyLogsOlderThanTheRetention() throws Exception {
        long oldLog = ID.genLongId(), newLog = ID.genLongId(), oldDsl = ID.genLongId(), newDsl = ID.genLongId();
        // 400 days and 2 days sit on either side of the retention without depending on its exact
        // value.
        LocalDateTime old = LocalDateTime.now().minusDays(400), recent = LocalDateTime.now().minusDays(2);
        String logSql = "INSERT INTO t_cbi_workflow_log (fid, fstarttime) VALUES (?, ?)";
        // The workflow log keeps its start time as epoch milliseconds in the system zone, while
        // the DSL detail table keeps a timestamp, so both encodings are covered.
        DB.execute(CBIConstant.DB_ROUTE, logSql, new Object[]{oldLog, old.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()});
        DB.execute(CBIConstant.DB_ROUTE, logSql, new Object[]{newLog, recent.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()});
        String dslSql = "INSERT INTO t_cbi_dslconvert_detail (fid, fcreatetime) VALUES (?, ?)";
        DB.execute(CBIConstant.DB_ROUTE, dslSql, new Object[]{oldDsl, old});
        DB.execute(CBIConstant.DB_ROUTE, dslSql, new Object[]{newDsl, recent});

        Launcher.task(DeleteOverTimeLogTask.class.getName(), "{}");

        // Both old rows are gone, so the sum is 0; the next line expects both recent rows, a sum
        // of 2.
        assertEquals(0, count("t_cbi_workflow_log", oldLog) + count("t_cbi_dslconvert_detail", oldDsl));
        assertEquals(2, count("t_cbi_workflow_log", newLog) + count("t_cbi_dslconvert_detail", newDsl));
    }

    @Test
    void getAgentDataTimeLogTaskAggregatesChatRecordsPerUserAgentAndDay() throws Exception {
        // The agent id is a prefixed string stored in ftopic_id, and the task is expected to copy
        // it into fagentid.
        String agent = "agent-" + ID.genLongId();
        LocalDateTime day1 = LocalDate.now().minusDays(3).atTime(9, 0), day2 = day1.plusDays(1);
        String sql = "INSERT INTO t_cbi_chat_record (fid, fask_time, ftopic_id, ftopic_name, fuser_id, fuser_name, fiserror) VALUES (?, ?, ?, '经营分析', '7', '张三', ?)";
        // Day one has two records, one with error flag "1"; day two has a "0" and a null flag. The
        // null record counts in no figure, so day two reads 1 1 0.
        for (Object[] r : new Object[][]{{day1, "0"}, {day1.plusHours(2), "1"}, {day2, "0"}, {day2, null}}) {
            DB.execute(CBIConstant.DB_ROUTE, sql, new Object[]{ID.genLongId(), r[0], agent, r[1]});
        }
        // The whole table is emptied so the run starts with no stored figures.
        DB.execute(CBIConstant.DB_ROUTE, "DELETE FROM t_cbi_operation_manage", null);

        Launcher.task(GetAgentDataTimeLogTask.class.getName(), "{}");
        // Without the version parameter the task stores nothing for this agent.
        assertEquals(0, operations(agent).size());
        Launcher.task(GetAgentDataTimeLogTask.class.getName(), "{\"version\":\"true\"}");

        List<String> expected = new ArrayList<>();
        // Columns are the day, user name, uses, successes and errors: two asks on day one, one of
        // them failed.
        expected.add(day1.toLocalDate() + " 张三 2 1 1");
        expected.add(day2.toLocalDate() + " 张三 1 1 0");
        assertEquals(expected, operations(agent));
    }

    @Test
    void todayIsNotStoredWhileItIsStillRunning() throws Exception {
        String agent = "agent-" + ID.genLongId();
        String sql = "INSERT INTO t_cbi_chat_record (fid, fask_time, ftopic_id, ftopic_name, fuser_id, fuser_name, fiserror) VALUES (?, ?, ?, '经营分析', '7', '张三', '0')";
        // Yesterday at 09:00 must be stored; today's midnight record belongs to the still-open day
        // and must not be.
        DB.execute(CBIConstant.DB_ROUTE, sql, new Object[]{ID.genLongId(), LocalDate.now().minusDays(1).atTime(9, 0), agent});
        DB.execute(CBIConstant.DB_ROUTE, sql, new Object[]{ID.genLongId(), LocalDate.now().atStartOfDay(), agent});
        DB.execute(CBIConstant.DB_ROUTE, "DELETE FROM t_cbi_operation_manage", null);

        Launcher.task(GetAgentDataTimeLogTask.class.getName(), "{\"version\":\"true\"}");

        assertEquals(java.util.Collections.singletonList(LocalDate.now().minusDays(1) + " 张三 1 1 0"), operations(agent));
    }

    private static int count(String table, long id) {
        // The table name is concatenated into the SQL, so only the fixed names used above are
        // passed; a missing row counts as 0.
        return DB.query(CBIConstant.DB_ROUTE, "SELECT COUNT(*) FROM " + table + " WHERE fid = ?", new Object[]{id},
                rs -> rs.next() ? rs.getInt(1) : 0);
    }

    private static List<String> operations(String agent) {
        // Ordering by fcomputertime puts day one before day two, and getString of the date yields
        // the ISO form that LocalDate.toString produces.
        String sql = "SELECT fcomputertime, fusername, fusecount, fsuccessnum, ferrornum FROM t_cbi_operation_manage WHERE fagentid = ? ORDER BY fcomputertime";
        return DB.query(CBIConstant.DB_ROUTE, sql, new Object[]{agent}, (ResultSet rs) -> {
            List<String> rows = new ArrayList<>();
            while (rs.next()) {
                rows.add(rs.getString(1) + " " + rs.getString(2) + " " + rs.getLong(3) + " " + rs.getLong(4) + " " + rs.getLong(5));
            }
            return rows;
        });
    }
}
