/*
 * Runs queries and updates through the platform DB API, mostly on the fixed aidb route, and turns
 * SELECT text into an ORMParamVO holding fields, entity, conditions, grouping, having, ordering
 * and limit. Two converters exist. sql2ORMParamVO applies regular expressions to
 * whitespace-collapsed text. newSql2ORMParamVO and newSql2ORMParamVOEn hand the text to SqlParse
 * with a set of visitors and copy their results into the VO. formatSqls decodes Base64 SQL,
 * normalises and formats it, and hides the fields listed in the thread-local
 * DataProcessUtils.NOT_SHOW_FIELDS before re-encoding it; that thread-local must be filled on the
 * same thread before the call, and the call clears it when it ends.
 */
package kd.ai.chatbi.common.utils;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.ai.chatbi.common.entity.Field;
import kd.ai.chatbi.common.exception.CBIErrorEnum;
import kd.ai.chatbi.common.vo.ORMParamVO;
import kd.ai.chatbi.utils.sql.parse.SqlParse;
import kd.ai.chatbi.utils.sql.parse.visitor.ConditionVisitor;
import kd.ai.chatbi.utils.sql.parse.visitor.FieldVisitor;
import kd.ai.chatbi.utils.sql.parse.visitor.FormVisitor;
import kd.ai.chatbi.utils.sql.parse.visitor.GroupByVisitor;
import kd.ai.chatbi.utils.sql.parse.visitor.HavingVisitor;
import kd.ai.chatbi.utils.sql.parse.visitor.LimitVisitor;
import kd.ai.chatbi.utils.sql.parse.visitor.OrderByVisitor;
import kd.ai.chatbi.utils.sql.parse.visitor.SelectVisitor;
import kd.ai.chatbi.utils.sql.parse.visitor.TokenVisitor;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.tools.BasicFormatterImpl;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

/**
 * SQL工具类
 */
public class SQLUtil {

    private static Log log = LogFactory.getLog(SQLUtil.class);

    /**
     * 执行查询SQL，返回一行数据
     *
     * @param sql
     * @param fields
     * @param params
     * @return
     */
    public static Map<String, Object> queryDataOne(String sql, List<String> fields, Object... params) {

        // Delegates to the aidb overload, so fields must be non-null there. An empty result gives
        // null rather than an empty map; otherwise only the first row is returned, even when more
        // came back.
        List<Map<String, Object>> data = queryData(sql, fields, params);
        return CollectionUtils.isNotEmpty(data) ? data.get(0) : null;
    }

