/*
 * Builds and maintains a table of daily aggregated agent operation data from chat records, as a
 * scheduled job that does work only when the job parameter version equals "true". When the
 * operation table is empty, it aggregates the whole chat history month by month. Otherwise it
 * aggregates each day from the latest stored date through yesterday and skips days that already
 * have rows. Both paths read aggregates through AgentMapper.selectAggregatedDailyDataByDateRange
 * and write them with batchInsertOperationData. The incremental path falls back to the full build
 * when no latest date is found.
 */
package kd.ai.chatbi.schedule;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.ai.chatbi.common.entity.AgentOperationDTO;
import kd.ai.chatbi.service.agent.dao.AgentMapper;
import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;

/**
 * 运营管理数据抽取调度任务
 */
public class GetAgentDataTimeLogTask extends AbstractTask {
    private static final Log log = LogFactory.getLog(GetAgentDataTimeLogTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        log.info("========== 开始执行获取智能体运营管理数据调度任务 ===========");
        try {
            // A missing version returns with no work done, and any value other than the String
            // "true" also does nothing, because equals compares against that exact String.
            Object version = map.get("version");
            if (version == null) return;
            else if (version.equals("true")) {
                getAgentOperation();
            }
        } catch (Exception e) {
            log.error("定时任务GetAgentOperationTimeLogTask执行失败", e);
            map.put("status", "error");
            feedbackProgress(0, e.getMessage(), map);
            throw new KDBizException("定时任务GetAgentOperationTimeLogTask执行失败");
        }
    }

    /**
     * 智能体运营数据抽取任务
     */
    private void getAgentOperation() {
        try {
            // 1. 检查运营管理表是否为空
            Long dataSize = AgentMapper.getAgentOperationDataSize();
            // Errors from either path are caught below and only logged, so they do not reach the
            // error handling in execute.
            if (dataSize == 0L) {
                log.info("运营数据当前为空，开始全量初始化...");
                // 2. 全表扫描初始化
                initAgentOperationData();
            } else {
                log.info("运营数据已存在，开始增量更新...");
                // 3. 增量更新
                addAgentOperationData();
            }
        }  catch (Exception e) {
            log.error("获取智能体运营数据执行日志失败:{}", e.getMessage(), e);
        }
    }

    /**
     * 初始化全量运营数据 - 按月分页处理
     */
    private void initAgentOperationData() {
        log.info("开始全量初始化智能体运营数据(按月分页)....");

        // 获取聊天记录表中的时间范围
        LocalDate minDate = AgentMapper.getChatRecordMinTime();
        LocalDate maxDate = AgentMapper.getChatRecordMaxTime();

        if (minDate == null || maxDate == null) {
            log.warn("聊天记录表中无有效数据，跳过初始化");
            return;
        }

        // 按月生成时间范围
        List<YearMonth> monthList = generateMonthlyRanges(minDate, maxDate);
        log.info("共需处理 {} 个月份，从 {} 到 {}", monthList.size(), minDate, maxDate);

        int totalInserted = 0;
        // 以月为单位进行分页处理
        for (YearMonth month : monthList) {
            // Half-open range from the month's first day up to, but not including, the first day
            // of the next month or today, whichever is earlier, so adjacent months never overlap.
            LocalDate monthStart = month.atDay(1);
            // Example: for the current month, the first day of next month is after today, so
            // monthEnd becomes today and today's records are left out.
            LocalDate monthEnd = month.plusMonths(1).atDay(1);
            if (monthEnd.isAfter(LocalDate.now())) {
                monthEnd = LocalDate.now();
            }

            log.info("正在处理月份: {} ({} 至 {})", month, monthStart, monthEnd);

            // 按月聚合数据
            List<AgentOperationDTO> monthlyData = AgentMapper.selectAggregatedDailyDataByDateRange(
                monthStart.atStartOfDay(),
                monthEnd.atStartOfDay()
            );

            if (monthlyData == null || monthlyData.isEmpty()) {
                log.info("月份{}无有效数据", month);
                continue;
            }

            // 批量插入
            AgentMapper.batchInsertOperationData(monthlyData);
            totalInserted += monthlyData.size();
            log.info("月份{}已完成，已插入{}条数据", month, monthlyData.size());
        }

        log.info("全量初始化完成，共插入{}条数据", totalInserted);
    }

