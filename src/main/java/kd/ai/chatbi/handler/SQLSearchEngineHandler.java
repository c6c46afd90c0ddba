/*
 * Turns a structured query request (select items, conditions, group by, having, order by) into one
 * KSQL string with positional parameters, translates it into the SQL dialect of the data set's
 * route and runs it, returning the rows together with the fields and filters used. queryData calls
 * the build steps in a fixed order: select list, FROM, WHERE, optional permission clause, GROUP
 * BY, HAVING, ORDER BY. Every step appends to the same StringBuilder and the same parameter list,
 * so the order of the `?` placeholders and the order of the values stay aligned. Field lookups
 * turn display names into Field objects, and buildFields writes aliases, value fields and format
 * settings onto them, which later steps and the dialect rewrite read back. The remaining methods
 * count or list the distinct values of one column, either paged by the "fid" key or incrementally
 * by "fmodifytime".
 */
package kd.ai.chatbi.handler;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.ai.chatbi.common.entity.DataSetDTO;
import kd.ai.chatbi.common.entity.Field;
import kd.ai.chatbi.common.entity.SearchData;
import kd.ai.chatbi.common.entity.SearchFilter;
import kd.ai.chatbi.common.enums.FieldTypeEnum;
import kd.ai.chatbi.common.exception.CBIErrorEnum;
import kd.ai.chatbi.common.utils.DateUtil;
import kd.ai.chatbi.common.utils.SQLUtil;
import kd.ai.chatbi.common.vo.FieldDataVO;
import kd.ai.chatbi.common.vo.ORMParamVO;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.FieldInfo;
import kd.bos.db.KSqlTransferImpl;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.bos.xdb.datasource.DBType;

/**
 * @Desc sql 查询
 */
public class SQLSearchEngineHandler extends AbstractSearchEngineHandler {


    private Log log = LogFactory.getLog(SQLSearchEngineHandler.class);


    /**
     * Returns null when the data set has no table name. Parameters are collected in placeholder
     * order: WHERE values first, then permission values, then HAVING values.
     */
    @Override
    public SearchData queryData(ORMParamVO ormParamVO, DataSetDTO dataSet, List<Field> fields, boolean permission) {
        log.info("SQLSearchEngineHandler 入参 ormParamVO:{}, dataSet:{}, fields:{}", JSONObject.toJSONString(ormParamVO), JSONObject.toJSONString(dataSet), JSONObject.toJSONString(fields));
        String tableName = dataSet.getTableName();
        if (StringUtils.isEmpty(tableName)) {
            return null;
        }

        // One shared list of bind values. Each builder appends to it in the same order in which it
        // writes `?` into the SQL.
        List<Object> params = new ArrayList<>();
        List<SearchFilter> whereFilters = new ArrayList<>();
        List<SearchFilter> havingFilters = new ArrayList<>(8);

        //SELECT
        StringBuilder sql = new StringBuilder(" SELECT ");

        //DISTINCT
        if (ormParamVO.isDistinct()) {
            sql.append(" DISTINCT ");
        }


        //TOP
        if (ormParamVO.getTop() != null) {
            // TOP is written in KSQL form here and becomes the dialect's own row limit when
            // KSqlTransferImpl translates the statement.
            sql.append(" TOP ").append(ormParamVO.getTop()).append(" ");
        }


        // 检查可查字段是否满足，构建字段
        List<Field> showFields = buildFields(ormParamVO, fields, sql);

        // 构建table
        sql.append(" FROM ").append(SQLUtil.removeIllegalSqlStr(tableName)).append(" ");

        // 构建where
        buildWhere(ormParamVO, fields, params, whereFilters, sql);


        // buildWhere writes " WHERE " only when there are conditions, so the text search decides
        // whether to start a clause or extend one. When the permission SQL is ANDed on, it is
        // wrapped in parentheses so that an OR inside it stays grouped.
        if (permission) {
            // 添加权限过滤条件
            boolean hasWhere = sql.toString().contains(" WHERE ");
            // A non-null result must hold a String under "sql" and a List under "params", with the
            // params in the order of the sql's placeholders.
            Map<String, Object> permissionMap = buildPermissionCondition(ormParamVO, fields);
            if (null != permissionMap) {
                String permissionSql = (String) permissionMap.get("sql");
                List<Object> permissionParams = (List<Object>) permissionMap.get("params");
                if (hasWhere) {
                    sql.append(" AND (").append(permissionSql).append(")");
                } else {
                    sql.append(" WHERE ").append(permissionSql);
                }
                if (CollectionUtils.isNotEmpty(permissionParams)) {
                    params.addAll(permissionParams);
                }
            }
        }


        // Group By
        buildGroupBy(ormParamVO, fields, sql, showFields);

        // Having
        buildHaving(ormParamVO, fields, params, sql, havingFilters);

        // Order By
        buildOrderBy(ormParamVO, fields, sql, showFields);

        log.info("SQLSearchEngineHandler 转换前的Ksql:{},params:{}", sql, JSONObject.toJSONString(params));

        // The value fields are the names written after AS, so they are also the column keys under
        // which SQLUtil reads each result row.
        List<String> fieldCodes = showFields.stream().map(Field::getValueField).collect(Collectors.toList());

        // A data set without a route key is queried on the "aidb" route; getRouteKey uses the same
        // default.
        String routeKey = Optional.ofNullable(dataSet.getRouteKey()).orElse("aidb");

        // ksql->具体方言sql
        String dialectSql = convertDialectSql(routeKey, showFields, sql.toString());

        log.info("SQLSearchEngineHandler 最终执行的sql:{},params:{}", dialectSql, JSONObject.toJSONString(params));
        SearchData searchData = new SearchData();
        searchData.setFields(showFields);
        // The format-function markers have already been rewritten by convertDialectSql; only the
        // bind values stay positional.
        searchData.setValues(doQueryData(routeKey, dialectSql, fieldCodes, params));
        searchData.setFilters(whereFilters);
        searchData.setHavings(havingFilters);
        searchData.setTableName(tableName);

        return searchData;
    }

