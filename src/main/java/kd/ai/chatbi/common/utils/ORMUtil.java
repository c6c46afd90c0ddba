/*
 * Runs entity queries against the platform ORM and turns a parsed OQL statement into a DataSet
 * pipeline. The queryData and queryOne overloads copy the caller's filters, can append
 * list-permission filters for the entity, and hand off to QueryServiceHelper. executeOql parses
 * the OQL into an ORMParamVO and builds the select list and a QFilter tree for the where part. It
 * then applies grouping with aggregates, having, distinct, order by and limit to the DataSet, and
 * maps each row to a map keyed by alias. One params queue feeds both the where and having parts,
 * so its values must be queued in the order the conditions appear, where values first.
 */
package kd.ai.chatbi.common.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import kd.ai.chatbi.common.enums.AggregateEnum;
import kd.ai.chatbi.common.vo.ORMParamVO;
import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.PermissionFilterUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.user.UserService;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

public class ORMUtil {
    private static final Log log = LogFactory.getLog(ORMUtil.class);

    public static DynamicObjectCollection queryData(String entityNumber, String selectFields, List<QFilter> qFilters) {
        return queryData(entityNumber, selectFields, qFilters, false);
    }

    public static DynamicObject queryOne(String entityNumber, String selectFields, List<QFilter> qFilters) {
        return queryOne(entityNumber, selectFields, qFilters, false);
    }

    /**
     * Delegates with no ordering by passing null as orderBys.
     */
    public static DynamicObjectCollection queryData(String entityNumber, String selectFields, List<QFilter> qFilters, boolean perm) {
        return queryData(entityNumber, selectFields, qFilters, perm, null);
    }
    /**
     * 查询表单数据，带权限
     *
     * @param entityNumber
     * @param selectFields
     * @param qFilters
     */
    public static DynamicObjectCollection queryData(String entityNumber, String selectFields, List<QFilter> qFilters, boolean perm, String orderBys) {
        // A blank entity number yields null rather than an empty collection, so callers must check
        // for null.
        if (StringUtils.isBlank(entityNumber)) {
            return null;
        }
        // Copies the list, or starts an empty one when it is null, so permission filters appended
        // below never change the caller's list.
        qFilters = Optional.ofNullable(qFilters).map(ArrayList::new).orElseGet(ArrayList::new);
        if (perm) {
            setPermissionFilter(entityNumber, qFilters);
        }
        return QueryServiceHelper.query(entityNumber, selectFields, qFilters.toArray(new QFilter[qFilters.size()]), orderBys);
    }

    /**
     * 查询表单数据，带权限
     *
     * @param entityNumber
     * @param selectFields
     * @param qFilters
     */
    public static DynamicObject queryOne(String entityNumber, String selectFields, List<QFilter> qFilters, boolean perm) {
        if (StringUtils.isBlank(entityNumber)) {
            return null;
        }
        // Same copy as in queryData; queryOne applies no ordering.
        qFilters = Optional.ofNullable(qFilters).map(ArrayList::new).orElseGet(ArrayList::new);
        if (perm) {
            setPermissionFilter(entityNumber, qFilters);
        }
        return QueryServiceHelper.queryOne(entityNumber, selectFields, qFilters.toArray(new QFilter[qFilters.size()]));
    }

    /**
     * Looks up the entity's metadata and appends the list-permission filters the platform computes
     * for it to the given list, which is changed in place; that is why both callers pass their own
     * copy.
     */
    private static void setPermissionFilter(String entityNumber, List<QFilter> qFilters) {
        MainEntityType met = MetadataServiceHelper.getDataEntityType(entityNumber);
        // The app value from the entity metadata is passed through BizAppServiceHelp to get the
        // app id handed to the permission lookup.
        String appId = BizAppServiceHelp.getAppIdByAppNumber(met.getAppId());
        List<QFilter> orgFilters = PermissionFilterUtil.getListPermissionFilters(met, true, appId, null, new UserService());
        if (!orgFilters.isEmpty()) {
            qFilters.addAll(orgFilters);
        }
    }

