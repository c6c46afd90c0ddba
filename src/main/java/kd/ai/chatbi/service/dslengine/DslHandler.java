/*
 * Rewrites a query DSL of the form "QUERY … FILTER … AGGREGATE …" into a completed form before it
 * is executed. beforeOperationDsl spaces out comparison operators and runs ratio conversion.
 * completeDsl then splits the text on whitespace, loads per-agent defaults from the database, and
 * edits one shared token list in three steps. The filter step adds a default date condition, or a
 * start date for a range that only has an end. The aggregate step picks a time granularity. The
 * query step makes sure 日期 is among the queried columns. The order matters: aggregate inference
 * reads the date condition the filter step may have just added, and the query step needs a FILTER
 * token after QUERY, which the filter step inserts when it is absent.
 */
package kd.ai.chatbi.service.dslengine;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.ai.chatbi.common.cons.CBIConstant;
import kd.ai.chatbi.common.enums.ChatThinkNodeEnum;
import kd.ai.chatbi.common.utils.StringUtils;
import kd.ai.chatbi.dslengine.utils.DateParseUtil;
import kd.ai.chatbi.service.dslengine.split.OrSplitHandler;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class DslHandler {

    private static final Log log = LogFactory.getLog(DslHandler.class);
    /**
     * Maps the stored fdefaultquery codes to KC_ dynamic date expressions; read forward by
     * parseDefaultDateFilter and in reverse by the one-argument getStartDateByConfig.
     */
    private static final Map<String, String> defaultDateConfigMap = new HashMap<>(4);

    static {
        defaultDateConfigMap.put("today", "KC_CurrentDay()");
        defaultDateConfigMap.put("yesterday", "KC_PastDay(1)");
        defaultDateConfigMap.put("thisMonth", "KC_CurrentMonth()");
        defaultDateConfigMap.put("lastMonth", "KC_PastMonth(1)");
        defaultDateConfigMap.put("thisYear", "KC_CurrentYear()");
        defaultDateConfigMap.put("lastYear", "KC_PastYear(1)");
    }


    /**
     * Operators are spaced before completeDsl tokenizes, so "日期<='2025-09'" reaches the token
     * logic as separate tokens 日期, <= and '2025-09'.
     */
    public static String beforeOperationDsl(String dsl, String agentId) {
        dsl = keywordConvert(dsl);
        //动态指标比例指标解析
        dsl = KCDimRatioParseUtil.kcRatioConvert(dsl);
        //补全内容
        return completeDsl(dsl, agentId);
    }



    /**
     * Puts the new condition first and ANDs any existing FILTER content after it. Example: "QUERY
     * a FILTER b = 1 AGGREGATE 月" with "c = 2" gives "QUERY a FILTER c = 2 AND b = 1 AGGREGATE 月".
     * With no FILTER, a new one goes before AGGREGATE, or at the end.
     */
    private static String insertFilterWhere(String input, String addFilterWhere) {
        // 查找 FILTER 关键字的位置（单词边界）
        Pattern filterPattern = Pattern.compile("\\bFILTER\\b");
        Matcher filterMatcher = filterPattern.matcher(input);
        if (filterMatcher.find()) {
            int filterEnd = filterMatcher.end(); // FILTER关键字结束位置

            // 查找 AGGREGATE 关键字的位置
            Pattern aggPattern = Pattern.compile("\\bAGGREGATE\\b");
            Matcher aggMatcher = aggPattern.matcher(input);
            int aggStart = -1;
            if (aggMatcher.find()) {
                aggStart = aggMatcher.start();
            }

            String contentPart = "";
            String afterPart = "";

            if (aggStart != -1) {
                // 情况1：FILTER和AGGREGATE都存在
                contentPart = input.substring(filterEnd, aggStart).trim();
                afterPart = input.substring(aggStart);
            } else {
                // 情况2：没有AGGREGATE，只有FILTER
                contentPart = input.substring(filterEnd).trim();
                afterPart = ""; // 后续部分为空
            }

            // 组合新的条件表达式
            String newCondition;
            if (contentPart.isEmpty()) {
                newCondition = addFilterWhere;
            } else {
                newCondition = addFilterWhere + " AND " + contentPart;
            }

            // 构建最终结果：保留FILTER关键字，然后添加新条件
            return input.substring(0, filterEnd) + " " + newCondition + " " + afterPart;
        } else {
            // 查找 AGGREGATE 关键字的位置（如果没有FILTER）
            Pattern aggPattern = Pattern.compile("\\bAGGREGATE\\b");
            Matcher aggMatcher = aggPattern.matcher(input);
            if (aggMatcher.find()) {
                int aggStart = aggMatcher.start();
                return input.substring(0, aggStart) + " FILTER " + addFilterWhere + " " + input.substring(aggStart);
            } else {
                // 如果两者都不存在，在末尾添加FILTER
                return input + " FILTER " + addFilterWhere;
            }
        }
    }

    private static String keywordConvert(String dsl) {
        // This replaces the two-character sequence backslash-n, not a real line break; real
        // whitespace is handled later by the \\s+ split.
        dsl = dsl.replace("\\n", " ");
        //增加特殊符号两边空格
        dsl = dsl.replaceAll("(!=|<>|>=|<=|=|>|<)", " $1 ");

        return dsl;
    }

    private static String completeDsl(String dsl, String agentId) {

        // 分割为tokens
        String[] tokens = dsl.trim().split("\\s+");
        List<String> tokenList = new ArrayList<>(Arrays.asList(tokens));

        // 1. 获取默认配置
        Map<String, String> defaultConfig = getDefaultConfig(agentId);

        // 3. 处理过滤条件补全
        handleFilterConditions(tokenList, defaultConfig);

        // 4. 处理聚合条件补全
        handleAggregateCompleteness(tokenList, defaultConfig);

        // 5. 处理查询条件补全
        handlerQueryConditions(tokenList);

        // 6. 重新组合DSL
        return String.join(" ", tokenList);
    }

    /**
     * 补全 QUERY 后的内容，加入日期字段
     *
     * @param tokenList
     */
    private static void handlerQueryConditions(List<String> tokenList) {
        // 1. 加入日期
        int queryIndex = -1;
        // Only the first QUERY counts; a DSL without one is left unchanged by this step.
        for (int i = 0; i < tokenList.size(); i++) {
            if ("QUERY".equals(tokenList.get(i))) {
                queryIndex = i;
                break;
            }
        }
        if (queryIndex == -1) {
            // 若没找到 "QUERY" ，直接返回
            return;
        }
        // 从 "QUERY" 的下一个位置开始查找 "FILTER"
        int filterIndex = -1;
        // The FILTER search starts after QUERY, so a FILTER placed before QUERY does not count and
        // no date column is added.
        for (int i = queryIndex + 1; i < tokenList.size(); i++) {
            if ("FILTER".equals(tokenList.get(i))) {
                filterIndex = i;
                break;
            }
        }
        if (filterIndex == -1 || filterIndex <= queryIndex) {
            // 若 FILTER 不在 QUERY 之后，直接返回
            return;
        }

        boolean hasDate = false;

        // 遍历 QUERY 和 FILTER 之间的 token
        for (int i = queryIndex + 1; i < filterIndex; i++) {
            // Catches 日期 either as its own token or as an item of a comma-joined token such as
            // "日期,机构,", which arrives as a single token.
            String current = tokenList.get(i);
            // 检查是否等于该值或者包含该值
            if ("日期".equals(current) ||
                    current.endsWith(",日期") ||
                    current.contains(",日期,") ||
                    current.startsWith("日期,")) {
                hasDate = true;
                break;
            }
        }
        // 若不存在该值，将其加入到列表中
        if (!hasDate) {
            // Inserts one token that itself contains spaces, so the joined output reads "QUERY 日期
            // ,  销售金额".
            tokenList.add(queryIndex + 1, "日期 , ");
        }
    }


    // 获取默认配置
    private static Map<String, String > getDefaultConfig(String agentId) {
        // These values remain in force when no row is found or when the stored codes are not in
        // the lookup maps: aggregate 月 and date filter KC_CurrentMonth().
        Map<String, String> config = new HashMap<>(4);
        config.put("agentId", agentId);


        config.put("defaultAggregate", "月");//AI智能体-月，日，年
        config.put("defaultDateFilter", "KC_CurrentMonth()");  // 动态查询日期

        // 查询参数：智能体ID
        Object[] params = {Long.parseLong(config.get("agentId"))};
        // Because of the left join, faggregationdatetype can be null when the data model has no
        // aggregation config; parseDefaultAggregate then returns null and the default 月 is kept.
        String sql = "SELECT TOP 1 t1.fagentbaseid ,t1.fdatamodelid ,t1.fdefaultquery ,t2.faggregationdatetype from t_cbi_agent_bizdata t1 left join t_cbi_aggr_date_config t2 on  t1.fdatamodelid = t2.fdatamodelid WHERE t1.fagentbaseid = ? ";
        // 使用路由模式查询
        DB.query(CBIConstant.DB_ROUTE, sql,params, resultSet -> {
            // Only the first row is read; the handler writes into the same config map that the
            // method returns.
            if (resultSet.next()){
                //获取动态查询日期
                String defaultDateFilter = parseDefaultDateFilter(resultSet.getString("fdefaultquery"));
                //获取聚合维度配置
                String aggregationdatetype = parseDefaultAggregate(resultSet.getString("faggregationdatetype"));

                if (!StringUtils.isBlank(defaultDateFilter)){
                    config.put("defaultDateFilter", defaultDateFilter);
                }
                if (!StringUtils.isBlank(aggregationdatetype)){
                    config.put("defaultAggregate", aggregationdatetype);
                }
            }
            return null;
        });

        return config;

    }

    /**
     * Codes other than DAY, MONTH or YEAR, including null, give null, which the caller treats as
     * "keep the default".
     */
    private static String parseDefaultAggregate(String aggregationDateType) {
        Map<String,String> map = new HashMap<String,String>(4);
        map.put("DAY","日");
        map.put("MONTH","月");
        map.put("YEAR","年");
        return  map.get(aggregationDateType);
    }

    private static String parseDefaultDateFilter(String defaultQuery) {

        return defaultDateConfigMap.get(defaultQuery);
    }

    // 3. 处理过滤条件补全
    private static void handleFilterConditions(List<String> tokenList, Map<String, String> config) {

        ChatMessageHelper.pushThinkNodeMsg(ChatThinkNodeEnum.THINK_NODE_2,"AI正在识别日期"
                ," ", ChatThinkNodeEnum.NodeStatus.SUCCESS);

        // 1. 找到第一个关键字的位置
        int queryValueEndIndex = 1;
        // Starts at index 1, skipping the first token, which the DSL puts at QUERY. It stops at
        // the first keyword after the query columns; the FILTER search begins there.
        while (queryValueEndIndex < tokenList.size() && !isKeyword(tokenList.get(queryValueEndIndex))) {
            queryValueEndIndex++;
        }

        int aggregateIndex = tokenList.indexOf("AGGREGATE");
        // The FILTER search is bounded by AGGREGATE, so a FILTER written after AGGREGATE is
        // ignored and a second FILTER is inserted before AGGREGATE.
        if (aggregateIndex == -1) aggregateIndex = tokenList.size();

        boolean hasFilter = false;
        int filterStartIndex = -1;
        // 只在两个关键字之间找FILTER
        for (int i = queryValueEndIndex; i < aggregateIndex; i++) {
            if (tokenList.get(i).equals("FILTER")) {
                hasFilter = true;
                filterStartIndex = i;
                break;
            }
        }


        if (!hasFilter) {
            // 没有FILTER，直接添加默认过滤条件
            tokenList.addAll(aggregateIndex, Arrays.asList("FILTER", "日期", "=", config.get("defaultDateFilter")));
        } else {
            //找到FILTER和下一个关键字之间的全部内容，作为过滤条件
            int endIndex = filterStartIndex + 1;
            while (endIndex < tokenList.size() && !isKeyword(tokenList.get(endIndex))) {
                endIndex++;
            }

            // subList is a live view, so every add, clear and addAll on filterConditions below
            // rewrites that range of tokenList in place; no copying back is needed.
            List<String> filterConditions = tokenList.subList(filterStartIndex + 1, endIndex);
            //如果条件中只有OR没有AND，在头和尾增加括号
            if (!filterConditions.isEmpty() && filterConditions.contains("OR") && !filterConditions.contains("AND")) {
                filterConditions.add(0, "("); // 在列表开头添加"("
                filterConditions.add(")");  // 在列表结尾添加")"
            }

            String conditionsStr = String.join(" ", filterConditions);
            // A bracketed granularity field such as 日期[年] or 日期[月] means the date is already
            // specified, so neither a default date nor a start bound is added.
            boolean existSpecialTime = existSpecialTime(conditionsStr);
            if (!existSpecialTime) {
                //不存在特殊时间内容  日期[日]，日期[季],,日期[年],,日期[半年]
                Pattern DATE_CONDITION_PATTERN = Pattern.compile("\\b日期\\b\\s*(=|>=|<=|>|<)\\s*(.*?|\\d+|\\w+\\(\\d+\\))");
                Matcher matcher = DATE_CONDITION_PATTERN.matcher(conditionsStr);

                if (!matcher.find()) {
                    // 不存在 日期 关键字，判断是否存在 日期 IN 这种型式
                    Pattern DATE_IN_PATTERN = Pattern.compile("(?i).*日期\\s*IN.*");
                    Matcher matcherIn = DATE_IN_PATTERN.matcher(conditionsStr);
                    if (!matcherIn.find()){
                        // 没有匹配到，在原有表达式上追加日期条件
                        String newCondition = "";
                        // Empty when FILTER is directly followed by a keyword or by the end, as in
                        // "QUERY 销售金额 FILTER ".
                        if (filterConditions.isEmpty()) {
                            newCondition = "日期 = " + config.get("defaultDateFilter");
                        } else {
                            String existing = String.join(" ", filterConditions);
                            // Only an OR outside every bracket needs the group; "(a OR b) AND c" is already bound.
                            if (filterConditions.contains("AND") && (" " + OrSplitHandler.topLevelText(existing) + " ").contains(" OR ")) {
                                existing = "( " + existing + " )";
                            }
                            newCondition = existing + " AND 日期 = " + config.get("defaultDateFilter");
                        }

                        // The user-facing message is pushed before the token range is rewritten,
                        // with the configured expression shown as-is.
                        sendExecuteNodeMsg(config.get("defaultDateFilter"));
                        // 清空原过滤条件
                        filterConditions.clear();
                        // 添加新条件
                        filterConditions.addAll(Arrays.asList(newCondition.split("\\s+")));

                    }

                } else {
                    // 存在 日期 条件表达式
                    //当存在 < 的日期条件，但不存在 > 日期条件，则补充 >= 起始日期（由结束日期推算）
                    Pattern endDatePattern = Pattern.compile("\\b日期\\b\\s*(<=|<)\\s*(.*?|\\d+|\\w+\\(\\d+\\))");
                    Pattern startDatePattern = Pattern.compile("\\b日期\\b\\s*(>=|>)\\s*(.*?|\\d+|\\w+\\(\\d+\\))");

                    // 创建匹配器
                    Matcher endDateMatcher = endDatePattern.matcher(conditionsStr);
                    Matcher startDateMatcher = startDatePattern.matcher(conditionsStr);

                    // Fires only when there is an upper bound (< or <=) and no lower bound (> or
                    // >=).
                    if (endDateMatcher.find() && !startDateMatcher.find()) {
                        // 存在 结束 且 未发现 开始日期，则补充
                        //使用默认起始日期，防止转时间格式异常错误
                        String startDate = "KC_StartOfCurrentYear()";
                        try {
                            startDate = getStartDateByConfig(conditionsStr,config.get("defaultDateFilter"));
                        } catch (Exception e) {
                            // 解析失败时沿用默认起始日期
                        }
                        if (startDate != null) {
                            // Example: "日期 <= '2025-09'" gives start '2025-01-01', so the range
                            // becomes "… AND 日期 <= '2025-09' AND 日期 >= '2025-01-01'".
                            String newCondition = String.join(" ", filterConditions) + " AND 日期 >= " + startDate;
                            // 清空原过滤条件
                            filterConditions.clear();
                            // 添加新条件
                            filterConditions.addAll(Arrays.asList(newCondition.split("\\s+")));
                        }
                    }
                }
            }
        }

    }

    /**
     * Derives the first day of the year that contains the end bound. This pattern is stricter than
     * the caller's: the bound must be a quoted string or a word followed by a call with digits. It
     * returns null for empty input, and for a call that does not start with KC_.
     */
    private static  String  getStartDateByConfig(String conditionsStr,String defaultDateFilter) {
        // 检查输入是否为空
        if (conditionsStr == null || conditionsStr.isEmpty()) {
            return null;
        }


        Pattern endDatePattern = Pattern.compile("\\b日期\\b\\s*(<=|<)\\s*('.*?'|\\w+\\(\\d*\\))");
        Matcher endDateMatcher = endDatePattern.matcher(conditionsStr);
        if (endDateMatcher.find()) {
            String group = endDateMatcher.group(2);
            //临时变量，转日期好解析
            LocalDate convertedDate = DateParseUtil.getBaseLocalDate();

            // 如果是字符串日期
            if (group.startsWith("'") && group.endsWith("'")) {
                // 检查格式是否为 数字字符串格式
                String replace = group.replace("'", "");
                if (replace.matches("\\d{4}")) {
                    // '2025' gives 2025-01-01.
                    convertedDate = convertedDate.withYear(Integer.parseInt(replace)).withDayOfYear(1);
                } else if (replace.matches("\\d{4}-\\d{2}")) {
                    //yyyy-MM
                    convertedDate = convertedDate.withYear(Integer.parseInt(replace.substring(0, 4))).withMonth(Integer.parseInt(replace.substring(5, 7))).withDayOfMonth(1);

                } else if (replace.matches("\\d{4}-\\d{2}-\\d{2}")) {
                    //yyyy-MM-dd
                    convertedDate = convertedDate.withYear(Integer.parseInt(replace.substring(0, 4))).withMonth(Integer.parseInt(replace.substring(5, 7))).withDayOfMonth(Integer.parseInt(replace.substring(8, 10)));

                } else if (replace.matches("\\d{2}-\\d{2}")) {
                    //MM-dd 系统往前推一个最近的MM-dd
                    convertedDate = convertedDate.withMonth(Integer.parseInt(replace.substring(0, 2))).withDayOfMonth(Integer.parseInt(replace.substring(3, 5)));
                    int currentMonth = DateParseUtil.getBaseLocalDate().getMonthValue();
                    int currentYear = DateParseUtil.getBaseLocalDate().getYear();
                    //如果传进来的月 > 当前月，年要-1；否则年保持不变
                    int targetYear = convertedDate.getMonth().getValue() > currentMonth ? currentYear - 1 : currentYear;

                    convertedDate = convertedDate.withYear(targetYear);
                }

                if ("<".equals(endDateMatcher.group(1))) {
                    // A strict "<" excludes the end date itself. Example: "< '2025-01-01'" steps
                    // back to 2024-12-31, so the start becomes '2024-01-01' rather than
                    // '2025-01-01'.
                    convertedDate = convertedDate.minusDays(1);
                }
                //始终取当前参数年第一天
                // 设置为这一年的第一天
                String format = convertedDate.withDayOfYear(1).format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
                return "'" + format + "'";
            } else if (group.startsWith("KC_Current")) { //是当前动态日期  直接默认查询起始日期是本年第一天
                // "< KC_CurrentYear()" excludes the current year, so the range has to start in the
                // previous year.
                if ("<".equals(endDateMatcher.group(1)) && group.equals("KC_CurrentYear()")) {
                    return "KC_StartOfYear(KC_PastYear(1))";
                }
                return "KC_StartOfCurrentYear()";

            } else if (group.startsWith("KC_")) { //是其它动态日期  起始日期是该日期所在年的第一天
                Matcher pastYear = Pattern.compile("KC_PastYear\\((\\d*)\\)").matcher(group);
                if ("<".equals(endDateMatcher.group(1)) && pastYear.matches()) {
                    // A strict bound reaches one year further back. "< KC_PastYear(2)" gives
                    // KC_StartOfYear(KC_PastYear(3)), and empty parentheses count as 1, giving
                    // PastYear(2). With "<=", the result is KC_StartOfYear(KC_PastYear(2)).
                    return "KC_StartOfYear(KC_PastYear(" + ((pastYear.group(1).isEmpty() ? 1 : Integer.parseInt(pastYear.group(1))) + 1) + "))";
                }
                return "KC_StartOfYear(" + group + ")";

            }


        } else {
            // 未找到结束日期条件，默认起始日期是本年第一天
            return "KC_StartOfCurrentYear()";
        }

        return null;
    }

    private static void sendExecuteNodeMsg(String defaultDateFilter) {
        String title = "AI正在自动补全日期";
        String content = String.format("问题中没有说明查询日期，依据管理员配置，日期取【%s】", defaultDateFilter);
        ChatMessageHelper.pushThinkNodeMsg(ChatThinkNodeEnum.THINK_NODE_2, title, content, ChatThinkNodeEnum.NodeStatus.SUCCESS);
    }

    /**
     * Reverse lookup: finds the map key whose KC_ expression equals the argument and converts it
     * to a concrete date. An expression not in the map leaves the initial value, today.
     */
    private static String getStartDateByConfig(String defaultDateFilter) {
        //从配置中获取起始日期
        AtomicReference<String> startDate = new AtomicReference<>("");
        //默认当天
        startDate.set(DateParseUtil.getCurrentDayOffset(0));
        defaultDateConfigMap.forEach((k,v) -> {
            if (v.equals(defaultDateFilter)) {
                if ("today".equals(k)) {
                    startDate.set(DateParseUtil.getCurrentDayOffset(0));
                } else if ("yesterday".equals(k)) {
                    startDate.set(DateParseUtil.getCurrentDayOffset(-1));
                } else if ("thisMonth".equals(k)) {
                    startDate.set(DateParseUtil.getStartOfCurrentMonth());
                } else if ("lastMonth".equals(k)) {
                    startDate.set(DateParseUtil.getStartOfOffsetMonth(-1));
                } else if ("thisYear".equals(k)) {
                    startDate.set(DateParseUtil.getStartOfCurrentYear());
                } else if ("lastYear".equals(k)) {
                    startDate.set(DateParseUtil.getStartOfOffsetYear(-1));
                }

            }
        });

        return startDate.get();
    }


    // 判断 token 是否为关键字
    public static boolean isKeyword(String token) {
        // Exact, case-sensitive match; every step in this class uses it to find section
        // boundaries.
        return token.equals("QUERY") || token.equals("FILTER") || token.equals("AGGREGATE");
    }


    private static boolean existSpecialTime(String conditionsStr) {
        if (conditionsStr == null || conditionsStr.isEmpty()) {
            return false;
        }

        // Any bracketed granularity on 日期 (日, 月, 季, 年 or 半年) counts, anywhere in the condition
        // text.
        return conditionsStr.contains("日期[日]") || conditionsStr.contains("日期[月]") || conditionsStr.contains("日期[季]")
                || conditionsStr.contains("日期[年]") || conditionsStr.contains("日期[半年]");
    }


    // 4. 处理聚合条件补全
    private static void handleAggregateCompleteness(List<String> tokenList, Map<String, String> defaultConfig) {
        // The snapshot is taken after the filter step, so a default date condition inserted there
        // drives the granularity. Example: "QUERY 销售金额" now contains "日期 = KC_CurrentMonth()",
        // giving 月.
        String dsl = String.join(" ", tokenList);
        int aggregateIndex = tokenList.indexOf("AGGREGATE");

        if (aggregateIndex == -1) {
            // 没有AGGREGATE，直接添加
            tokenList.add("AGGREGATE");
            String defaultAggregate = getAggregateByDateFilterRule(dsl);
            tokenList.add((defaultAggregate == null) ? defaultConfig.get("defaultAggregate") : defaultAggregate);
        } else {
            // 检查AGGREGATE后是否有值
            boolean hasValue = false;
            if (aggregateIndex + 1 < tokenList.size()) {
                String nextToken = tokenList.get(aggregateIndex + 1);
                // AGGREGATE followed by another keyword, or by nothing, counts as having no value.
                hasValue = !isKeyword(nextToken);
            }

            if (!hasValue) {
                // 需要补充
                String defaultAggregate = getAggregateByDateFilterRule(dsl);
                tokenList.add(aggregateIndex + 1, (defaultAggregate == null) ? defaultConfig.get("defaultAggregate") : defaultAggregate);
            }
        }
    }

    /**
     * @param dsl
     * @return java.lang.String
     * @description 通过dsl中的日期过滤条件判断补齐dsl的aggregate部分，依次匹配日、月、季、年的日期条件。
     * 匹配到就返回对应的时间颗粒度，如果都没有匹配到，则返回null （由后续的默认配置填充）
     */
    private static String getAggregateByDateFilterRule(String dsl) {
        String aggregate = null;
        if (dsl == null || dsl.isEmpty()) {
            return  null;
        }

        // 步骤1 判断出 是日 精度

        String regex = "日期(\\[日\\])?\\s*=\\s*(KC_CurrentDay\\(\\)|KC_PastDay\\(-?\\d+\\)|KC_FutureDay\\(-?\\d+\\)|'\\d{4}-\\d{2}-\\d{2}'|'\\d{2}')";
        // 编译正则表达式
        Pattern pattern = Pattern.compile(regex);
        // 创建匹配器
        Matcher matcher = pattern.matcher(dsl);
        // 查找匹配项
        if (matcher.find()) {
            // 获取并打印匹配的内容
            String group = matcher.group();

            log.info("【chatbi-dslEngine】 dsl Aggregate补全处理，最小时间颗粒度为日，且为 =，匹配内容：{},补充Aggregate: 日", group);

            return "日";
        }
        // 步骤2 判断出 是月度 精度

        String regexMonth = "日期(\\[月\\])?\\s*(>=|<=|=|>|<)\\s*(KC_CurrentMonth\\(\\)|KC_PastMonth\\(-?\\d+\\)|KC_FutureMonth\\(-?\\d+\\)|'\\d{4}-\\w{2}'|'\\d{2}')";
        Pattern patternMonth = Pattern.compile(regexMonth);
        Matcher matcherMonth = patternMonth.matcher(dsl);
        if (matcherMonth.find()) {
            String group = matcherMonth.group();
            log.info("【chatbi-dslEngine】 dsl Aggregate补全处理，最小时间颗粒度为月 ，匹配内容：{}，补充Aggregate: 月", group);

            return "月";
        }

        // 步骤2 判断出 是季度 精度，补充为月
        String regexQuarter = "日期(\\[季\\])?\\s*(>=|<=|=|>|<)\\s*(KC_CurrentQuarter\\(\\)|KC_PastQuarter\\(-?\\d+\\)|KC_FutureQuarter\\(-?\\d+\\)|'\\d{4}-Q[1-4]'|'Q[1-4]')";
        Pattern patternQuarter = Pattern.compile(regexQuarter);
        Matcher matcherQuarter = patternQuarter.matcher(dsl);
        if (matcherQuarter.find()) {
            String group = matcherQuarter.group();
            log.info("【chatbi-dslEngine】 dsl Aggregate补全处理，最小时间颗粒度为月 ，匹配内容：{}，补充Aggregate: 月", group);

            return "月";
        }

        // 步骤3 判断出 是年度 精度

        String regexYear = "日期(\\[年\\])?\\s*(>=|<=|=|>|<)\\s*(KC_CurrentYear\\(\\)|KC_PastYear\\(-?\\d+\\)|KC_FutureYear\\(-?\\d+\\)|'\\d{4}')";
        Pattern patternYear = Pattern.compile(regexYear);
        Matcher matcherYear = patternYear.matcher(dsl);
        if (matcherYear.find()) {
            String group = matcherYear.group();

            log.info("【chatbi-dslEngine】 dsl Aggregate补全处理，最小时间颗粒度为年 ，匹配内容：{}，补充Aggregate: 年", group);

            return "年";
        }

        // Still null at this point, so the caller falls back to the configured default aggregate.
        return aggregate;
    }

    
    // 测试方法
    public static void testCompleteDsl() {
        String agentId = "1";
        String example1 = "QUERY 日期,机构, 业务线维度, 累计到本月考核收款 FILTER 机构 = '苏中分公司' AND 业务线维度 = '直销' AND 日期<= '2025-09'";
        System.out.println("补全前: " + example1);
        System.out.println("补全后: " + completeDsl(example1, agentId));
        System.out.println();

        String example2 = "QUERY 销售金额 FILTER 责任单位='广东' AND 机构名称='电商销售部'";
        System.out.println("补全前: " + example2);
        System.out.println("补全后: " + completeDsl(example2, agentId));
        System.out.println();

        String example3 = "QUERY 销售金额 FILTER ";
        System.out.println("补全前: " + example3);
        System.out.println("补全后: " + completeDsl(example3, agentId));
        System.out.println();

        String example4 = "QUERY 销售金额 AGGREGATE";
        System.out.println("补全前: " + example4);
        System.out.println("补全后: " + completeDsl(example4, agentId));
        System.out.println();

        String example5 = "QUERY 销售金额";
        System.out.println("补全前: " + example5);
        System.out.println("补全后: " + completeDsl(example5, agentId));
        System.out.println();

        String example6 = "QUERY 销售金额 FILTER 金额>100 OR 日期[年] ='2025' AND 日期[日] = '06' ";
        System.out.println("补全前: " + example6);
        System.out.println("补全后: " + completeDsl(example6, agentId));
        System.out.println();

        String example7 = "Query  机构, 产品, KC_Ratio(机构='广州', 机构='整体', 月度订阅收款) ";
        System.out.println("补全前: " + example7);
        System.out.println("补全后: " + beforeOperationDsl(example7, agentId));
    }

    // 主方法示例
    public static void main(String[] args) {
        testCompleteDsl();
    }

}