    /**
     * Returns null here, so queryData adds no permission clause. An override must follow the
     * "sql"/"params" map shape that queryData reads.
     */
    protected Map<String, Object> buildPermissionCondition(ORMParamVO ormParamVO, List<Field> fields) {
        return null;
    }


    public List<Map<String, Object>> doQueryData(String routeKey, String sql, List<String> fieldCodes, List<Object> params) {
        return SQLUtil.queryData(routeKey, sql, fieldCodes, params.toArray());
    }

    /**
     * 构建select字段
     */
    private List<Field> buildFields(ORMParamVO ormParamVO, List<Field> sourceFields, StringBuilder sql) {
        // Each select item is a map with keys such as field_name, count, full_info, agg, param,
        // distinct and field_alias. Items are numbered from 1 through getValueField(i + 1) when
        // they need a generated alias.
        List<Map<String, String>> fields = ormParamVO.getFields();

        //保留字段用于最后返回
        List<Field> showFields = new ArrayList<>(fields.size());

        for (int i = 0; i < fields.size(); i++) {
            if (i > 0) {
                sql.append(",");
            }
            Map<String, String> field = fields.get(i);
            String fieldName = field.get("field_name");
            String count = field.get("count");
            String agg = field.get("agg");
            String alias = field.get("field_alias");
            //字段展示名，field 的 showName  ，和  原始字段 alias

            Field sourceField = null;
            // A count item is a free expression in full_info whose display names are listed,
            // comma-separated, in field_name. Each name has its first match replaced by its field
            // code. For example, names "Amount,Qty" with codes famount and fqty turn
            // "SUM(Amount)/SUM(Qty)" into "SUM(famount)/SUM(fqty)". The last name that resolves
            // becomes the Field that carries the alias.
            if ("true".equals(count)) {
                String fullInfo = field.get("full_info");
                String[] fieldNames = fieldName.split(",");
                for (String fn : fieldNames) {
                    //找到field 的 fieldCode
                    Field tempSourceField = getSourceField(fn, sourceFields);
                    if (null != tempSourceField) {
                        //替换
                        fullInfo = fullInfo.replaceFirst(fn, tempSourceField.getFieldCode());
                        sourceField = tempSourceField;
                    }
                }
                if (null == sourceField) {
                    continue;
                }
                // Runs after the names are replaced, so only field codes (not display names) are
                // accepted as words in the expression.
                checkExpression(fullInfo, sourceFields);
                // Stored back into the request map so that buildHaving can repeat the converted
                // expression when a HAVING entry refers to this item.
                field.put("convert_full_info", fullInfo);
                sourceField.setValueField(getValueField(i + 1));

                sql.append(fullInfo);
            } else {
                // getSourceField returns null only for an empty name; an unknown name throws
                // instead.
                sourceField = getSourceField(fieldName, sourceFields);
                if (null == sourceField) {
                    continue;
                }

                // 查询全部字段
                if (StringUtils.isEmpty(agg) && "*".equals(fieldName)) {
                    List<String> fieldCodes = sourceFields.stream().map(Field::getFieldCode).collect(Collectors.toList());
                    sql.append(String.join(",", fieldCodes));
                    showFields.addAll(sourceFields);
                    return showFields;
                }

                // A format function is written as its CONVERT_FUNCTION marker followed by the
                // value field. convertDialectSql later finds that exact text and replaces it with
                // a dialect call built from aggParam.
                if (StringUtils.isNotEmpty(agg) && CONVERT_FUNCTION.containsKey(agg.toLowerCase())) {
                    sql.append(CONVERT_FUNCTION.get(agg)).append(sourceField.getValueField());

                    String param = field.get("param");
                    if (StringUtils.isNotEmpty(param)) {
                        // param is a JSON array of strings. convertFunction uses its first element
                        // as the format pattern.
                        sourceField.setAggParam(JSONObject.parseArray(field.get("param"), String.class));
                    }
                } else {
                    String fieldCode = SQLUtil.removeIllegalSqlStr(sourceField.getFieldCode());
                    // Only SUM, COUNT, AVG, MIN and MAX are matched, case-insensitively. For
                    // example, agg "sum" on code famount at index 0 writes "sum(famount) AS "
                    // followed by getValueField(1); with distinct "true" it writes "sum(DISTINCT
                    // famount)".
                    if (isAggregationAgg(agg)) {
                        String distinct = Boolean.parseBoolean(field.get("distinct")) ? "DISTINCT " : "";
                        sql.append(agg).append("(").append(distinct).append(fieldCode).append(")");

                        sourceField.setValueField(getValueField(i + 1));
                    } else {
                        sql.append(fieldCode);
                    }

                }
                // convertDialectSql later matches aggMethod against the CONVERT_FUNCTION keys to
                // decide which fields to rewrite.
                sourceField.setAggMethod(agg);
            }

            // 字段别名
            sql.append(" AS ").append(sourceField.getValueField());
            // The request alias is kept so that GROUP BY and ORDER BY entries can refer to this
            // item by its alias.
            sourceField.setAlias(alias);
            showFields.add(sourceField);
        }
        return showFields;
    }