    /**
     * 执行OQL
     *
     * @param oql
     * @param params
     */
    public static List<Map<String, Object>> executeOql(String oql, Queue<Object> params, boolean perm) {
        // A statement SQLUtil cannot parse, or one with no entity, makes the method return null
        // instead of an empty list.
        ORMParamVO ormParamVO = SQLUtil.newSql2ORMParamVO(oql);
        if (null == ormParamVO) {
            return null;
        }
        String formId = ormParamVO.getEntity();
        if (null == formId) {
            return null;
        }
        List<String> selectFieldList = new ArrayList<>(8);
        Map<String, Map<String, String>> aggregationFieldMap = new HashMap<>(8);
        // Fills both containers: every field goes into the select list, and fields whose agg names
        // a known aggregation are also keyed in aggregationFieldMap.
        buildField(ormParamVO, selectFieldList, aggregationFieldMap);
        List<QFilter> qFilters = new ArrayList<>();
        if (perm) {
            // 视图权限过滤
            QFilter qFilter = ((PermissionService) ServiceFactory.getService(PermissionService.class)).getViewPermFilter(
                    RequestContext.get().getCurrUserId(), BillUtil.getAppId(formId), formId);
            qFilters.add(qFilter);
        }
        // Takes values from the front of params for each where condition that needs one, so this
        // must run before buildHavingConditions reads the remaining values.
        QFilter whereQFilter = buildWhereConditions(ormParamVO.getConditions(), params);
        if (null != whereQFilter) {
            qFilters.add(whereQFilter);
        }
        // 构建select 字段
        DataSet resultDataSet = QueryServiceHelper.queryDataSet("CBI.executeOql", formId,
                String.join(",", selectFieldList), qFilters.toArray(new QFilter[qFilters.size()]), null);
        try {
        // 构建聚合
        String[] groupByArray = Optional.ofNullable(ormParamVO.getGroupBy()).orElseGet(ArrayList::new).stream().map(map -> (String) map.get("field_name")).map(SQLUtil::removeIllegalSqlStr).toArray(String[]::new);
        // groupBy runs even with no group fields, but finish is only called when an aggregation
        // or a group field exists; otherwise the grouped set is dropped and the plain result flows on.
        GroupbyDataSet groupByDataSet = resultDataSet.groupBy(groupByArray);
        if (!aggregationFieldMap.isEmpty() || groupByArray.length > 0) {
            for (Map.Entry<String, Map<String, String>> entry : aggregationFieldMap.entrySet()) {
                String fieldCode = entry.getKey();
                Map<String, String> field = entry.getValue();
                // Only the text "true", in any case, turns on distinct; a missing distinct entry
                // means a plain aggregation.
                groupByDataSet = aggMetric(groupByDataSet, fieldCode, field.get("agg"), Boolean.parseBoolean(field.get("distinct")));
            }
            resultDataSet = groupByDataSet.finish();
        }
        // 构建 having
        List<String> havingList = buildHavingConditions(ormParamVO.getHaving(), params);
        if (CollectionUtils.isNotEmpty(havingList)) {
            // Having expressions are always joined with AND, e.g. ["amount > 100", "qty <= 5"]
            // becomes "amount > 100 AND qty <= 5".
            String having = String.join(" AND ", havingList);
            resultDataSet = resultDataSet.filter(having, null);
        }
        // 构建distinct
        if (ormParamVO.isDistinct()) {
            // Distinct runs after grouping and having, so it removes duplicate result rows, not
            // duplicate source rows.
            resultDataSet = resultDataSet.distinct();
        }
        // 构建order by
        String[] orderByArray = Optional.ofNullable(ormParamVO.getOrderBy()).orElseGet(ArrayList::new).stream().map(ob -> {
            String fieldCode = ob.get("field_name");
            String op = Optional.ofNullable(ob.get("op")).orElse("");
            return fieldCode + " " + op;
        }).toArray(String[]::new);
        if (orderByArray.length > 0) {
            resultDataSet = resultDataSet.orderBy(orderByArray);
        }
        // 构建top(limit)
        if (null != ormParamVO.getTop()) {
            // The offset comes from the parsed statement with top, and the limit is applied only
            // when a top value exists.
            resultDataSet = resultDataSet.limit(ormParamVO.getOffset(), ormParamVO.getTop());
        }
        List<Map<String, Object>> dataList = new ArrayList<>(8);
        // Each output map holds only the fields listed in the select, read from the last DataSet
        // the steps above produced.
        for (Row row : resultDataSet) {
            Map<String, Object> data = new HashMap<>(8);
            for (Map<String, String> field : ormParamVO.getFields()) {
                String fieldName = field.get("field_name");
                // An empty or missing alias falls back to field_name, e.g. field_name amount with
                // field_alias "" yields the key "amount".
                String fieldAlias = Optional.ofNullable(field.get("field_alias")).filter(StringUtils::isNotEmpty).orElse(fieldName);
                data.put(fieldAlias, row.get(fieldName));
            }
            dataList.add(data);
        }
        return dataList;
        } finally {
            // Closes whichever DataSet resultDataSet last refers to, also when a step above
            // throws.
            resultDataSet.close();
        }
    }