    /**
     * 生成从开始日期到结束日期的所有月份列表
     */
    private List<YearMonth> generateMonthlyRanges(LocalDate minDate, LocalDate maxDate) {
        // Example: minDate in March and maxDate in May give March, April and May, with both ends
        // included. If minDate falls in a later month than maxDate, the list is empty. The value
        // 16 is only the initial capacity.
        List<YearMonth> months = new ArrayList<>(16);
        YearMonth start = YearMonth.from(minDate);
        YearMonth end = YearMonth.from(maxDate);
        
        YearMonth current = start;
        while (!current.isAfter(end)) {
            months.add(current);
            current = current.plusMonths(1);
        }
        
        return months;
    }

    /**
     * 增量更新运营数据
     */
    private void addAgentOperationData() {
        // 获取最近一次更新时间
        LocalDate latestUpdateTime = AgentMapper.getLatestOperationDataDate();
        log.info("最近一次更新时间：{}", latestUpdateTime);
        if (latestUpdateTime == null) {
            initAgentOperationData();
            return;
        }
        
        // 设置增量更新的时间范围
        LocalDate startDate = latestUpdateTime;
        // The range starts at the latest stored day itself, which is skipped below if rows for it
        // are already stored. It ends at yesterday, so today is never aggregated. Example: with
        // latest date D and today D+3, the loop covers D, D+1 and D+2.
        LocalDate endDate = LocalDate.now().minusDays(1);

        // When the latest date equals yesterday, this test is false, so one day is still
        // processed.
        if (startDate.isAfter(endDate)) {
            log.info("没有新的数据需要更新，无需增量更新");
            return;
        }

        log.info("开始增量更新，统计时间范围：{}至{}", startDate, endDate);

        // 循环处理每一天的数据，
       for (LocalDate currentDate = startDate; !currentDate.isAfter(endDate); currentDate = currentDate.plusDays(1)) {
            // currentDate是上面循环的日
            log.info("正在处理日期：{}", currentDate);
            // 进行SQL聚合查询
            LocalDateTime startOfDay = currentDate.atStartOfDay();  // 日期开始（0时）
            LocalDateTime endOfDay = currentDate.plusDays(1).atStartOfDay();  // 日期结束（下一个0时）

            // 按天聚合数据
            List<AgentOperationDTO> dailyData = AgentMapper.selectAggregatedDailyDataByDateRange(
                startOfDay,
                endOfDay
            );

            if (dailyData == null || dailyData.isEmpty()) {
                log.info("日期{}无有效数据", currentDate);
                continue;
            }
            // 这些查询的时间应该是0：00 - 23：59
            // 检查数据库中是否已有该日期的数据，避免重复录入
            LocalDateTime checkStart = currentDate.atStartOfDay();
            LocalDateTime checkEnd = currentDate.plusDays(1).atStartOfDay();

            // The existence check runs only after aggregation returned data, and it uses the same
            // one-day window. Any stored row for that day prevents a second insert for it.
            List<AgentOperationDTO> existingData = AgentMapper.selectOperationDataByDateRange(
                checkStart, 
                checkEnd
            );

            if (existingData != null && !existingData.isEmpty()) {
                log.info("日期{}已存在，无需更新", currentDate);
                continue;
            }

            // 批量插入当日数据
            AgentMapper.batchInsertOperationData(dailyData);
            log.info("日期{}已完成，已插入{}条数据", currentDate, dailyData.size());
       }
        
        log.info("增量更新完成，更新时间范围：{}至{}", startDate, endDate);
    }
}