    /**
     * 构建where
     */
    private void buildWhere(ORMParamVO ormParamVO, List<Field> sourcefields, List<Object> params, List<SearchFilter> filters, StringBuilder sql) {

        // Each condition map may carry connect, inner_field, field_name, field_value and op. One
        // SearchFilter is recorded per top-level condition.
        List<Map<String, String>> conditions = ormParamVO.getConditions();
        if (CollectionUtils.isNotEmpty(conditions)) {
            sql.append(" WHERE ");

            for (int i = 0; i < conditions.size(); i++) {
                SearchFilter filter = new SearchFilter();
                buildCondition(sourcefields, params, filter, sql, conditions.get(i), i);
                filters.add(filter);
            }

        }
    }

    /**
     * Recursive. idx is the position within the current list, so the first entry of each group
     * gets no connector unless one is given, and later entries default to AND. For example, [{A =
     * x}, {connect OR, inner_field [{B}, {C}]}] yields "A = ? OR (B = ? AND C = ?)".
     */
    private void buildCondition(List<Field> sourcefields, List<Object> params, SearchFilter filter, StringBuilder sql, Map condition, int idx) {
        String connect = (String) condition.get("connect");
        String innerField = (String) condition.get("inner_field");
        if (StringUtils.isNotEmpty(connect)) {
            // Only AND or OR is accepted (trimmed, any case); any other value throws
            // SQL_PARSE_ERROR.
            connect = checkConnect(connect);
            sql.append(" ").append(connect).append(" ");

            filter.setConnect(connect.toUpperCase());
        } else {
            if (0 != idx) {
                sql.append(" AND ");

                filter.setConnect("AND");
            }
        }

        if (StringUtils.isNotEmpty(innerField)) {
            List<SearchFilter> searchFilters = new ArrayList<>(4);
            // inner_field is a JSON array string of nested condition objects. Each is a
            // JSONObject, which is a Map, so it goes through this same method.
            JSONArray innerFields = JSONArray.parseArray(innerField);


            sql.append("(");
            for (int i = 0; i < innerFields.size(); i++) {
                SearchFilter childFilter = new SearchFilter();
                JSONObject innerMap = innerFields.getJSONObject(i);
                buildCondition(sourcefields, params, childFilter, sql, innerMap, i);

                searchFilters.add(childFilter);
            }
            sql.append(")");
            filter.setChildFilters(searchFilters);
        } else {
            Field sourceField = getSourceField((String) condition.get("field_name"), sourcefields);
            if (null == sourceField) {
                return;
            }
            filter.buildSearchFilter(sourceField);

            List<Object> filterValues = new ArrayList<>();
            String fieldCode = SQLUtil.removeIllegalSqlStr(sourceField.getFieldCode());
            String fieldValue = (String) condition.get("field_value");
            // op must be present. It is upper-cased and trimmed before the switch, so "not in "
            // matches the NOT IN case.
            String op = ((String) condition.get("op")).toUpperCase().trim();

            switch (op) {
                case "LIKE":
                case "NOT LIKE": {
                    // The pattern is bound as given; no % is added, so any wildcard must already
                    // be in field_value. The filter keeps the raw value.
                    String escapedLikeValue = SQLUtil.removeIllegalSqlStr(fieldValue);
                    sql.append(fieldCode).append(" ").append(op).append(" ?");
                    params.add(escapedLikeValue);
                    filterValues.add(fieldValue);
                    break;
                }
                case "IN":
                case "NOT IN": {
                    // Splits on commas and writes one placeholder per value. For example, "a, b
                    // ,c" gives "IN (?,?,?)" with three values, each converted by field type. A
                    // value therefore cannot contain a comma.
                    List<String> inValues = Arrays.stream(fieldValue.split(",")).map(String::trim).map(SQLUtil::removeIllegalSqlStr).collect(Collectors.toList());
                    String placeholders = String.join(",", java.util.Collections.nCopies(inValues.size(), "?"));
                    // IN
                    sql.append(fieldCode).append(" ").append(op).append(" (").append(placeholders).append(")");
                    params.addAll(inValues.stream().map(v -> convertValueByType(v, sourceField)).collect(Collectors.toList()));
                    filterValues.addAll(inValues);
                    break;
                }
                // Only the first two comma-separated values are used; fewer than two throws
                // IndexOutOfBoundsException. For DATE fields the start becomes the beginning of
                // its day and the end the end of its period.
                case "BETWEEN": {
                    List<String> betweenValues = Arrays.stream(fieldValue.split(",")).map(String::trim).map(SQLUtil::removeIllegalSqlStr).collect(Collectors.toList());
                    sql.append(fieldCode).append(" BETWEEN ? AND ? ");
                    params.add(convertBetweenValueByType(betweenValues.get(0), sourceField, true));
                    params.add(convertBetweenValueByType(betweenValues.get(1), sourceField, false));
                    filterValues.addAll(betweenValues);
                    break;
                }
                // These operators take no value and add no parameter.
                case "IS NULL":
                case "IS NOT NULL": {
                    //字段 + 操作符
                    sql.append(fieldCode).append(" ").append(op);
                    break;
                }
                default: {
                    //字段 + 操作符 +  占位符
                    sql.append(fieldCode).append(" ").append(checkOp(op)).append(" ?");
                    params.add(convertValueByType(fieldValue, sourceField));
                    filterValues.add(fieldValue);
                }
            }

            filter.setOp(op);
            filter.setValue(filterValues);
        }
    }