    /**
     * Looks up the GroupbyDataSet operation for the aggregation, applies it to one field and
     * returns the set so the next aggregation can chain on it.
     */
    private static GroupbyDataSet aggMetric(GroupbyDataSet groupbyDataSet, String metricField, String op, boolean isDistinct) {
        // The distinct flag is passed so the enum can resolve a distinct variant; AGG_FUNCS maps
        // COUNTED to countDistinct.
        AggregateEnum aggregateEnum = AggregateEnum.getByValue(op, isDistinct);
        BiFunction<GroupbyDataSet, String, GroupbyDataSet> aggFunc = AGG_FUNCS.get(aggregateEnum);
        // An op the enum does not resolve, or a value with no entry in AGG_FUNCS, ends the query
        // with IllegalArgumentException.
        if (aggFunc == null) {
            throw new IllegalArgumentException("Unsupported aggregation operation: " + op);
        }
        return aggFunc.apply(groupbyDataSet, metricField);
    }

    /**
     * 构建字段
     *
     * @param ormParamVO
     * @param selectFieldList
     * @param aggregationFieldMap
     */
    private static void buildField(ORMParamVO ormParamVO, List<String> selectFieldList,
                                   Map<String, Map<String, String>> aggregationFieldMap) {
        // A statement with no fields produces an empty select list.
        List<Map<String, String>> fields = Optional.ofNullable(ormParamVO.getFields()).orElseGet(ArrayList::new);
        for (Map<String, String> field : fields) {
            String fieldName = field.get("field_name");
            String agg = field.get("agg");
            fieldName = SQLUtil.removeIllegalSqlStr(fieldName);
            // Names are sanitized before use; a second field with the same sanitized name
            // overwrites the first entry in aggregationFieldMap but still adds another select
            // entry.
            if (isAggregationAgg(agg)) {
                aggregationFieldMap.put(fieldName, field);
            }
            selectFieldList.add(fieldName);
        }
    }

    /**
     * Treats agg as an aggregation only when AggregateEnum recognizes the value; unrecognized
     * values count as plain fields.
     */
    private static boolean isAggregationAgg(String agg) {
        return AggregateEnum.getByValue(agg) != null;
    }

    /**
     * Folds the where conditions left to right into one QFilter: a condition without connect sets
     * the filter, and later ones are joined to it with or when connect is "or" in any case, and
     * with and otherwise. Returns null when there are no conditions.
     */
    private static QFilter buildWhereConditions(List<Map<String, String>> conditions, Queue<Object> params) {
        QFilter qFilter = null;
        if (CollectionUtils.isNotEmpty(conditions)) {
            for (Map<String, String> condition : conditions) {
                // 在传入的where中可能会有括号 属于嵌套过滤 统一使用嵌套过滤规则
                String connect = condition.get("connect");
                if (StringUtils.isEmpty(connect)) {
                    qFilter = buildCondition(condition, params);
                } else {
                    // A connect on the first condition is ignored, because there is nothing yet to
                    // join it to.
                    if (null != qFilter) {
                        if (connect.equalsIgnoreCase("or")) {
                            qFilter.or(buildCondition(condition, params));
                        } else {
                            qFilter.and(buildCondition(condition, params));
                        }
                    } else {
                        qFilter = buildCondition(condition, params);
                    }
                }
            }
        }
        return qFilter;
    }

