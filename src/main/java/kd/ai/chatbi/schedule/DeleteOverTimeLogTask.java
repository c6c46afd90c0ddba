/*
 * Deletes old rows from two log tables as a scheduled job: execute runs the workflow-log purge
 * first and then the DSL-log purge. Both purges use the same retention setting and cut off at
 * local midnight that many days ago. Each purge catches and logs its own errors, so a failure in
 * the first does not stop the second.
 */
package kd.ai.chatbi.schedule;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Map;

import kd.ai.chatbi.common.config.ChatBiConfig;
import kd.ai.chatbi.common.cons.CBIConstant;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;

public class DeleteOverTimeLogTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(DeleteOverTimeLogTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        log.info("========== 开始执行日志清除调度任务 ===========");
        try {
            deleteWorkflowLog();
            deleteDslProcessLog();
        } catch (Exception e) {
            log.error("定时任务DeleteOverTimeLogTask执行失败", e);
            // Anything that escapes both purges marks the map status as error, reports progress 0
            // with the message, and is rethrown as a business exception.
            map.put("status", "error");
            feedbackProgress(0, e.getMessage(), map);
            throw new KDBizException("定时任务DeleteOverTimeLogTask执行失败");
        }
    }

    /**
     * 删除工作流执行日志
     */
    private void deleteWorkflowLog() {
        try {
            String logSaveDays = ChatBiConfig.getConfigValue("workflow.log.days", "365");
            // The retention value is a string, so a non-numeric value makes parseInt throw; the
            // catch below logs it and the table is left unchanged. Example: "30" gives the date 30
            // days before today, and atStartOfDay turns it into 00:00 of that day in the server's
            // zone.
            LocalDate daysAgoDate = LocalDate.now().plusDays(-Integer.parseInt(logSaveDays));
            ZonedDateTime zonedDateTime = daysAgoDate.atStartOfDay(ZoneId.systemDefault()); //时间戳计算
            // This table's start time is compared as epoch milliseconds, while the DSL table below
            // is compared as a LocalDateTime.
            long daysAgoTimes = zonedDateTime.toInstant().toEpochMilli();
            String sql = "delete from t_cbi_workflow_log where fstarttime <= ? ";
            DB.execute(CBIConstant.DB_ROUTE, sql, new Object[]{daysAgoTimes});
            log.info("========== 清除" + logSaveDays + "天之前的Workflow执行日志成功 ===========");
        } catch (Exception e) {
            log.error("清除工作流执行日志失败", e);
        }
    }

    /**
     * 删除DSL召回引擎执行日志
     */
    private void deleteDslProcessLog() {
        try {
            // This reads the same workflow.log.days key as the workflow purge, so both tables keep
            // the same number of days.
            String logSaveDays = ChatBiConfig.getConfigValue("workflow.log.days", "365");
            LocalDate daysAgoDate = LocalDate.now().plusDays(-Integer.parseInt(logSaveDays));
            ZonedDateTime zonedDateTime = daysAgoDate.atStartOfDay(ZoneId.systemDefault()); //时间戳计算
            LocalDateTime daysAgoTime = zonedDateTime.toLocalDateTime();
            String sql = "delete from t_cbi_dslconvert_detail where fcreatetime <= ? ";
            DB.execute(CBIConstant.DB_ROUTE, sql, new Object[]{daysAgoTime});
            log.info("========== 清除" + logSaveDays + "天之前的DSL召回引擎执行日志成功 ===========");
        } catch (Exception e) {
            log.error("清除工作流执行日志失败", e);
        }
    }

}