    /**
     * 构建GroupBy
     */
    private void buildGroupBy(ORMParamVO ormParamVO, List<Field> fields, StringBuilder sql, List<Field> showFields) {
        // There are two modes. When any select item has an agg or is a count, each GROUP BY entry
        // is resolved first by select alias and then by display name. It emits the value field, or
        // the marker plus value field when its agg is a format function. Entries with any other
        // agg produce null and are dropped. With no aggregation at all, the group-by list is only
        // tested for presence, and the grouping uses every resolvable select field code.
        if (CollectionUtils.isNotEmpty(ormParamVO.getGroupBy())) {
            boolean hasAgg = ormParamVO.getFields().stream().anyMatch(f -> StringUtils.isNotEmpty(f.get("agg")) || "true".equals(f.get("count")));

            String groupBy;

            if (hasAgg) {
                groupBy = ormParamVO.getGroupBy().stream().map(field -> {
                            String fieldName = (String) field.get("field_name");
                            Field sourceField = showFields.stream().filter(f -> fieldName.equals(f.getAlias())).findFirst().orElse(null);
                            if (null == sourceField) {
                                sourceField = getSourceField(fieldName, fields);
                            }
                            if (null != sourceField) {
                                Object agg = field.get("agg");
                                if (null == agg) {
                                    return sourceField.getValueField();
                                }
                                for (Map.Entry<String, String> func : CONVERT_FUNCTION.entrySet()) {
                                    if (func.getKey().equalsIgnoreCase((String) agg)) {
                                        return func.getValue() + sourceField.getValueField();
                                    }
                                }
                            }
                            return null;
                        }).filter(Objects::nonNull).map(SQLUtil::removeIllegalSqlStr)
                        .collect(Collectors.joining(","));
            } else {
                groupBy = ormParamVO.getFields().stream().map(field -> getSourceField(field.get("field_name"), fields)).filter(Objects::nonNull).map(Field::getFieldCode).map(SQLUtil::removeIllegalSqlStr).collect(Collectors.joining(","));
            }

            sql.append(" GROUP BY ").append(groupBy);
        }
    }

    /**
     * 构建Having
     */
    private void buildHaving(ORMParamVO ormParamVO, List<Field> fields, List<Object> params, StringBuilder sql, List<SearchFilter> searchFilters) {
        // Each entry carries field_name, connect, agg, op and field_value. field_name is matched
        // against select items by alias or by name. A match supplies that item's agg and
        // convert_full_info, so a HAVING on a count expression repeats the whole expression.
        // Otherwise the name is resolved directly and the agg comes from the entry. For example,
        // {Amount, sum, >, 100} gives "sum(<value field>) > ?" with 100 bound.
        if (CollectionUtils.isNotEmpty(ormParamVO.getHaving())) {
            List<String> havings = new ArrayList<>(ormParamVO.getHaving().size());
            for (Map<String, String> h : ormParamVO.getHaving()) {
                String fieldName = h.get("field_name");
                String connect = h.get("connect");
                // After the first clause a missing connector defaults to AND; the first clause
                // gets none.
                if (StringUtils.isNotEmpty(connect)) {
                    connect = checkConnect(connect);
                } else if (!havings.isEmpty()) {
                    connect = "AND";
                }
                String agg = null;
                Map<String, String> showField = ormParamVO.getFields().stream().filter(f -> fieldName.equals(f.get("field_alias")) || fieldName.equals(f.get("field_name"))).findFirst().orElse(null);
                // having 字段可能是别名
                String fullInfo = null;
                Field sourceField;
                if (null != showField) {
                    // A count item's field_name may list several names; the first one decides the
                    // Field used for value conversion.
                    sourceField = getSourceField(showField.get("field_name").split(",")[0], fields);
                    if (null == sourceField) {
                        continue;
                    }
                    agg = showField.get("agg");
                    fullInfo = showField.get("convert_full_info");
                } else {
                    sourceField = getSourceField(fieldName, fields);
                }
                if (null == sourceField) {
                    continue;
                }
                SearchFilter searchFilter = SearchFilter.convertSearchFilter(sourceField);
                String fieldCode = SQLUtil.removeIllegalSqlStr(sourceField.getValueField());
                String fieldValue = h.get("field_value");
                agg = SQLUtil.removeIllegalSqlStr(Optional.ofNullable(agg).orElseGet(() -> h.get("agg")));
                // checkOp compares the operator in upper case but returns the trimmed text
                // unchanged.
                String op = checkOp(h.get("op").trim());
                String result = "";
                if (StringUtils.isNotEmpty(fullInfo)) {
                    result = fullInfo;
                } else {
                    if (StringUtils.isNotEmpty(agg)) {
                        result = agg + "(" + fieldCode + ")";
                        searchFilter.setAggMethod(agg.toUpperCase());
                    } else {
                        result = fieldCode;
                    }
                }
                // Each clause carries its own leading connector, so joining the clauses with
                // spaces yields a valid chain.
                havings.add((StringUtils.isNotEmpty(connect) ? connect + " " : "") + result + " " + op + " ? ");
                // COUNT yields a number whatever the column type, so its comparison value is
                // always bound as a BigDecimal; a non-numeric value throws NumberFormatException.
                if ("COUNT".equalsIgnoreCase(agg)) {
                    params.add(new BigDecimal(fieldValue));
                } else {
                    params.add(convertValueByType(fieldValue, sourceField));
                }

                searchFilter.setConnect(connect);
                searchFilter.setOp(op);
                searchFilter.setValue(Collections.singletonList(fieldValue));

                searchFilters.add(searchFilter);
            }

            String having = String.join(" ", havings);

            sql.append(" HAVING ").append(having);
        }
    }