    /**
     * Builds one filter from a condition map, either a nested group or a single comparison; the
     * raw Map type lets the same method take both the parsed maps and the JSONObject items from
     * inner_field.
     */
    private static QFilter buildCondition(Map condition, Queue<Object> params) {
        String innerField = (String) condition.get("inner_field");
        QFilter qFilter = null;
        if (kd.ai.chatbi.common.utils.StringUtils.isNotEmpty(innerField)) {
            // inner_field holds a JSON array of condition objects, combined by the same connect
            // rules as the top level and recursing for deeper groups.
            JSONArray innerFields = JSONArray.parseArray(innerField);
            for (int i = 0; i < innerFields.size(); i++) {
                JSONObject innerMap = innerFields.getJSONObject(i);
                String connect = innerMap.getString("connect");
                if (kd.ai.chatbi.common.utils.StringUtils.isEmpty(connect)) {
                    qFilter = buildCondition(innerMap, params);
                } else {
                    if (null != qFilter) {
                        if (connect.equalsIgnoreCase("or")) {
                            qFilter.or(buildCondition(innerMap, params));
                        } else {
                            qFilter.and(buildCondition(innerMap, params));
                        }
                    } else {
                        qFilter = buildCondition(innerMap, params);
                    }
                }
            }
        } else {
            String fieldName = (String) condition.get("field_name");
            // Operators are matched after upper-casing and trimming, so " like " and "LIKE" hit
            // the same case; a missing op fails here.
            String op = ((String) condition.get("op")).toUpperCase().trim();
            switch (op) {
                case "LIKE":
                case "NOT LIKE":
                    // Every branch except IS NULL and IS NOT NULL takes exactly one value from
                    // params, so the queue must hold one value per such condition, in order.
                    Object fieldValue = params.poll();
                    String escapedLikeValue = SQLUtil.removeIllegalSqlStr((String) fieldValue);
                    qFilter = new QFilter(fieldName, op, escapedLikeValue);
                    break;
                case "IN":
                case "NOT IN":
                    Object fieldValue1 = params.poll();
                    // The value is one comma-separated string, e.g. "a, b ,c" becomes ["a", "b",
                    // "c"] after splitting, trimming and sanitizing; a non-string value is first
                    // converted with String.valueOf.
                    List<Object> inValues = Arrays.stream(String.valueOf(fieldValue1).split(",")).map(String::trim).map(SQLUtil::removeIllegalSqlStr).collect(Collectors.toList());
                    qFilter = new QFilter(fieldName, op, inValues);
                    break;
                case "BETWEEN":
                    Object fieldValue2 = params.poll();
                    List<String> betweenValues = Arrays.stream(String.valueOf(fieldValue2).split(",")).map(String::trim).map(SQLUtil::removeIllegalSqlStr).collect(Collectors.toList());
                    // "10,20" becomes field >= "10" and field <= "20", with both bounds kept as
                    // strings; a value with fewer than two parts fails with
                    // IndexOutOfBoundsException.
                    qFilter = new QFilter(fieldName, ">=", betweenValues.get(0));
                    qFilter.and(new QFilter(fieldName, "<=", betweenValues.get(1)));
                    break;
                case "IS NULL":
                case "IS NOT NULL":
                    // Null tests take no value and leave params untouched.
                    qFilter = new QFilter(fieldName, op, null);
                    break;
                default:
                    Object fieldValue3 = params.poll();
                    // Any other operator, e.g. "=" or ">", goes to QFilter unchanged, together
                    // with the queued value as it is.
                    qFilter = new QFilter(fieldName, op, fieldValue3);
                    break;
            }
        }
        return qFilter;
    }

    /**
     * Turns each having condition into the text "field op value" for DataSet.filter, taking one
     * param per condition.
     */
    private static List<String> buildHavingConditions(List<Map<String, String>> havingConditions, Queue<Object> params) {
        List<String> havingList = new ArrayList<>(8);
        if (CollectionUtils.isNotEmpty(havingConditions)) {
            for (Map<String, String> having : havingConditions) {
                String fieldName = having.get("field_name");
                String fieldCode = SQLUtil.removeIllegalSqlStr(fieldName);
                String op = having.get("op").trim();
                // Only the listed comparison operators are accepted, since op is pasted into the
                // expression text.
                if (!HAVING_OPS.contains(op)) {
                    throw new IllegalArgumentException("Unsupported having operation: " + op);
                }
                // E.g. field "total", op ">=" and value "1e3" give "total >= 1000".
                havingList.add(fieldCode + " " + op + " " + formatHavingValue(params.poll()));
            }
        }
        return havingList;
    }

    private static final Set<String> HAVING_OPS = new HashSet<>(Arrays.asList("=", "==", "!=", "<>", ">", "<", ">=", "<="));

    /**
     * Numbers are kept as they are, and numeric text is normalized with BigDecimal, e.g. "1e3"
     * becomes "1000". Other text is only sanitized, not quoted, and a null value becomes the text
     * "null".
     */
    private static String formatHavingValue(Object value) {
        if (value instanceof Number) {
            return value.toString();
        }
        String text = String.valueOf(value).trim();
        try {
            return new BigDecimal(text).toPlainString();
        } catch (NumberFormatException e) {
            return SQLUtil.removeIllegalSqlStr(text);
        }
    }

    /**
     * Dispatch table from aggregation to GroupbyDataSet call, filled by the static block below.
     */
    private static final Map<AggregateEnum, BiFunction<GroupbyDataSet, String, GroupbyDataSet>> AGG_FUNCS = new HashMap<>(8);

    static {
        // SUM, MAX, MIN and AVG write their result under the source field's name, so having and
        // the row mapping can refer to the aggregate by field_name.
        AGG_FUNCS.put(AggregateEnum.SUM, (ds, field) -> ds.sum(field, field));
        AGG_FUNCS.put(AggregateEnum.MAX, (ds, field) -> ds.max(field, field));
        AGG_FUNCS.put(AggregateEnum.MIN, (ds, field) -> ds.min(field, field));
        AGG_FUNCS.put(AggregateEnum.AVG, (ds, field) -> ds.avg(field, field));
        AGG_FUNCS.put(AggregateEnum.COUNT, GroupbyDataSet::count);
        // COUNTED counts the distinct values of the one field.
        AGG_FUNCS.put(AggregateEnum.COUNTED, (ds, field) -> ds.countDistinct(new String[]{field}));
    }
}