    /**
     * 执行查询SQL，返回多行数据
     *
     * @param sql
     * @param fields 列名，有序
     * @param params
     * @return List<Map < String, Object>>
     */
    public static List<Map<String, Object>> queryData(String routeKey, String sql, List<String> fields, Object... params) {

        // The handler runs on the result set of the route named by routeKey and builds one ordered
        // map per row.
        return DB.query(DBRoute.of(routeKey), sql, params, rs -> {

            List<String> newFields = fields;
            // A null or empty field list falls back to every column of the result, read from the
            // metadata with JDBC's 1-based column index, so a query of columns id and name yields
            // keys id then name.
            if (CollectionUtils.isEmpty(fields)) {
                // 未设置返回列，返回所有列
                newFields = new ArrayList<>(rs.getMetaData().getColumnCount());
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    newFields.add(rs.getMetaData().getColumnName(i));
                }
            }
            List<Map<String, Object>> result = new ArrayList<>(16);
            while (rs.next()) {
                // LinkedHashMap keeps the keys in list order. Each value is read by column label,
                // so every listed name must exist in the result set, and a repeated name ends up
                // as a single key.
                Map<String, Object> row = new LinkedHashMap<>(newFields.size());
                for (String field : newFields) {
                    row.put(field, rs.getObject(field));
                }
                result.add(row);
            }
            return result;
        });
    }

    /**
     * 执行查询内置数据库SQL，返回多行数据
     *
     * @param sql
     * @param fields 列名，有序
     * @param params
     * @return List<Map < String, Object>>
     */
    public static List<Map<String, Object>> queryData(String sql, List<String> fields, Object... params) {

        // Unlike the route overload, fields is used as given: a null list fails at fields.size()
        // with a NullPointerException, and an empty list gives one empty map per row.
        return DB.query(DBRoute.of("aidb"), sql, params, rs -> {

            List<Map<String, Object>> result = new ArrayList<>(16);
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>(fields.size());
                for (String field : fields) {
                    row.put(field, rs.getObject(field));
                }
                result.add(row);
            }
            return result;
        });
    }

    /**
     * 执行DDL,DML等SQL，返回true成功
     *
     * @param sql
     * @param params
     * @return
     */
    public static boolean execute(String sql, Object[] params) {
        // Runs one statement with positional params on aidb and returns what DB.execute reports.
        return DB.execute(DBRoute.of("aidb"), sql, params);
    }

    /**
     * 执行DDL,DML等SQL，返回成功和失败的数量
     *
     * @param sql
     * @param params
     * @return
     */
    public static int[] executeBatch(String sql, List<Object[]> params) {
        // Runs the statement once per array in params on aidb; the returned array comes straight
        // from DB.executeBatch.
        return DB.executeBatch(DBRoute.of("aidb"), sql, params);
    }


    /**
     * 移除sql中的常用特殊符号
     *
     * @param sql
     * @return
     */
    public static String removeIllegalSqlStr(String sql) {

        // Null or empty input yields an empty string, never null.
        if (StringUtils.isEmpty(sql)) {
            return "";
        }
        // 特殊符号
        sql = sql.replaceAll("\\s", "");
        // Whitespace was removed first, so split markers join up before this pass: "x' - - ;y"
        // becomes "x'--;y" and then "xy", dropping quotes, comment markers, semicolons and hashes.
        sql = sql.replaceAll("('|--|;|#|/\\*|\\*/)", "");
        return sql;
    }

    /**
     * Lazily captures everything between the first SELECT and the nearest following FROM. Both
     * keywords need whitespace around the list, so SELECT a FROM t yields "a".
     */
    static final Pattern FIELDS_PATTERN = Pattern.compile("SELECT\\s+(.*?)\\s+FROM\\s", Pattern.CASE_INSENSITIVE);
    /**
     * Takes the text after FROM up to the first following clause keyword or the end of input,
     * dropping one optional quote or backtick on each side. The two-word keywords are matched with
     * single spaces, which holds because the callers collapse whitespace first.
     */
    static final Pattern FROM_PATTERN = Pattern.compile("\\sFROM\\s+[\"`]?(.*?)[\"`]?(?>\\s+WHERE|\\s+GROUP BY|\\s+ORDER BY|\\s+HAVING|\\s+LIMIT|$)",
            Pattern.CASE_INSENSITIVE);
    /**
     * Captures the WHERE body up to the next GROUP BY, ORDER BY, HAVING, LIMIT or the end of
     * input. The same stop-at-next-clause rule shapes the GROUP BY, HAVING and ORDER BY patterns
     * below.
     */
    static final Pattern WHERE_PATTERN = Pattern.compile("\\sWHERE\\s+(.*?)(?>\\s+GROUP BY|\\s+ORDER BY|\\s+HAVING|\\s+LIMIT|$)",
            Pattern.CASE_INSENSITIVE);
    static final Pattern GROUPBY_PATTERN = Pattern.compile("\\sGROUP BY\\s+(.*?)(?>\\s+ORDER BY|\\s+HAVING|\\s+LIMIT|$)",
            Pattern.CASE_INSENSITIVE);
    /**
     * HAVING stops only at ORDER BY, LIMIT or the end, so a GROUP BY written after HAVING would
     * stay inside the capture.
     */
    static final Pattern HAVING_PATTERN = Pattern.compile("\\sHAVING\\s+(.*?)(?>\\s+ORDER BY|\\s+LIMIT|$)",
            Pattern.CASE_INSENSITIVE);
    static final Pattern ORDERBY_PATTERN = Pattern.compile("\\sORDER BY\\s+(.*?)(?>\\s+LIMIT|$)",
            Pattern.CASE_INSENSITIVE);
    /**
     * Needs a digit right after LIMIT and takes the rest of the input, such as "10,20" or "20
     * offset 10", which the limit branch of sql2ORMParamVO then splits.
     */
    static final Pattern LIMIT_PATTERN = Pattern.compile("\\sLIMIT\\s+(\\d.*?)$",
            Pattern.CASE_INSENSITIVE);

    /**
     * SQL转ORMParamVO，建议使用newSql2ORMParamVO
     *
     * @param sql
     * @return
     */
    @Deprecated
    public static ORMParamVO sql2ORMParamVO(String sql) {
        // Null or empty SQL gives null instead of an empty VO. Every clause below is optional and
        // leaves its VO property untouched when its pattern finds nothing.
        if (StringUtils.isEmpty(sql)) {
            return null;
        }
        log.info("SQLUtil.sql2ORMParamVO 转换前的sql:{}", sql);

        // 处理sql换行
        sql = sql.replaceAll("\\n", " ").replaceAll("\\\\n", " ").replaceAll("\t", " ").replaceAll("\\s+", " ");

        // 转换ORMParamVO
        ORMParamVO ormParamVO = new ORMParamVO();

        // field_name
        Matcher fieldsMatcher = FIELDS_PATTERN.matcher(sql);
        // Only the first SELECT list is read. It is split naively on commas, so function arguments
        // are split too, and the date_format branch rejoins them.
        if (fieldsMatcher.find()) {
            String field = fieldsMatcher.group(1).trim();
            // 是否distinct，去除distinct标识
            boolean distinct = field.startsWith("distinct") || field.startsWith("DISTINCT");
            // The statement-level flag is set only when the list starts with all-lowercase or
            // all-uppercase distinct. Both spellings are eight characters long, so one substring
            // length serves both.
            if (distinct) {
                ormParamVO.setDistinct(true);
                field = field.substring("distinct".length());
            }
            String[] fields = field.trim().split(",");
            List<Map<String, String>> fieldVOs = new ArrayList<>();
            // An index loop is used because the date_format branch advances i to consume the next
            // comma piece, which must exist; the loop then resumes after that piece.
            for (int i = 0; i < fields.length; i++) {
                String f = fields[i];
                // Empty pieces, such as the one left by a trailing comma, produce no entry.
                if (StringUtils.isEmpty(f)) {
                    continue;
                }
                f = f.trim();
                // A TreeMap stores the keys in alphabetical order and accepts the null values put
                // below when a part is not found.
                Map<String, String> fieldVO = new TreeMap<>();
                String agg = null;
                String fieldName = null;
                String fieldAlias = null;
                List<String> param = new ArrayList<>();
                // The per-field flag starts false for each piece; the statement-level flag was
                // already stored on the VO.
                distinct = false;

                // 判断是否是时间字段模式转换 date_format
                if (f.startsWith("date_format") || f.startsWith("DATE_FORMAT")) {
                    // 拼接到下标1一起分析
                    f = f + "," + fields[++i];
                    // 分隔别名
                    String[] fs = f.split(" AS|as ");
                    // The alias split uses " AS" or "as ": date_format(t.d, '%Y') AS y gives the
                    // alias y and leaves date_format(t.d, '%Y') for the regex.
                    if (fs.length > 1) {
                        fieldAlias = fs[1].trim();
                    }
                    // 规定字段语法
                    String regex = "(?>(\\w+)\\()?\\s*[\"`]?([^\"`)\\s]+)[\"`]?\\s*,\\s*'(.+)'\\s*(?>\\))?";
                    // For date_format(t.d, '%Y') the pattern yields group 1 date_format, stored as
                    // agg, group 2 t.d as the field, and group 3 %Y as the single param. If it
                    // does not match, agg and field stay null and param stays empty.
                    Pattern pattern = Pattern.compile(regex);
                    Matcher matcher = pattern.matcher(fs[0].trim());
                    if (matcher.find()) {
                        agg = matcher.group(1);
                        fieldName = matcher.group(2).trim();
                        param.add(matcher.group(3).trim());
                    }
                } else {
                    // 是否distinct，去除distinct标识
                    distinct = f.contains("distinct") || f.contains("DISTINCT");
                    // Removes the keyword wherever it occurs in the piece, so count(distinct id)
                    // becomes count( id) with the field flag set to true.
                    f = f.replaceAll("(distinct|DISTINCT)", "").trim();
                    // 分隔别名
                    String[] fs = f.split(" AS|as ");
                    if (fs.length > 1) {
                        // Quotes and backticks are stripped from the alias only; the name keeps
                        // them until the regex skips over them.
                        fieldAlias = fs[1].replaceAll("[\"`]", "").trim();
                    }

                    // 规定字段语法
                    String regex = "(?>(\\w+)\\()?\\s*[\"`]?([^\"`)\\s]+)[\"`]?\\s*(?>\\))?";
                    // Matches an optional function name, then the field: count( id) gives agg
                    // count and field id, a plain t.name gives agg null and field t.name, and
                    // count(*) gives field *.
                    Pattern pattern = Pattern.compile(regex);
                    Matcher matcher = pattern.matcher(fs[0].trim());
                    if (matcher.find()) {
                        agg = matcher.group(1);
                        fieldName = matcher.group(2).trim();
                    }
                }

                fieldVO.put("field_name", fieldName);
                fieldVO.put("agg", agg);
                fieldVO.put("field_alias", fieldAlias);
                // param is set only for date_format pieces, as a JSON array such as ["%Y"]; other
                // pieces carry no param key at all.
                if (CollectionUtils.isNotEmpty(param)) {
                    fieldVO.put("param", JSONObject.toJSONString(param));
                }
                // Flags are stored as the strings true or false because the map holds only
                // strings.
                fieldVO.put("distinct", Boolean.toString(distinct));
                fieldVOs.add(fieldVO);
            }
            ormParamVO.setFields(fieldVOs);
        }

        // entity  brp_bizevent
        Matcher fromMatcher = FROM_PATTERN.matcher(sql);
        // The captured text, up to the next clause keyword, is used verbatim as the entity.
        if (fromMatcher.find()) {
            String from = fromMatcher.group(1).trim();
            ormParamVO.setEntity(from);
        }

        // conditions
        Matcher whereMatcher = WHERE_PATTERN.matcher(sql);
        if (whereMatcher.find()) {
            String where = whereMatcher.group(1).trim();
            // BETWEEN 处理
            Pattern betweenPattern = Pattern.compile("(and|or|AND|OR)?\\s*[\"'`]?[^\"`)\\s]+[\"'`]?\\s+BETWEEN\\s+[^\\s]+\\s+AND\\s+[^\\s]+",
                    Pattern.CASE_INSENSITIVE);
            // BETWEEN expressions, together with any leading and/or, are collected and then cut
            // from the WHERE text before the split below, because their inner AND would otherwise
            // be taken as a connective. For a = 1 AND b BETWEEN 3 AND 5, the collected text is AND
            // b BETWEEN 3 AND 5 and the remaining where is a = 1.
            Matcher betweenMatcher = betweenPattern.matcher(where);
            List<String> betweenSqls = new ArrayList<>();
            while (betweenMatcher.find()) {
                betweenSqls.add(betweenMatcher.group());
            }
            where = betweenMatcher.replaceAll("");

            // Conditions are split on and/or surrounded by whitespace. The connective itself is
            // not kept, so each entry records only field, operator and value.
            String[] conditions = where.split("\\s+(and|or|AND|OR)\\s+");
            List<Map<String, String>> conditionVOs = new ArrayList<>();
            for (String w : conditions) {
                if (StringUtils.isEmpty(w)) {
                    continue;
                }

                Map<String, String> conditionVO = new TreeMap<>();

                String op = null;
                String fieldName = null;
                String fieldValue = null;

                // Two-character operators come before their one-character prefixes, so >= is not
                // read as >, and the word operators need whitespace in front. The leftmost match
                // wins, so for a = 1 op is =, the left side is a and the right side is 1.
                String regex = "\\s*(>=|<=|<>|!=|>|<|=|\\s+(like|not in|not like|is not null|is null|in))\\s*";
                Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
                Matcher matcher = pattern.matcher(w);
                if (matcher.find()) {
                    op = matcher.group(1).trim();
                    // The text is split once, at the position where the operator was matched.
                    String[] kv = {w.substring(0, matcher.start()), w.substring(matcher.end())};
                    // Upper-casing lets the checks below treat like and LIKE alike. NOT IN and NOT
                    // LIKE fall into the IN and LIKE branches through contains, while IS NOT NULL
                    // contains neither.
                    op = op.toUpperCase();

                    regex = "([^\"`)\\s]+)";
                    pattern = Pattern.compile(regex);
                    // The field is the first run of characters other than quotes, backticks,
                    // closing parentheses and whitespace on the left side.
                    matcher = pattern.matcher(kv[0]);
                    if (matcher.find()) {
                        fieldName = matcher.group(1).trim();
                    }

                    if (op.contains("IN")) {
                        String kv1 = kv[1].trim();
                        // The value must be wrapped in parentheses. The first and last characters
                        // are dropped, then each item is trimmed and unquoted, so (1, 'a') becomes
                        // 1,a.
                        String value = kv1.substring(1, kv1.length() - 1);
                        fieldValue = Arrays.stream(value.split(",")).map(v -> v.trim().replaceAll("'", "")).collect(Collectors.joining(","));
                    } else if (op.contains("LIKE")) {
                        // Quotes are removed and wildcards kept, so 'ab%' is stored as ab%.
                        fieldValue = kv[1].trim().replaceAll("'", "");
                    } else if (op.contains("IS NOT NULL") || op.contains("IS NULL")) {

                    } else {
                        // Comparison values lose their quotes; the null checks above store no
                        // value at all.
                        fieldValue = kv[1].trim().replaceAll("'", "");
                    }


                }
                // An entry is added even when no operator matched, with all three parts null.
                conditionVO.put("field_name", fieldName);
                conditionVO.put("op", op);
                conditionVO.put("field_value", fieldValue);

                conditionVOs.add(conditionVO);
            }

            // BETWEEN 处理
            if (CollectionUtils.isNotEmpty(betweenSqls)) {
                // The field is in group 2 and the bounds in groups 3 and 4. Bounds may be quoted
                // and consist of word characters, CJK ideographs and a few punctuation marks, so b
                // BETWEEN 3 AND 5 gives field_value 3,5.
                String regex = "(\\s*[\"'`]?([^\"`)\\s]+))[\"'`]?\\s+between\\s+'?([\\u4e00-\\u9fa5\\w-.]+)'?\\s+and\\s+'?([\\u4e00-\\u9fa5\\w-.]+)'?";
                // BETWEEN entries are appended after all other conditions, whatever their place in
                // the original text, with op fixed to BETWEEN.
                conditionVOs.addAll(betweenSqls.stream().map(betweenSql -> {
                    Pattern pattern1 = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
                    Matcher matcher1 = pattern1.matcher(betweenSql);
                    String fieldName1 = null;
                    String fieldValue1 = null;
                    String fieldValue2 = null;
                    if (matcher1.find()) {
                        fieldName1 = matcher1.group(2).trim();
                        fieldValue1 = matcher1.group(3);
                        fieldValue2 = matcher1.group(4);
                    }

                    Map<String, String> conditionVO1 = new TreeMap<>();
                    conditionVO1.put("field_name", fieldName1);
                    conditionVO1.put("op", "BETWEEN");
                    conditionVO1.put("field_value", fieldValue1 + "," + fieldValue2);
                    return conditionVO1;
                }).collect(Collectors.toList()));

            }

            ormParamVO.setConditions(conditionVOs);
        }

        // group_by
        Matcher groupByMatcher = GROUPBY_PATTERN.matcher(sql);
        if (groupByMatcher.find()) {
            String groupBy = groupByMatcher.group(1).trim();
            // Names are split on commas, stripped of quotes and backticks and trimmed; each one is
            // then passed to MapUtils.of under the key field_name.
            List<Map<String, Object>> groupByOVs = Arrays.stream(groupBy.split(","))
                    .map(s -> s.replaceAll("[\"`]", "")).map(String::trim)
                    .map(s -> MapUtils.<String, Object>of("field_name", s)).collect(Collectors.toList());
            ormParamVO.setGroupBy(groupByOVs);
        }

        // having
        Matcher havingMatcher = HAVING_PATTERN.matcher(sql);
        if (havingMatcher.find()) {
            String having = havingMatcher.group(1).trim();
            // HAVING terms are split like WHERE conditions, but BETWEEN is not singled out first,
            // and each term keeps the aggregate function found on its left side.
            String[] havings = having.split("\\s+(and|or|AND|OR)\\s+");
            List<Map<String, String>> havingVOs = new ArrayList<>();
            for (String h : havings) {
                if (StringUtils.isEmpty(h)) {
                    continue;
                }

                String agg = null;
                String op = null;
                String fieldName = null;
                String fieldValue = null;
                // 是否distinct，去除distinct标识
                boolean distinct = h.contains("distinct") || h.contains("DISTINCT");
                // As in the field list, the keyword is removed anywhere in the term and recorded
                // in the term's own flag.
                h = h.replaceAll("(distinct|DISTINCT)", "").trim();

                String regex = "\\s*(>=|<=|<>|!=|>|<|=|\\s+(like|not in|not like|is not null|is null|in))\\s*";
                Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
                Matcher matcher = pattern.matcher(h);
                if (matcher.find()) {
                    op = matcher.group(1).trim();
                    String[] kv = {h.substring(0, matcher.start()), h.substring(matcher.end())};
                    op = op.toUpperCase();

                    // For count(id) > 5 this yields agg count and field id, with op > and value 5.
                    regex = "(?>(\\w+)\\()?\\s*[\"`]?([^\"`)\\s]+)[\"`]?\\s*(?>\\))?";
                    pattern = Pattern.compile(regex);
                    matcher = pattern.matcher(kv[0]);
                    if (matcher.find()) {
                        agg = matcher.group(1);
                        fieldName = matcher.group(2).trim();
                    }

                    if (op.contains("IN")) {
                        // Unlike WHERE, every parenthesis is removed instead of only the outer
                        // pair, so (1,2) gives 1,2.
                        String value = kv[1].replace("(", "").replace(")", "");
                        fieldValue = Arrays.stream(value.split(",")).map(v -> v.trim().replaceAll("'", "")).collect(Collectors.joining(","));
                    } else if (op.contains("LIKE")) {
                        fieldValue = kv[1].trim().replaceAll("'", "");
                    } else if (op.contains("IS NOT NULL") || op.contains("IS NULL")) {

                    } else {
                        fieldValue = kv[1].trim().replaceAll("'", "");
                    }

                }
                Map<String, String> havingVO = new TreeMap<>();
                havingVO.put("field_name", fieldName);
                havingVO.put("op", op);
                havingVO.put("field_value", fieldValue);
                havingVO.put("agg", agg);
                havingVO.put("distinct", Boolean.toString(distinct));
                havingVOs.add(havingVO);
            }
            ormParamVO.setHaving(havingVOs);
        }

        // order_by
        Matcher orderByMatcher = ORDERBY_PATTERN.matcher(sql);
        if (orderByMatcher.find()) {
            String orderBy = orderByMatcher.group(1).trim();
            // Each comma piece becomes one entry; the pattern below takes an optional function,
            // the field and an optional direction.
            String[] orderBys = orderBy.split(",");
            List<Map<String, String>> orderByVOs = new ArrayList<>();
            for (String o : orderBys) {
                if (StringUtils.isEmpty(o)) {
                    continue;
                }

                Map<String, String> orderByVO = new TreeMap<>();
                String op = null;
                String agg = null;
                String fieldName = null;
                // 是否distinct，去除distinct标识
                boolean distinct = o.contains("distinct") || o.contains("DISTINCT");
                o = o.replaceAll("(distinct|DISTINCT)", "").trim();

                String regex = "(?>(\\w+)\\()?\\s*[\"`]?([^\"`)\\s]+)[\"`]?\\s*(?>\\))?\\s*(desc|asc)?\\s*";
                Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
                Matcher matcher = pattern.matcher(o);
                // For sum(x) DESC this gives agg sum, field x and op DESC as written; a piece
                // without a direction gives op null.
                if (matcher.find()) {
                    agg = matcher.group(1);
                    fieldName = matcher.group(2).trim();
                    op = matcher.group(3);
                }
                orderByVO.put("field_name", fieldName);
                orderByVO.put("op", op);
                orderByVO.put("agg", agg);
                orderByVO.put("distinct", Boolean.toString(distinct));
                orderByVOs.add(orderByVO);
            }
            ormParamVO.setOrderBy(orderByVOs);
        }

        // limit
        Matcher limitMatcher = LIMIT_PATTERN.matcher(sql);
        if (limitMatcher.find()) {
            // The captured text runs to the end of input. Any part that is not a plain integer,
            // such as 10; from a trailing semicolon, makes Integer.parseInt throw
            // NumberFormatException.
            String limit = limitMatcher.group(1).trim();
            // "10,20" gives offset 10 and top 20, and "20 offset 10" gives top 20 and offset 10.
            // "offset" is recognised in any letter case.
            if (limit.contains(",")) {
                String[] limits = limit.split(",");
                ormParamVO.setTop(Integer.parseInt(limits[1].trim()));
                ormParamVO.setOffset(Integer.parseInt(limits[0].trim()));
            } else if (limit.toLowerCase().contains("offset")) {
                String[] limits = limit.split("(?i)offset");
                ormParamVO.setTop(Integer.parseInt(limits[0].trim()));
                ormParamVO.setOffset(Integer.parseInt(limits[1].trim()));
            } else {
                // A single number sets only top; offset keeps whatever the VO already holds.
                ormParamVO.setTop(Integer.parseInt(limit.trim()));
            }
        }

        log.info("SQLUtil.sql2ORMParamVO 转换后的的ORMParamVO:{}", JSONObject.toJSONString(ormParamVO));
        return ormParamVO;
    }

    /**
     * Lower-case keywords that formatSqls upper-cases when they stand between single spaces; each
     * entry is one replacement pass, in list order.
     */
    public static final List<String> SQL_KEYWORDS = Arrays.asList(
            "select", "insert", "update", "delete", "left", "right", "inner"
            , "outer", "group", "order", "where", "set", "having", "join"
            , "from", "by", "join", "into", "union", "and", "or", "when"
            , "else", "end", "in", "all", "exists", "some", "any"
            , "on", "as", "limit"
    );

    /**
     * 格式化SQL
     *
     * @param sqls
     * @return
     */
    public static List<String> formatSqls(List<String> sqls) {

        // Output has one entry per input, in the same order: either the formatted, re-encoded
        // string or, when any step throws, the input unchanged.
        List<String> newSql = new ArrayList<>();

        try {
            for (String sql : sqls) {
                try {
                    // Input items are Base64-encoded SQL. Decoding, normalising, keyword casing
                    // and field hiding all run inside this try, so a failure affects only this
                    // item.
                    String sourceSql = Base64Util.getBase64DecodeSql(sql);
                    //处理sql中的\n和``符号
                    sourceSql = sourceSql.replaceAll("(`|\")", "").replaceAll("(\\\\n|\\n|\t)", " ").replaceAll("\\s+", " ").trim();
                    //将select替换成SELECT
                    sourceSql = sourceSql.replaceFirst("^(?i)select ", "SELECT ");
                    //格式特殊字符为大写
                    for (String keyword : SQL_KEYWORDS) {
                        // Each keyword is replaced in its own pass and only when surrounded by
                        // single spaces, as the whitespace collapse above leaves between tokens. A
                        // leading select has no space before it and was handled by replaceFirst,
                        // and text such as from( is left alone.
                        sourceSql = sourceSql.replaceAll(" (!?)" + keyword + " ", " " + keyword.toUpperCase() + " ");
                    }
                    //隐藏系统字段
                    sourceSql = processNotShowField(sourceSql);
                    //格式化sql
                    String formatSql = new BasicFormatterImpl().format(sourceSql);

                    //格式化sql
                    formatSql = formatSql.replaceFirst("\\s{3}", "")
                            .replaceAll("\n\\s{3}", "\n")
                            .replaceAll(" LIMIT ", "\nLIMIT ");

                    // Before encoding, the first three whitespace characters and the three after
                    // each newline are removed, shifting the formatted lines left, and LIMIT is
                    // moved onto its own line.
                    newSql.add(Base64Util.toBase64EncodeSql(formatSql));
                } catch (Exception e) {
                    // Failures are logged per item and do not stop the loop.
                    log.error("SQLUtil.formatSqls SQL格式化失败", e);
                    newSql.add(sql);
                }
            }
        } finally {
            // The thread-local is cleared even if the loop itself throws, for instance on a null
            // list, so hidden fields do not carry over to a later call on the same thread.
            DataProcessUtils.NOT_SHOW_FIELDS.remove();
        }

        return newSql;
    }

    private static String processNotShowField(String sourceSql) {

        // Hidden fields come from the thread-local filled by the caller; when none are set, the
        // SQL is returned unchanged.
        List<Field> fields = DataProcessUtils.NOT_SHOW_FIELDS.get();
        if (CollectionUtils.isNotEmpty(fields)) {
            // Only the first upper-case FROM counts, which formatSqls produces from a
            // space-surrounded from. Without one, the SQL is returned unchanged; otherwise only
            // the select list before it is edited.
            int fromIndex = sourceSql.indexOf("FROM");
            if (fromIndex == -1) {
                return sourceSql;
            }
            String prefix = sourceSql.substring(0, fromIndex + "FROM".length());

            for (Field field : fields) {
                // Each hidden name is removed together with an adjacent comma, matched as a
                // regular expression: SELECT id,sys_x,name FROM with sys_x hidden becomes SELECT
                // id,name FROM. A column selected alone has no comma and stays.
                prefix = prefix.replaceAll(field.getFieldName() + ",", "");
                prefix = prefix.replaceAll("," + field.getFieldName(), "");
            }

            String fromPart = sourceSql.substring(fromIndex + "FROM".length());

            return prefix + fromPart;
        }
        return sourceSql;
    }


    /**
     * Matches only a bare star list, so SELECT count(*) FROM passes while SELECT * FROM is
     * rejected.
     */
    static final Pattern ALLFIELD_PATTERN = Pattern.compile("SELECT\\s+\\*\\s+FROM", Pattern.CASE_INSENSITIVE);

    /**
     * 使用TokenVisitor，解析Sql
     *
     * @param sql
     * @return
     */
    public static ORMParamVO newSql2ORMParamVO(String sql) {
        // Null or empty input gives null.
        if (StringUtils.isEmpty(sql)) {
            return null;
        }
        log.info("SQLUtil.newSql2ORMParamVO 转换前的sql:{}", sql);

        // 处理sql换行
        sql = sql.replaceAll("(\\\\n|\\n|\t)", " ").replaceAll("\\s+", " ").replaceAll("([`\"])", "").trim();

        Matcher allSelect = ALLFIELD_PATTERN.matcher(sql);
        // A bare star list is rejected before parsing with a KDBizException carrying the
        // SQL_PARSE_ERROR code.
        if (allSelect.find()) {
            throw new KDBizException(new ErrorCode(CBIErrorEnum.SQL_PARSE_ERROR.getErrorCode(), "不支持SELECT * FROM语法"));
        }

        // One parse call receives all eight visitors, and the VO is then assembled from their
        // getters.
        SqlParse slqParse = new SqlParse();
        SelectVisitor selectVisitor = new SelectVisitor();
        FieldVisitor fieldVisitor = new FieldVisitor();
        FormVisitor formVisitor = new FormVisitor();
        ConditionVisitor conditionVisitor = new ConditionVisitor();
        GroupByVisitor groupByVisitor = new GroupByVisitor();
        HavingVisitor havingVisitor = new HavingVisitor();
        OrderByVisitor orderByVisitor = new OrderByVisitor();
        LimitVisitor limitVisitor = new LimitVisitor();

        // TokenVisitor解析sql
        slqParse.parse(sql, new TokenVisitor[]{selectVisitor, fieldVisitor, formVisitor,
                conditionVisitor, groupByVisitor, havingVisitor, orderByVisitor, limitVisitor});

        ORMParamVO ormParamVO = new ORMParamVO();
        ormParamVO.setDistinct(selectVisitor.isDistinct());
        // The entity is the table_name of the first table the FROM visitor reports; get(0) is
        // unguarded, so at least one table is required.
        ormParamVO.setEntity(formVisitor.getTableNames().get(0).get("table_name"));
        ormParamVO.setFields(fieldVisitor.getFields());
        ormParamVO.setConditions(conditionVisitor.getConditions());
        ormParamVO.setGroupBy(groupByVisitor.getGroupBys());
        ormParamVO.setHaving(havingVisitor.getHavings());
        ormParamVO.setOrderBy(orderByVisitor.getOrderBys());

        // Two limit values are read as offset then top, so [10, 20] gives offset 10 and top 20,
        // while a single value sets only top. The list must be non-null, since isEmpty is called
        // on it directly.
        List<String> limit = limitVisitor.getLimit();
        if (!limit.isEmpty()) {
            if (limit.size() > 1) {
                ormParamVO.setTop(Integer.parseInt(limitVisitor.getLimit().get(1)));
                ormParamVO.setOffset(Integer.parseInt(limitVisitor.getLimit().get(0)));
            } else {
                ormParamVO.setTop(Integer.parseInt(limitVisitor.getLimit().get(0)));
            }
        }

        log.info("SQLUtil.newSql2ORMParamVO 转换后的的ORMParamVO:{}", JSONObject.toJSONString(ormParamVO));
        return ormParamVO;
    }

    /**
     * Runs the same steps, checks and mapping as newSql2ORMParamVO, including its log messages, so
     * both give the same VO for the same input.
     */
    public static ORMParamVO newSql2ORMParamVOEn(String sql) {
        if (StringUtils.isEmpty(sql)) {
            return null;
        }
        log.info("SQLUtil.newSql2ORMParamVO 转换前的sql:{}", sql);

        // 处理sql换行
        sql = sql.replaceAll("(\\\\n|\\n|\t)", " ").replaceAll("\\s+", " ").replaceAll("([`\"])", "").trim();

        Matcher allSelect = ALLFIELD_PATTERN.matcher(sql);
        if (allSelect.find()) {
            throw new KDBizException(new ErrorCode(CBIErrorEnum.SQL_PARSE_ERROR.getErrorCode(), "不支持SELECT * FROM语法"));
        }

        SqlParse slqParse = new SqlParse();
        SelectVisitor selectVisitor = new SelectVisitor();
        FieldVisitor fieldVisitor = new FieldVisitor();
        FormVisitor formVisitor = new FormVisitor();
        ConditionVisitor conditionVisitor = new ConditionVisitor();
        GroupByVisitor groupByVisitor = new GroupByVisitor();
        HavingVisitor havingVisitor = new HavingVisitor();
        OrderByVisitor orderByVisitor = new OrderByVisitor();
        LimitVisitor limitVisitor = new LimitVisitor();

        // TokenVisitor解析sql
        slqParse.parse(sql, new TokenVisitor[]{selectVisitor, fieldVisitor, formVisitor,
                conditionVisitor, groupByVisitor, havingVisitor, orderByVisitor, limitVisitor});

        ORMParamVO ormParamVO = new ORMParamVO();
        ormParamVO.setDistinct(selectVisitor.isDistinct());
        ormParamVO.setEntity(formVisitor.getTableNames().get(0).get("table_name"));
        ormParamVO.setFields(fieldVisitor.getFields());
        ormParamVO.setConditions(conditionVisitor.getConditions());
        ormParamVO.setGroupBy(groupByVisitor.getGroupBys());
        ormParamVO.setHaving(havingVisitor.getHavings());
        ormParamVO.setOrderBy(orderByVisitor.getOrderBys());

        List<String> limit = limitVisitor.getLimit();
        if (!limit.isEmpty()) {
            if (limit.size() > 1) {
                ormParamVO.setTop(Integer.parseInt(limitVisitor.getLimit().get(1)));
                ormParamVO.setOffset(Integer.parseInt(limitVisitor.getLimit().get(0)));
            } else {
                ormParamVO.setTop(Integer.parseInt(limitVisitor.getLimit().get(0)));
            }
        }

        log.info("SQLUtil.newSql2ORMParamVO 转换后的的ORMParamVO:{}", JSONObject.toJSONString(ormParamVO));
        return ormParamVO;
    }

    /**
     * 因为不同命名空间存在同名字段，根据点切割，通过正则提取原始字段名（不带命名空间和函数）
     *
     * @param currentField：prcm_coefficient.prcm_coefficient 或 date_format(prcm_coefficient.prcm_coefficient,'%m-%d-%Y')
     * @return
     */
    public static String getFieldName(String currentField) {
        // Picks the pattern by prefix, then returns group 2: date_format(p.c,'%m-%d-%Y') gives p.c
        // and sum(x) gives x. The group stops only at quotes, closing parentheses and whitespace,
        // so a dotted name is returned whole. The input must be non-null, and null comes back when
        // nothing matches, as for an empty string.
        String fieldName = null;

        //解析字段名称
        String regex = "(?>(\\w+)\\()?\\s*[\"`]?([^\"`)\\s]+)[\"`]?\\s*(?>\\))?";
        if (currentField.startsWith("date_format") || currentField.startsWith("DATE_FORMAT")) {
            regex = "(?>(\\w+)\\()?\\s*[\"`]?([^\"`)\\s]+)[\"`]?\\s*,\\s*'(.+)'\\s*(?>\\))?";
        }
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(currentField.trim());
        if (matcher.find()) {
            fieldName = matcher.group(2).trim();
        }
        return fieldName;
    }
}