    /**
     * 构建OrderBy
     */
    private void buildOrderBy(ORMParamVO ormParamVO, List<Field> fields, StringBuilder sql, List<Field> showFields) {
        // Each entry carries field_name, agg and op, where op is the sort direction appended after
        // removeIllegalSqlStr. Names are resolved by select alias, then by display name. A
        // format-function agg writes the same marker text as the select list, so convertDialectSql
        // rewrites it here too. Any other agg is wrapped as agg(valueField).
        if (CollectionUtils.isNotEmpty(ormParamVO.getOrderBy())) {
            String orderBy = ormParamVO.getOrderBy().stream().map(ob -> {
                String fieldName = ob.get("field_name");

                Field sourceField = showFields.stream().filter(f -> fieldName.equals(f.getAlias())).findFirst().orElse(null);
                if (null == sourceField) {
                    sourceField = getSourceField(fieldName, fields);
                }

                String fieldCode = SQLUtil.removeIllegalSqlStr(sourceField.getValueField());
                String agg = SQLUtil.removeIllegalSqlStr(ob.get("agg"));
                String op = SQLUtil.removeIllegalSqlStr(ob.get("op"));

                for (Map.Entry<String, String> func : CONVERT_FUNCTION.entrySet()) {
                    if (func.getKey().equalsIgnoreCase(agg)) {
                        return func.getValue() + fieldCode + " " + op;
                    }
                }

                return (StringUtils.isNotEmpty(agg) ? (agg + "(" + fieldCode + ")") : fieldCode) + " " + op;
            }).collect(Collectors.joining(","));

            sql.append(" ORDER BY ").append(orderBy);
        }
    }

    /**
     * 根据展示名找到对应的源字段
     */
    private Field getSourceField(String name, List<Field> fields) {
        // Matching on showName is case-insensitive. "*" returns the first field, so the list must
        // not be empty. An unknown name throws SQL_PARSE_ERROR, naming the field.
        if (StringUtils.isEmpty(name)) {
            return null;
        }
        if ("*".equals(name)) {
            return fields.get(0).deepCopy();
        }
        for (Field field : fields) {
            if (name.equalsIgnoreCase(field.getShowName())) {
                return field.deepCopy();
            }
        }
        throw new KDBizException(new ErrorCode(CBIErrorEnum.SQL_PARSE_ERROR.getErrorCode(), String.format("SQL解析失败，字段【%s】不存在", name)));
    }


    /**
     * 根据字段类型进行对应的值转换  (值类型)
     */
    private static Object convertValueByType(String value, Field field) {
        // DATE values that DateUtil.converterShortDate can parse become a Timestamp at midnight;
        // unparsable ones are bound as the raw string. NUM values become BigDecimal and throw on
        // non-numeric text. All other types stay strings.
        switch (FieldTypeEnum.getFieldTypeEnum(field.getFieldType())) {
            case DATE: {
                LocalDate localDate = DateUtil.converterShortDate(value);
                if (null == localDate) {
                    return value;
                }
                return Timestamp.valueOf(localDate.atTime(LocalTime.MIN));
            }
            case NUM: {
                return new BigDecimal(value);
            }
            default:
                return value;
        }
    }

    /**
     * 根据字段类型进行对应的值转换（时间范围）
     */
    private static Object convertBetweenValueByType(String value, Field field, boolean start) {
        // Gives a start bound at the first moment of the parsed day and an end bound at 23:59:59.
        // An end value shorter than 8 characters is widened first: exactly 4 characters to the
        // last day of the year, 5 to 7 characters (such as a yyyy-MM value) to the last day of the
        // month.
        switch (FieldTypeEnum.getFieldTypeEnum(field.getFieldType())) {
            case DATE: {
                LocalDate localDate = DateUtil.converterShortDate(value);
                if (null == localDate) {
                    return value;
                }
                if (start) {
                    return Timestamp.valueOf(localDate.atTime(LocalTime.MIN));
                } else {
                    if (value.length() < 8) {
                        localDate = localDate.with(value.length() == 4 ? TemporalAdjusters.lastDayOfYear() : TemporalAdjusters.lastDayOfMonth());
                    }

                    return Timestamp.valueOf(localDate.atTime(LocalTime.of(23, 59, 59)));
                }
            }
            case NUM: {
                return new BigDecimal(value);
            }
            default:
                return value;
        }
    }

    /**
     * 判断是否聚合函数
     */
    private boolean isAggregationAgg(String agg) {
        // String.valueOf turns null into "null", so a missing agg returns false instead of
        // throwing.
        Set<String> allowedAggs = new HashSet<>(Arrays.asList("SUM", "COUNT", "AVG", "MIN", "MAX"));
        return allowedAggs.contains(String.valueOf(agg).toUpperCase());
    }

    /**
     * A count expression may hold only the topic's field codes, the aggregates, DISTINCT, numbers,
     * arithmetic and brackets.
     */
    private void checkExpression(String expression, List<Field> sourceFields) {
        // The expression is split on whitespace, parentheses, + - * / and commas. For example,
        // "SUM(famount)/COUNT(DISTINCT fid)" leaves SUM, famount, COUNT, DISTINCT and fid, and
        // passes when famount and fid are field codes. Field codes must match exactly, while
        // aggregate names and DISTINCT match in any case; quotes or other function names cause a
        // throw.
        Set<String> fieldCodes = sourceFields.stream().map(Field::getFieldCode).collect(Collectors.toSet());
        for (String word : expression.split("[\\s()+\\-*/,]+")) {
            if (!word.isEmpty() && !fieldCodes.contains(word) && !isAggregationAgg(word) && !"DISTINCT".equalsIgnoreCase(word)
                    && !word.matches("\\d+(\\.\\d+)?")) {
                throw new KDBizException(new ErrorCode(CBIErrorEnum.SQL_PARSE_ERROR.getErrorCode(), String.format("SQL解析失败，表达式【%s】不合法", expression)));
            }
        }
    }

