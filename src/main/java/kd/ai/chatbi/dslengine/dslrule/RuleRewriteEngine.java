/*
 * Compiles a parsed query model into logical SQL plus after-process steps, and records progress in
 * a ProcessResult. process() drives one run: applyRules reports the rule names, an optional
 * post-rewrite replaces the model, then compile fills the select, orderBy and limit state from the
 * model's fields and functions. compile then renders the filter twice and builds both statements
 * with sql(). Those three fields are filled during compile and never cleared, so each instance is
 * built for a single process() call.
 */
package kd.ai.chatbi.dslengine.dslrule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.ai.chatbi.dslengine.chatdsl.BusinessQueryModel;
import kd.ai.chatbi.dslengine.chatdsl.DslCondition;
import kd.ai.chatbi.dslengine.chatdsl.afterprocess.CumulativeIndicatorsProcessConfig;
import kd.ai.chatbi.dslengine.chatdsl.afterprocess.RankOfEntityProcessConfig;
import kd.ai.chatbi.dslengine.dslrule.datamodel.ProcessResult;
import kd.ai.chatbi.dslengine.dslrule.datamodel.ProcessResultTarget;
import kd.ai.chatbi.dslengine.dslrule.datamodel.Rule;
import kd.ai.chatbi.dslengine.utils.DateParseUtil;
import kd.ai.chatbi.dslengine.utils.MetricExtractorUtil;
import kd.ai.chatbi.sqlengine.api.QueryAggLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Turns one query model into logical SQL over the agent's logical table, once with display names
 * (targetSql) and once with column codes (targetSqlEn, mapped with the model's fieldEnMap).
 * <ul>
 * <li>QUERY fields become the select items; KC_TopN / KC_BottomN (metric, n) become ORDER BY the
 * metric DESC / ASC LIMIT n, KC_Ranking (metric[, n]) ORDER BY the metric DESC [LIMIT n],
 * KC_YoY / KC_MoM / KC_QoQ / KC_HoH (metric) select the metric's derived column, a plain aggregate
 * call selects its metric, KC_RankOfEntity (column = 'value', metric[, range]) becomes a
 * RANKOFENTITY after-process step.</li>
 * <li>FILTER: KC_ date functions are evaluated against DateParseUtil's base date; "日期 op v"
 * compares the date column with the date text, "日期[年|半年|季|月|日] op v" too when v names a
 * whole period, otherwise it compares YEAR / HALFYEAR / QUARTER / MONTH / DAYOFMONTH of the date
 * column.</li>
 * <li>A cumulative measure (aggregation LASTDATE) asked at quarter, half-year or year level runs
 * at month level, without LIMIT, with a CUMULATIVE_INDICATORS step keeping the latest month per
 * period.</li>
 * </ul>
 * Any failure gives status "error" and its message.
 */
public class RuleRewriteEngine {

    private static final Log log = LogFactory.getLog(RuleRewriteEngine.class);

    public static final String STATUS_SUCCESS = "success";
    public static final String STATUS_ERROR = "error";

    /**
     * Display name of the date field. code() falls back to DATE_COLUMN for it even when the field
     * map has no entry, and render and isCumulative recognise the date column by that code.
     */
    private static final String DATE_FIELD = "日期";
    private static final String DATE_COLUMN = "fcbi_columndate";
    /**
     * Prefixes of metadata keys in the field map: "columnType_"+alias gives MEASURE or DIMENSION,
     * "aggregationType_"+alias gives the aggregation. code() refuses names with these prefixes so
     * metadata keys cannot be selected as fields.
     */
    private static final String COLUMN_TYPE = "columnType_";
    private static final String AGGREGATION_TYPE = "aggregationType_";
    private static final String LOGICAL_TABLE_NAME = "logical_table_name";
    /**
     * LIMIT used by KC_TopN and KC_BottomN when no numeric argument is given; KC_Ranking has no
     * default.
     */
    private static final int DEFAULT_TOP_N = 10;

    /**
     * Maps the part written in a 日期[...] bracket to the SQL date function; 季 and 季度 both give
     * QUARTER.
     */
    private static final Map<String, String> DATE_PARTS = new HashMap<>(8);
    /**
     * A whole period that can be compared with the date column directly: 2025, 2025-08,
     * 2025-08-15, 2025-Q1 or 2025-H2. A bare 'Q1' or '09' does not match, because it has no year,
     * and is compared through a date function instead.
     */
    private static final Pattern PERIOD = Pattern.compile("\\d{4}(-(\\d{2}(-\\d{2})?|Q[1-4]|H[12]))?",
            Pattern.CASE_INSENSITIVE);
    /**
     * Matches integers and decimals with an optional minus sign. It is used to pick a function's n
     * argument and to leave numeric filter values unquoted.
     */
    private static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?");
    private static final Pattern PERIOD_COMPARE = Pattern.compile("KC_(YoY|MoM|QoQ|HoH)", Pattern.CASE_INSENSITIVE);
    /**
     * Only at these levels is a cumulative (LASTDATE) measure moved down to month level.
     */
    private static final List<String> COARSE_LEVELS = Arrays.asList(QueryAggLevel.QUARTER.name(),
            QueryAggLevel.HALF_YEAR.name(), QueryAggLevel.YEAR.name());

    static {
        DATE_PARTS.put("年", "YEAR");
        DATE_PARTS.put("半年", "HALFYEAR");
        DATE_PARTS.put("季", "QUARTER");
        DATE_PARTS.put("季度", "QUARTER");
        DATE_PARTS.put("月", "MONTH");
        DATE_PARTS.put("日", "DAYOFMONTH");
    }

    private final String dsl;
    /**
     * Not final because process() may replace it with the post-rewrite result before compiling.
     */
    private BusinessQueryModel model;
    private final List<Rule> rules;
    private final IPostRewriteRule postRewriteRule;
    private final IExecuteNodeMsg executeNodeMsg;

    /** select items: display name and code */
    private final List<String[]> select = new ArrayList<>(8);
    /** ORDER BY items: display form and code form */
    private final List<String[]> orderBy = new ArrayList<>(2);
    /**
     * Null means no LIMIT clause. It is set by KC_TopN, KC_BottomN and KC_Ranking, and reset to
     * null by the cumulative rewrite.
     */
    private Integer limit;

    public RuleRewriteEngine(String dsl, BusinessQueryModel model, List<Rule> rules, IPostRewriteRule postRewriteRule,
                             IExecuteNodeMsg executeNodeMsg) {
        this.dsl = dsl;
        this.model = model;
        // A null rule list becomes empty so that applyRules can simply test isEmpty.
        this.rules = rules == null ? new ArrayList<>(0) : rules;
        this.postRewriteRule = postRewriteRule;
        this.executeNodeMsg = executeNodeMsg;
    }

    public ProcessResult process() {
        ProcessResult result = new ProcessResult();
        ProcessResultTarget mainTarget = result.getMainTarget();
        // The description and DSL are recorded before the try block, so they are present in an
        // error result too.
        mainTarget.setDescription(model.getDescription());
        result.getProcessData().add("ChatDSL：" + dsl);
        try {
            applyRules(result);
            if (postRewriteRule != null) {
                // Runs before compile, so every later step, including the logged model SQL, sees
                // the rewritten model.
                model = postRewriteRule.rewrite(model);
            }
            result.getProcessData().add("查询模型：" + model.buildSQL());
            compile(result);
            result.setStatus(STATUS_SUCCESS);
        } catch (RuntimeException e) {
            log.error("【chatbi-dslEngine】DSL转SQL失败：" + e.getMessage(), e);
            result.setStatus(STATUS_ERROR);
            result.setErrorMsg(e.getMessage());
            // On failure the display target falls back to the model's own SQL and the code-form
            // target is emptied, so callers never get a half-built logical statement.
            mainTarget.setTargetSql(model.buildSQL());
            mainTarget.setTargetSqlEn("");
        }
        return result;
    }

    /**
     * Rules are taken in their order and reported; their bodies carry nothing this engine reads.
     */
    private void applyRules(ProcessResult result) {
        if (rules.isEmpty()) {
            return;
        }
        // Sorted by getOrder ascending into a new list; the stream sort is stable, so rules with
        // equal order keep their input order, and the rules list itself is left as given.
        List<String> names = rules.stream().sorted(Comparator.comparingInt(Rule::getOrder)).map(Rule::getName)
                .collect(Collectors.toList());
        result.getProcessData().add("规则：" + names);
        if (executeNodeMsg != null) {
            executeNodeMsg.sendExecuteNodeMsg("AI正在应用管理员配置", "应用管理员配置：" + String.join("，", names));
        }
    }

    private void compile(ProcessResult result) {
        // The table name comes from the model first and otherwise from the "logical_table_name"
        // entry of the field map; the test's map gives t_logicalTable.
        String table = model.getLogicalTableName() != null ? model.getLogicalTableName()
                : model.getFieldEnMap() == null ? null : model.getFieldEnMap().get(LOGICAL_TABLE_NAME);
        if (table == null || table.isEmpty()) {
            throw new IllegalArgumentException("智能体没有逻辑表");
        }
        String level = model.getQueryAggLevel() == null ? QueryAggLevel.MONTH.name() : model.getQueryAggLevel();
        // Plain QUERY fields go in first and function metrics after, so select order follows the
        // DSL; addSelect keeps only the first item for each code.
        for (String field : model.getFields()) {
            addSelect(field);
        }
        for (String function : model.getFunctions()) {
            applyFunction(function, result);
        }
        if (select.isEmpty()) {
            throw new IllegalArgumentException("没有查询字段");
        }
        String where = null;
        String whereEn = null;
        String filter = model.getFilterCondition();
        if (filter != null && !filter.trim().isEmpty()) {
            // Parsed once and rendered twice: display names for targetSql and codes for
            // targetSqlEn.
            DslCondition condition = DslCondition.parse(filter);
            where = render(condition, false);
            whereEn = render(condition, true);
        }

        // runLevel is what the SQL runs at (main target), while level stays the asked-for level on
        // the result.
        String runLevel = level;
        if (isCumulative(level)) {
            runLevel = QueryAggLevel.MONTH.name();
            // The cumulative step needs every month to pick the latest one per period, so LIMIT is
            // dropped; ORDER BY stays and is passed on as the step's metric order.
            limit = null;
            CumulativeIndicatorsProcessConfig config = new CumulativeIndicatorsProcessConfig();
            config.setTableAggregate(runLevel);
            config.setQueryAggregate(level);
            // Query metrics are the codes of selected items whose columnType is MEASURE;
            // dimensions and the date column are left out. The order list holds codes with their
            // direction, e.g. "acc_receipt DESC".
            config.setQueryMetrics(select.stream().filter(item -> isMeasure(item[0])).map(item -> item[1])
                    .collect(Collectors.toList()));
            config.setQueryMetricsOrder(orderBy.stream().map(item -> item[1]).collect(Collectors.toList()));
            result.getDataSetAfterProcess().add(config);
        }

        ProcessResultTarget mainTarget = result.getMainTarget();
        // form 0 picks display names and form 1 picks codes from the two-element select and
        // orderBy arrays; the WHERE text is null when there is no filter.
        mainTarget.setTargetSql(sql(table, where, 0));
        mainTarget.setTargetSqlEn(sql(table, whereEn, 1));
        mainTarget.setQueryAggLevel(runLevel);
        result.setQueryAggLevel(level);
        result.getProcessData().add("逻辑SQL：" + mainTarget.getTargetSqlEn());
    }

    /**
     * Clauses come in SQL order SELECT, FROM, WHERE, ORDER BY, LIMIT. Example in code form: select
     * [日期/fcbi_columndate, 销售金额/sales], ORDER BY sales DESC and limit 3 give "SELECT
     * fcbi_columndate, sales FROM t ORDER BY sales DESC LIMIT 3".
     */
    private String sql(String table, String where, int form) {
        StringBuilder sql = new StringBuilder("SELECT ")
                .append(select.stream().map(item -> item[form]).collect(Collectors.joining(", ")))
                .append(" FROM ").append(table);
        if (where != null) {
            sql.append(" WHERE ").append(where);
        }
        if (!orderBy.isEmpty()) {
            sql.append(" ORDER BY ").append(orderBy.stream().map(item -> item[form]).collect(Collectors.joining(", ")));
        }
        if (limit != null) {
            sql.append(" LIMIT ").append(limit);
        }
        return sql.toString();
    }

    /**
     * Three things must all hold: the level is quarter, half-year or year, the date column is
     * selected (compared by code), and some selected item has aggregationType LASTDATE. For
     * example YEAR with 日期 and 累计收款 selected gives true.
     */
    private boolean isCumulative(String level) {
        if (!COARSE_LEVELS.contains(level) || select.stream().noneMatch(item -> DATE_COLUMN.equals(item[1]))) {
            return false;
        }
        return select.stream().anyMatch(item -> "LASTDATE".equals(fieldEnMap().get(AGGREGATION_TYPE + item[0])));
    }

    private void applyFunction(String function, ProcessResult result) {
        String name = MetricExtractorUtil.functionName(function);
        List<String> arguments = MetricExtractorUtil.arguments(function);
        List<String> metrics = MetricExtractorUtil.extract(function);
        // n is the first numeric argument, truncated to int: "3" gives 3 and "2.9" gives 2; null
        // when there is none.
        Integer number = arguments.stream().filter(a -> NUMBER.matcher(a).matches()).map(a -> (int) Double.parseDouble(a))
                .findFirst().orElse(null);
        // A function without the KC_ prefix is not emitted as a call; only the metrics extracted
        // from it are selected.
        if (!name.startsWith("KC_")) {
            metrics.forEach(this::addSelect);
            return;
        }
        if (metrics.size() != 1) {
            throw new IllegalArgumentException("函数缺少指标：" + function);
        }
        String metric = metrics.get(0);
        if ("KC_TopN".equals(name) || "KC_BottomN".equals(name) || "KC_Ranking".equals(name)) {
            // Other arguments that are model fields, such as a dimension, are selected before the
            // metric; the metric itself is skipped here so it is added once, last.
            for (String argument : arguments) {
                if (fieldEnMap().containsKey(argument) && !argument.equals(metric)) {
                    addSelect(argument);
                }
            }
            addSelect(metric);
            String direction = "KC_BottomN".equals(name) ? " ASC" : " DESC";
            orderBy.add(new String[]{metric + direction, code(metric) + direction});
            // KC_Ranking takes n as given, so with no n there is no LIMIT; KC_TopN and KC_BottomN
            // fall back to 10.
            limit = "KC_Ranking".equals(name) ? number : number == null ? Integer.valueOf(DEFAULT_TOP_N) : number;
        } else if ("KC_RankOfEntity".equals(name)) {
            // The first argument containing "=" names the entity. For "机构 = '广州'" the column is 机构
            // (code DIM_org) and the value is 广州; with no n, rangeSize is 0.
            String target = arguments.stream().filter(a -> a.contains("=")).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("KC_RankOfEntity缺少实体条件：" + function));
            String column = target.substring(0, target.indexOf('=')).trim();
            addSelect(column);
            addSelect(metric);
            RankOfEntityProcessConfig config = new RankOfEntityProcessConfig();
            config.setTargetOfColumn(code(column));
            config.setTargetOfValue(unquote(target.substring(target.indexOf('=') + 1).trim()));
            config.setRankOfMeasure(code(metric) + " DESC");
            config.setRangeSize(number == null ? 0 : number);
            result.getDataSetAfterProcess().add(config);
        } else if (PERIOD_COMPARE.matcher(name).matches()) {
            // KC_MoM gives "_mom", so the alias is 销售金额_mom. A mapped code is used when present,
            // otherwise code(metric)+suffix such as sales_mom, which still requires the metric
            // itself to be in the model.
            String suffix = "_" + name.substring(3).toLowerCase(Locale.ROOT);
            String alias = metric + suffix;
            String code = fieldEnMap().get(alias);
            addSelect(alias, code == null ? code(metric) + suffix : code);
        } else {
            throw new IllegalArgumentException("暂不支持的函数：" + function);
        }
    }

    private void addSelect(String field) {
        addSelect(field, code(field));
    }

    /**
     * Deduplication is by code, so the same column under two display names is selected once, with
     * the first name.
     */
    private void addSelect(String field, String code) {
        if (select.stream().noneMatch(item -> item[1].equals(code))) {
            select.add(new String[]{field, code});
        }
    }

    private Map<String, String> fieldEnMap() {
        // A missing map is treated as empty, so code() then throws for every field except 日期.
        return model.getFieldEnMap() == null ? new HashMap<>(0) : model.getFieldEnMap();
    }

    private boolean isMeasure(String field) {
        return "MEASURE".equals(fieldEnMap().get(COLUMN_TYPE + field));
    }

    private String code(String field) {
        // Resolution by display name; metadata keys and logical_table_name are in the map but
        // refused below, so only real columns pass.
        String code = fieldEnMap().get(field);
        if (code == null && DATE_FIELD.equals(field)) {
            code = DATE_COLUMN;
        }
        if (code == null || field.startsWith(COLUMN_TYPE) || field.startsWith(AGGREGATION_TYPE)
                || LOGICAL_TABLE_NAME.equals(field)) {
            throw new IllegalArgumentException("字段【" + field + "】不在数据模型中");
        }
        return code;
    }

    private String render(DslCondition condition, boolean en) {
        if (condition instanceof DslCondition.Logical) {
            DslCondition.Logical logical = (DslCondition.Logical) condition;
            // Nested Logical terms are bracketed to keep precedence, e.g. "(DIM_org = '广州' OR
            // fcbi_columndate = '2025') AND ...".
            return logical.getTerms().stream()
                    .map(term -> term instanceof DslCondition.Logical ? "(" + render(term, en) + ")" : render(term, en))
                    .collect(Collectors.joining(" " + logical.getOperator() + " "));
        }
        if (condition instanceof DslCondition.Not) {
            return "NOT (" + render(((DslCondition.Not) condition).getValue(), en) + ")";
        }
        DslCondition.Predicate predicate = (DslCondition.Predicate) condition;
        String field = predicate.getField();
        List<String> values;
        String column;
        int bracket = field.indexOf('[');
        // bracket > 0 requires a name before '['; "日期[月]" gives base 日期, and a field without a
        // bracket suffix is its own base.
        String base = bracket > 0 && field.endsWith("]") ? field.substring(0, bracket).trim() : field;
        // A field counts as a date either by the 日期 name or by mapping to the date column code.
        if (DATE_FIELD.equals(base) || DATE_COLUMN.equals(fieldEnMap().get(base))) {
            String dateColumn = en ? code(base) : base;
            // KC_ date functions are evaluated against the base date; other values are unquoted
            // and an MM-dd value gets its year from withYear.
            List<String> texts = predicate.getValues().stream()
                    .map(v -> DateParseUtil.isDateFunction(v) ? DateParseUtil.parseDateFunction(v) : withYear(unquote(v)))
                    .collect(Collectors.toList());
            // Only the first value decides the column. '2025' from 日期[年] = KC_CurrentYear() is a
            // whole period and compares the column directly, while '09' from 日期[月] gives
            // MONTH(fcbi_columndate) = '09'.
            if (PERIOD.matcher(texts.get(0)).matches()) {
                column = dateColumn;
            } else {
                // A bare 日期 infers the part from the value; a bracketed field takes the part from
                // DATE_PARTS, so an unknown bracket text gives null and an error.
                String part = base.equals(field) ? datePartOf(texts.get(0), predicate.getOperator())
                        : DATE_PARTS.get(field.substring(bracket + 1, field.length() - 1).trim());
                if (part == null) {
                    throw new IllegalArgumentException("无法识别的日期条件：" + field + " " + predicate.getOperator() + " "
                            + predicate.getValues());
                }
                column = part + "(" + dateColumn + ")";
            }
            // Date values are always quoted, month numbers included, with single quotes doubled.
            values = texts.stream().map(t -> "'" + t.replace("'", "''") + "'").collect(Collectors.toList());
        } else {
            column = en ? code(field) : field;
            values = predicate.getValues().stream().map(this::literal).collect(Collectors.toList());
        }
        switch (predicate.getOperator()) {
            case "IN":
            case "NOT IN":
                // IN and NOT IN use every value, BETWEEN becomes >= first AND <= second, and any
                // other operator uses only the first value.
                return column + " " + predicate.getOperator() + " (" + String.join(", ", values) + ")";
            case "BETWEEN":
                return "(" + column + " >= " + values.get(0) + " AND " + column + " <= " + values.get(1) + ")";
            default:
                return column + " " + predicate.getOperator() + " " + values.get(0);
        }
    }

    /**
     * The calendar part a bare value of 日期 names: Qn a quarter, Hn a half year; two digits a day
     * of the month after "=", a month otherwise (as DslHandler reads them for AGGREGATE).
     */
    private static String datePartOf(String text, String operator) {
        if (text.matches("(?i)Q[1-4]")) {
            return "QUARTER";
        }
        if (text.matches("(?i)H[12]")) {
            return "HALFYEAR";
        }
        if (text.matches("\\d{1,2}")) {
            return "=".equals(operator) ? "DAYOFMONTH" : "MONTH";
        }
        // null tells render the value names no calendar part, and render then throws.
        return null;
    }

    /**
     * MM-dd is the latest such day up to the base date's month, as DslHandler reads it.
     */
    private static String withYear(String text) {
        // Example with base date 2025-09-15: "10-01" lies after September, so it becomes
        // 2024-10-01, while "08-31" becomes 2025-08-31. Any other text is returned unchanged.
        if (!text.matches("\\d{2}-\\d{2}")) {
            return text;
        }
        int year = DateParseUtil.getBaseLocalDate().getYear();
        if (Integer.parseInt(text.substring(0, 2)) > DateParseUtil.getBaseLocalDate().getMonthValue()) {
            year--;
        }
        return year + "-" + text;
    }

    private String literal(String value) {
        // Three cases: a date function gives its evaluated text quoted, a number stays bare, and
        // anything else is unquoted and re-quoted with quotes doubled, e.g. O'Neil becomes
        // 'O''Neil'.
        if (DateParseUtil.isDateFunction(value)) {
            return "'" + DateParseUtil.parseDateFunction(value) + "'";
        }
        if (NUMBER.matcher(value).matches()) {
            return value;
        }
        return "'" + unquote(value).replace("'", "''") + "'";
    }

    private static String unquote(String value) {
        String v = value.trim();
        // Strips one matching pair of single or double quotes; a one-character value or mismatched
        // quotes such as 'abc" stay as they are.
        if (v.length() >= 2 && (v.startsWith("'") && v.endsWith("'") || v.startsWith("\"") && v.endsWith("\""))) {
            return v.substring(1, v.length() - 1);
        }
        return v;
    }
}