    /**
     * Returns the trimmed, upper-cased connector, so stored filters always hold AND or OR.
     */
    private static String checkConnect(String connect) {
        String c = connect.trim().toUpperCase();
        if (!"AND".equals(c) && !"OR".equals(c)) {
            throw new KDBizException(new ErrorCode(CBIErrorEnum.SQL_PARSE_ERROR.getErrorCode(), "SQL解析失败，连接符不合法"));
        }
        return c;
    }

    private static String checkOp(String op) {
        Set<String> allowedOps = new HashSet<>(Arrays.asList("=", "!=", "<>", ">", ">=", "<", "<=", "LIKE", "NOT LIKE"));
        if (!allowedOps.contains(op.toUpperCase())) {
            throw new KDBizException(new ErrorCode(CBIErrorEnum.SQL_PARSE_ERROR.getErrorCode(), "SQL解析失败，操作符不合法"));
        }
        return op;
    }

    /**
     * Doubles single quotes, for example it's becomes it''s. With backslash=true it first doubles
     * backslashes, for MySQL string literals, where a backslash is an escape character by default.
     */
    private static String escapeLiteral(String param, boolean backslash) {
        String s = backslash ? param.replace("\\", "\\\\") : param;
        return s.replace("'", "''");
    }

    @Override
    public Map<String, Object> doQueryTotalAndFieldCount(String tableName, String fieldCode) {
        // The key column and the field code are both counted in one pass: all rows with a key and
        // the distinct values of the field. Returns null on an empty result. BigDecimal counts are
        // turned into long so callers get integral values.
        String sql = String.format(" select count(%s) as totalCount,count(distinct %s) as fieldTotalCount from %s ", getPkField(), SQLUtil.removeIllegalSqlStr(fieldCode), SQLUtil.removeIllegalSqlStr(tableName));

        List<Map<String, Object>> counts = SQLUtil.queryData(getRouteKey(), sql, Arrays.asList("totalCount", "fieldTotalCount"), null);


        if (CollectionUtils.isEmpty(counts)) {
            return null;
        }
        Map<String, Object> stringObjectMap = counts.get(0);
        if (stringObjectMap.get("totalCount") instanceof BigDecimal) {
            stringObjectMap.put("totalCount", ((BigDecimal) stringObjectMap.get("totalCount")).longValue());
        }
        if (stringObjectMap.get("fieldTotalCount") instanceof BigDecimal) {
            stringObjectMap.put("fieldTotalCount", ((BigDecimal) stringObjectMap.get("fieldTotalCount")).longValue());
        }

        return stringObjectMap;
    }

    @Override
    public boolean doCheckModifyFieldExists(String tableName) {
        // Returns true whenever the probe query runs, even on an empty table; any exception, such
        // as a missing column, yields false.
        try {
            String sql = String.format("select top 1 %s from %s ", getModifyField(), SQLUtil.removeIllegalSqlStr(tableName));
            List<Map<String, Object>> maps = SQLUtil.queryData(getRouteKey(), sql, Collections.singletonList(getModifyField()), null);
            if (CollectionUtils.isNotEmpty(maps)) {
                log.info("doCheckModifyFieldExists ,tableName:{},modifyField:{} , value:{} ", tableName, getModifyField(), maps.get(0).get(getModifyField()));
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean doCheckPkFieldExists(String tableName) {
        // Besides running the query, the first key value must parse as a long; a null value
        // becomes "null" and fails. An empty table still returns true.
        try {
            String sql = String.format("select top 1 %s from %s ", getPkField(), SQLUtil.removeIllegalSqlStr(tableName));

            List<Map<String, Object>> results = SQLUtil.queryData(getRouteKey(), sql, Collections.singletonList(getPkField()), null);
            if (CollectionUtils.isNotEmpty(results)) {
                Long.parseLong(String.valueOf(results.get(0).get(getPkField())));
            }
            return true;
        } catch (Exception e) {
            return false;
        }

    }

    @Override
    public FieldDataVO queryFieldDatas(LocalDateTime queryTime, String tableName, String fieldCode, String minBusinessId, int batchSize, int offset) {

        int total = 0;
        boolean hasNext = false;
        List<Map<String, Object>> dimensionValues;

        if (checkPkFieldExists(tableName)) {
            // A null minBusinessId means the first page (0, so no id filter); non-numeric text
            // throws NumberFormatException.
            long businessId = Optional.ofNullable(minBusinessId).map(Long::parseLong).orElseGet(() -> 0L);

            String idFilter = "";
            List<Object> params = new ArrayList<>();

            String sql;
            if (checkModifyFieldExists(tableName)) {
                if (businessId > 0) {
                    // Parameter order matches the placeholders: the modify-time bound, then the
                    // fid bound used in "aaa.fid > ?", then the same fid in "bbb.fid <= ?".
                    idFilter = String.format(" and aaa.%s > ? and not exists (select 1 from %s bbb  where bbb.%s <= ? and bbb.%s = aaa.%s) ", getPkField(), SQLUtil.removeIllegalSqlStr(tableName), getPkField(), SQLUtil.removeIllegalSqlStr(fieldCode), SQLUtil.removeIllegalSqlStr(fieldCode));
                }
                //条件参数
                params.add(getLastModifyFieldValue(tableName, Timestamp.valueOf(queryTime)));

                sql = String.format("select distinct top %s min(aaa.%s) as fid,aaa.%s from %s aaa where aaa.%s <= ? %s group by aaa.%s order by %s asc", batchSize, getPkField(), SQLUtil.removeIllegalSqlStr(fieldCode), SQLUtil.removeIllegalSqlStr(tableName), getModifyField(), idFilter, SQLUtil.removeIllegalSqlStr(fieldCode), getPkField());
            } else {
                if (businessId > 0) {
                    // Without a modify-time condition the id filter has to open the WHERE clause
                    // itself.
                    idFilter = String.format(" where aaa.%s > ? and not exists (select 1 from %s bbb  where bbb.%s <= ? and bbb.%s = aaa.%s) ", getPkField(), SQLUtil.removeIllegalSqlStr(tableName), getPkField(), SQLUtil.removeIllegalSqlStr(fieldCode), SQLUtil.removeIllegalSqlStr(fieldCode));
                }
                sql = String.format("select distinct top %s min(aaa.%s) as fid,aaa.%s from %s aaa %s group by aaa.%s order by %s asc", batchSize, getPkField(), SQLUtil.removeIllegalSqlStr(fieldCode), SQLUtil.removeIllegalSqlStr(tableName), idFilter, SQLUtil.removeIllegalSqlStr(fieldCode), getPkField());
            }

            if (businessId > 0) {
                params.add(businessId);
                params.add(businessId);
            }
            dimensionValues = SQLUtil.queryData(getRouteKey(), sql, Arrays.asList("fid", fieldCode), params.toArray());

            total = dimensionValues.size();
            // A full page means more may follow; when the last page is exactly batchSize long, the
            // next call returns an empty page.
            hasNext = total >= batchSize;
        } else {    //无主键名查询

            // Without a usable key column, all distinct values come back in a single unpaged
            // query, and hasNext stays false.
            List<Object> params = new ArrayList<>();

            String sql;
            if (checkModifyFieldExists(tableName)) {
                params.add(getLastModifyFieldValue(tableName, Timestamp.valueOf(queryTime)));

                sql = String.format("select distinct aaa.%s from %s aaa where aaa.%s <= ?", SQLUtil.removeIllegalSqlStr(fieldCode), SQLUtil.removeIllegalSqlStr(tableName), getModifyField());
            } else {
                sql = String.format("select distinct aaa.%s from %s aaa", SQLUtil.removeIllegalSqlStr(fieldCode), SQLUtil.removeIllegalSqlStr(tableName));
            }

            dimensionValues = SQLUtil.queryData(getRouteKey(), sql, Collections.singletonList(fieldCode), params.toArray());
            total = Optional.ofNullable(dimensionValues).map(List::size).orElse(0);
        }

        FieldDataVO result = new FieldDataVO();
        result.setTotal(total);
        result.setHasNext(hasNext);
        result.setValues(dimensionValues);

        return result;

    }


    /**
     * Reads column metadata for the modify field and returns the bound in a matching Java type:
     * Timestamp for TIMESTAMP, LocalDate for DATE, LocalTime for TIME and TIME_WITH_TIMEZONE. Any
     * other type, or any failure, falls back to the Timestamp.
     */
    private Object getLastModifyFieldValue(String tableName, Timestamp timestamp) {
        try {
            List<FieldInfo> fieldInfo = DB.getFieldInfo(DBRoute.of(getRouteKey()), tableName);
            for (FieldInfo field : fieldInfo) {
                if (field.getFieldName().equalsIgnoreCase(getModifyField())) {
                    log.info("getLastModifyFieldValue获取字段类型，tableName:{},field:{},jdbcType:{},fieldInfo:{}", tableName, field.getFieldName(),field.getJDBCDataType(), field);
                    if (field.getJDBCDataType() == Types.TIMESTAMP) {
                        return timestamp;
                    }
                    if (field.getJDBCDataType() == Types.DATE) {
                        return timestamp.toLocalDateTime().toLocalDate();
                    }
                    if (field.getJDBCDataType() == Types.TIME || field.getJDBCDataType() == Types.TIME_WITH_TIMEZONE) {
                        return timestamp.toLocalDateTime().toLocalTime();
                    }
                }
            }
            return timestamp;
        } catch (Exception e) {
            log.error("获取上次更新时间值失败,getLastModifyFieldValue，tableName:{},timestamp:{}",tableName,timestamp,e);
            return timestamp;
        }

    }

    @Override
    public FieldDataVO queryIncrementFieldDatas(LocalDateTime lastSyncTime, String tableName, String fieldCode) {

        FieldDataVO result = new FieldDataVO();

        //如果没更新时间，跳过
        if (!checkModifyFieldExists(tableName)) {
            log.info("数据表无更新字段，跳过增量同步，tableName:{}", tableName);
            return result;
        }
        // Both placeholders take lastSyncTime: the first as the lower bound for new rows, the
        // second as the upper bound for earlier rows.
        List<Object> params = Arrays.asList(lastSyncTime, lastSyncTime);

        List<Map<String, Object>> dimensionValues;
        if (checkPkFieldExists(tableName)) {
            // 查询新增数据，排除同步前已存在的字段值
            String sqlSb = " select distinct min(%s) as fid,%s from %s a where %s > ?  and not exists (select 1 from %s b where b.%s <= ? and a.%s = b.%s)  group by %s ";
            String sql = String.format(sqlSb, getPkField(), SQLUtil.removeIllegalSqlStr(fieldCode), SQLUtil.removeIllegalSqlStr(tableName), getModifyField(), SQLUtil.removeIllegalSqlStr(tableName), getModifyField(), SQLUtil.removeIllegalSqlStr(fieldCode), SQLUtil.removeIllegalSqlStr(fieldCode), SQLUtil.removeIllegalSqlStr(fieldCode));
            dimensionValues = SQLUtil.queryData(getRouteKey(), sql, Arrays.asList("fid", fieldCode), params.toArray());
        } else {
            String sqlSb = " select distinct %s from %s a where %s > ?  and not exists (select 1 from %s b where b.%s <= ? and a.%s = b.%s) ";
            String sql = String.format(sqlSb, SQLUtil.removeIllegalSqlStr(fieldCode), SQLUtil.removeIllegalSqlStr(tableName), getModifyField(), SQLUtil.removeIllegalSqlStr(tableName), getModifyField(), SQLUtil.removeIllegalSqlStr(fieldCode), SQLUtil.removeIllegalSqlStr(fieldCode));
            //查询参数
            dimensionValues = SQLUtil.queryData(getRouteKey(), sql, Collections.singletonList(fieldCode), params.toArray());
        }
        // A single unpaged query, so hasNext is false and total is the row count (0 when null).
        result.setTotal(Optional.ofNullable(dimensionValues).map(List::size).orElseGet(() -> 0));
        result.setHasNext(false);
        result.setValues(dimensionValues);

        return result;
    }

    @Override
    public String getPkField() {
        // Inserted unescaped into the format strings; every statement that orders or pages by key
        // uses this column.
        return "fid";
    }

    @Override
    public String getModifyField() {
        // The modify-time column used for time bounds and incremental sync;
        // doCheckModifyFieldExists probes it.
        return "fmodifytime";
    }


    /**
     * Methods that receive no DataSetDTO take the route from the thread-local "dataSet" entry,
     * falling back to "aidb" when it is absent or has no route key.
     */
    private String getRouteKey() {
        String routeKey = "aidb";
        DataSetDTO dataSet = (DataSetDTO) getThreadLocalMap("dataSet");
        if (null != dataSet) {
            routeKey = Optional.ofNullable(dataSet.getRouteKey()).orElse("aidb");
        }
        return routeKey;
    }


    /**
     * KSql转换为方言Sql
     */
    private String convertDialectSql(String routeKey, List<Field> fields, String sql) {

        // The platform's DB type name is lower-cased to find the DBType constant, such as mysql,
        // postgresql or oracle, that the switch in convertFunction compares against.
        DBType dbType = DBType.valueOf(DB.getDBType(DBRoute.of(routeKey)).name().toLowerCase());

        //ksql 转 具体方言sql
        String dialectSql = KSqlTransferImpl.instance.trans(sql, dbType);

        //使用具体的方言对格式化函数进行转换
        for (Map.Entry<String, String> entry : CONVERT_FUNCTION.entrySet()) {
            // Each CONVERT_FUNCTION key is a function name, and its value is the marker text
            // written into the KSQL.
            String k = entry.getKey();
            String v = entry.getValue();
            // Skips functions whose marker does not appear in the translated SQL, so no fields are
            // scanned for them.
            if (!dialectSql.contains(v)) {
                continue;
            }
            for (Field field : fields) {
                String aggMethod = field.getAggMethod();
                // Only fields whose aggMethod equals this key, ignoring case, are rewritten. Each
                // occurrence of marker plus value field, followed by a word boundary, is replaced;
                // the boundary stops a value field from also matching a longer one that begins
                // with it. quote and quoteReplacement keep both sides literal.
                if (!StringUtils.isEmpty(field.getAggMethod()) && k.equalsIgnoreCase(aggMethod)) {
                    String newFunc = convertFunction(dbType, k, field);
                    if (null == newFunc) {
                        continue;
                    }
                    // 这里是针对需要格式化的字段单独处理
                    dialectSql = dialectSql.replaceAll(Pattern.quote(v + field.getValueField()) + "\\b", Matcher.quoteReplacement(newFunc));
                }
            }
        }

        return "/*dialect*/" + dialectSql;
    }


    /**
     * Builds a call on the raw field code from the first aggParam, which must exist. MySQL keeps
     * the function name and also escapes backslashes. PostgreSQL and Oracle use TO_CHAR with the
     * first %Y, %m and %d replaced by YYYY, MM and DD, so %Y-%m becomes TO_CHAR(code,'YYYY-MM').
     * Other databases keep the function name with only quotes doubled.
     */
    private String convertFunction(DBType dbType, String funcName, Field field) {

        List<String> aggParam = field.getAggParam();

        switch (dbType) {
            case mysql: {
                String param = escapeLiteral(aggParam.get(0), true);
                return field.getAggMethod() + "(" + field.getFieldCode() + ",'" + param + "')";
            }
            case postgresql:
            case oracle: {
                String param = escapeLiteral(aggParam.get(0).replaceFirst("%Y", "YYYY").replaceFirst("%m", "MM").replaceFirst("%d", "DD"), false);
                return "TO_CHAR(" + field.getFieldCode() + ",'" + param + "')";
            }
            default: {
                String param = escapeLiteral(aggParam.get(0), false);
                return field.getAggMethod() + "(" + field.getFieldCode() + ",'" + param + "')";
            }
        }
    }


}
