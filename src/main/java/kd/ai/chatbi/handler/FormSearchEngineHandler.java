/*
 * Answers a BI query against one form entity, then returns the selected fields, the result rows
 * and descriptions of the where and having filters that were applied. queryData checks form
 * permission, then calls buildField, which fills the shared lists: shown fields, select columns,
 * aggregation entries and count expressions. It queries the database with permission, condition
 * and dataset filters plus a first ordering. The DataSet is then reshaped in memory by date
 * formatting, grouping, aggregation, count selects, having, distinct, a second ordering and
 * paging. Enum columns map stored values to display names through a static per-entity cache. The
 * remaining overrides read distinct field values for dimension sync, either in id-ordered batches
 * or by modify time.
 */
package kd.ai.chatbi.handler;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import kd.ai.chatbi.common.entity.DataSetDTO;
import kd.ai.chatbi.common.entity.Field;
import kd.ai.chatbi.common.entity.SearchData;
import kd.ai.chatbi.common.entity.SearchFilter;
import kd.ai.chatbi.common.enums.AggregateEnum;
import kd.ai.chatbi.common.enums.FieldTypeEnum;
import kd.ai.chatbi.common.exception.CBIErrorEnum;
import kd.ai.chatbi.common.exception.CbiExceptionUtil;
import kd.ai.chatbi.common.utils.BillUtil;
import kd.ai.chatbi.common.utils.DateUtil;
import kd.ai.chatbi.common.utils.ORMUtil;
import kd.ai.chatbi.common.utils.SQLUtil;
import kd.ai.chatbi.common.utils.StringUtils;
import kd.ai.chatbi.common.vo.FieldDataVO;
import kd.ai.chatbi.common.vo.ORMParamVO;
import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.oql.OQL;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 * 搜索查询引擎处理类
 */
public class FormSearchEngineHandler extends AbstractSearchEngineHandler {

    private static final Log log = LogFactory.getLog(FormSearchEngineHandler.class);

    /**
     * Static cache keyed by entity name; each value maps a field name (or "entryEntity.fieldName"
     * for an entry's column) to its filter-column description. getColumnByName fills it lazily and
     * nothing removes entries, so every instance and thread shares it for the life of the class.
     */
    private static final Map<String, Map<String, Map<String, Object>>> ENTITY_COLUMNS = new ConcurrentHashMap<>(16);

    /**
     * The only comparison operators a having clause may use; buildHavingConditions checks the
     * trimmed operator against this set before writing it into the filter text, and throws an SQL
     * parse error for any other.
     */
    private static final Set<String> HAVING_OPERATORS = Collections.unmodifiableSet(
            new LinkedHashSet<>(Arrays.asList("=", "==", "!=", "<>", ">", ">=", "<", "<=")));


    /**
     * Runs one query end to end and returns null when the dataset has no table name. Steps run in
     * a fixed order: permission, field building, database query, convert-function rewrite,
     * grouping and aggregation, count select, having, distinct, in-memory order, limit, then row
     * mapping. Each step relies on the column names the earlier ones produced, such as "code_sum",
     * so moving a step changes which columns later steps can see.
     */
    @Override
    public SearchData queryData(ORMParamVO ormParamVO, DataSetDTO dataSet, List<Field> fields, boolean permission) {
        log.info("FormSearchEngineHandler 入参 ormParamVO:{}, dataSet:{}, fields:{}", JSONObject.toJSONString(ormParamVO), JSONObject.toJSONString(dataSet), JSONObject.toJSONString(fields));
        // 读取数据集信息获取待查询的表名
        String formId = dataSet.getTableName();
        // Without a form id there is nothing to query, so null is returned rather than an empty
        // SearchData.
        if (StringUtils.isEmpty(formId)) {
            return null;
        }
        // The dataset's own app id wins; BillUtil resolves the app from the form only when that id
        // is blank.
        String appId = StringUtils.isBlank(dataSet.getAppId()) ? BillUtil.getAppId(formId) : dataSet.getAppId();
        // Form-level permission is checked before any query is built; a failure throws a
        // KDBizException instead of returning an empty result.
        boolean formPermission = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
                appId, formId, "47150e89000000ac");
        if (!formPermission) {
            log.info("FormSearchEngineHandler 业务实体无权限 appid:{} ,formId:{} ", appId, formId);
            throw new KDBizException(CbiExceptionUtil.buildErr(CBIErrorEnum.CHAT_FORM_AUTH_USER_ERROR));
        }

        // Shared working sets filled by buildField. The LinkedHashSet keeps select columns in
        // request order and drops repeated codes. Aggregation keys are "code_agg" for real
        // aggregates and the bare code for convert functions. Count entries are "expression AS
        // valueField" strings.
        List<Field> showFields = new ArrayList<>(8);
        Set<String> selectFieldList = new LinkedHashSet<>(8);
        Map<String, Map<String, String>> aggregationFieldMap = new HashMap<>(8);
        List<SearchFilter> whereFilters = new ArrayList<>(8);
        List<SearchFilter> havingFilters = new ArrayList<>(8);
        List<String> countFieldMap = new ArrayList<>(8);

        buildField(ormParamVO, fields, showFields, selectFieldList, aggregationFieldMap, countFieldMap);
        log.info("FormSearchEngineHandler 查询字段 showFields:{}", JSONObject.toJSONString(showFields));

        // 设置数据权限过滤
        List<QFilter> qFilters = new ArrayList<>();
        // Row-level filtering applies only when the caller asks for it; for base data under
        // control, the data rule is ANDed onto the same view-permission filter before it is added.
        if (permission) {
            QFilter qFilter = ((PermissionService) ServiceFactory.getService(PermissionService.class)).getViewPermFilter(RequestContext.get().getCurrUserId(), appId, formId);
            Boolean checkBaseDataCtrl = BaseDataServiceHelper.checkBaseDataCtrl(formId);
            if(checkBaseDataCtrl) {
                qFilter.and(((PermissionService)ServiceFactory.getService(PermissionService.class)).getDataRuleWithoutDim(RequestContext.get().getCurrUserId(), appId, formId, "47150e89000000ac", new ArrayList<>()));
            }
            qFilters.add(qFilter);
        }
        // 构造查询条件
        if (CollectionUtils.isNotEmpty(ormParamVO.getConditions())) {
            // All request conditions fold into one QFilter, and whereFilters receives one
            // SearchFilter per top-level condition for the response.
            qFilters.add(buildWhereConditions(formId, ormParamVO.getConditions(), fields, whereFilters));
        }
        // 设置数据集上配置的数据过滤条件
        String dataFilter = dataSet.getDataFilter();
        // A filter condition saved on the dataset is deserialized and converted to a QFilter;
        // every QFilter in the list applies to the query together.
        if (StringUtils.isNotEmpty(dataFilter)) {
            FilterCondition filterCondition = (FilterCondition)SerializationUtils.fromJsonString(dataFilter, FilterCondition.class);
            QFilter dataQFilter = PermCommonUtil.getQFilterFromEntNumFilterCondition(formId, filterCondition);
            qFilters.add(dataQFilter);
        }
        log.info("FormSearchEngineHandler qFilter:{}", JSONObject.toJSONString(qFilters));

        // First ordering, pushed down to the database query. Entries carrying an agg are dropped
        // because aggregate columns do not exist yet. A field is matched first by alias among the
        // shown fields, then by show name in all fields, and its code is used. For example,
        // {field_name:"amount", op:"desc"} on a field coded f_amount gives "f_amount desc".
        String[] orderByArray = Optional.ofNullable(ormParamVO.getOrderBy()).orElseGet(ArrayList::new)
                .stream().map(ob -> {
                    final String fieldName = ob.get("field_name");
                    if (StringUtils.isNotEmpty(ob.get("agg"))) {
                        return null;
                    }
                    Field sourceField = showFields.stream().filter(f -> fieldName.equals(f.getAlias()))
                            .findFirst().orElse(null);
                    if (null == sourceField) {
                        sourceField = getSourceField(fieldName, fields);
                    }
                    final String fieldCode1 = SQLUtil.removeIllegalSqlStr(sourceField.getFieldCode());
                    // A missing op leaves the trailing space, so the database applies its default
                    // direction.
                    final String op = Optional.ofNullable(ob.get("op")).orElse("");
                    return fieldCode1 + " " + op;
                })
                .filter(Objects::nonNull).toArray(String[]::new);
        log.info("FormSearchEngineHandler orderByArray:{}", JSONObject.toJSONString(orderByArray));

        // 执行查询
        DataSet resultDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), formId,
                String.join(",", selectFieldList), qFilters.toArray(new QFilter[qFilters.size()]), String.join(",", orderByArray));

        // Convert-function pass. For each CONVERT_FUNCTION key, any aggregation entry whose agg
        // occurs as a substring of that key is handled here. A param, when present, is a JSON
        // array whose first element has its first %Y, %m and %d turned into yyyy, MM and dd. For
        // example ["%Y-%m"] rewrites the column in place to TO_CHAR(col,'yyyy-MM'). The entry is
        // then removed, so only real aggregates reach the grouping step.
        if (!aggregationFieldMap.isEmpty()) {
            for (Map.Entry<String, String> entry : CONVERT_FUNCTION.entrySet()) {
                Iterator<Map.Entry<String, Map<String, String>>> aggIterator = aggregationFieldMap.entrySet().iterator();
                while (aggIterator.hasNext()) {
                    Map.Entry<String, Map<String, String>> aggMap = aggIterator.next();
                    final String columnName = aggMap.getKey();
                    final Map<String, String> field = aggMap.getValue();
                    final String agg = field.get("agg");
                    String param = field.get("param");
                    if (!entry.getKey().contains(agg.toLowerCase())) {
                        continue;
                    }
                    if (StringUtils.isNotEmpty(param)) {
                        List<String> aggParam = JSONObject.parseArray(param, String.class);
                        param = aggParam.get(0).replaceFirst("%Y", "yyyy").replaceFirst("%m", "MM").replaceFirst("%d", "dd");
                        resultDataSet = resultDataSet.updateField(columnName, "TO_CHAR(" + columnName + ",'" + param + "')");
                    }
                    // Removal goes through the iterator so the map can shrink during the loop;
                    // when only convert functions were requested, the map ends empty and grouping
                    // is skipped.
                    aggIterator.remove();
                }
            }
        }
        // Group-by names resolve like order-by names (alias first, then show name) but map to each
        // field's valueField, the name the DataSet column carries.
        String[] groupByArray = Optional.ofNullable(ormParamVO.getGroupBy()).orElseGet(ArrayList::new)
                .stream().map(field -> {
                    final String fieldName =(String) field.get("field_name");
                    Field sourceField = showFields.stream().filter(f -> fieldName.equals(f.getAlias()))
                            .findFirst().orElse(null);
                    if (null == sourceField) {
                        sourceField = getSourceField(fieldName, fields);
                    }
                    return sourceField;
                })
                .map(Field::getValueField)
                .map(SQLUtil::removeIllegalSqlStr)
                .toArray(String[]::new);
        log.info("FormSearchEngineHandler groupByArray:{}", JSONObject.toJSONString(groupByArray));
        // The grouped view is always created, but only finish() at the aggregation step turns it
        // into the result; with no aggregates left, resultDataSet stays ungrouped.
        GroupbyDataSet groupByDataSet = resultDataSet.groupBy(groupByArray);

        if (!aggregationFieldMap.isEmpty()) {
            for (Map.Entry<String, Map<String, String>> entry : aggregationFieldMap.entrySet()) {
                final String key = entry.getKey();
                // The key splits at its last underscore because field codes may contain
                // underscores themselves; for example "f_amount_sum" gives field "f_amount" and
                // agg "sum".
                int subIdx = key.lastIndexOf("_");
                String fieldCode = key.substring(0, subIdx);
                String agg = key.substring(subIdx + 1);
                final Map<String, String> field = entry.getValue();
                // Each call adds one aggregate column named by AGG_FUNCS, such as "f_amount_sum";
                // the distinct flag comes from the original request entry.
                groupByDataSet = aggMetric(groupByDataSet, fieldCode, agg, Boolean.parseBoolean(field.get("distinct")));
            }
            resultDataSet = groupByDataSet.finish();
        }
        // When count expressions exist, the result is reselected with those expressions plus every
        // other shown field. Shown fields already named by a count expression's alias are skipped.
        // Real aggregates are referenced by their "code_agg" column, and date_format fields by the
        // plain code because TO_CHAR rewrote them in place.
        if (CollectionUtils.isNotEmpty(countFieldMap)) {
            String otherField = showFields.stream().filter(s -> {
                for (String cf : countFieldMap) {
                    // This relies on buildField always ending each count expression with " AS "
                    // and the value field.
                    String name = cf.split(" AS ")[1];
                    if (name.equals(s.getValueField())) {
                        return false;
                    }
                }
                return true;
            }).map(f -> {
                if (StringUtils.isNotEmpty(f.getAggMethod()) && !"date_format".equalsIgnoreCase(f.getAggMethod())) {
                    return f.getFieldCode() + "_" + f.getAggMethod() + " AS " + f.getValueField();
                }
                return f.getFieldCode() + " AS " + f.getValueField();
            }).distinct().collect(Collectors.joining(","));
            String sql = countFieldMap.stream().collect(Collectors.joining(","));
            if (StringUtils.isNotEmpty(otherField)) {
                sql += "," + otherField;
            }
            resultDataSet = resultDataSet.select(sql);
        }
        // Having runs after aggregation and the count select so that names like "code_sum" already
        // exist as columns.
        List<String> havingList = buildHavingConditions(ormParamVO.getHaving(), fields, showFields ,havingFilters);
        if (CollectionUtils.isNotEmpty(havingList)) {
            // Entries are joined with spaces because every entry after the first already starts
            // with "and " or "or ".
            String having = String.join(" ", havingList);
            log.info("FormSearchEngineHandler having:{}", having);
            resultDataSet = resultDataSet.filter(having, null);
        }

        if (ormParamVO.isDistinct()) {
            resultDataSet = resultDataSet.distinct();
        }

        // Second ordering, applied in memory to the final columns. Aggregated fields are
        // referenced as valueField plus "_" plus the agg, taken from the entry or else from the
        // field's own aggMethod. Convert functions keep the plain name. For example
        // {field_name:"amount", agg:"sum", op:"desc"} gives "<valueField>_sum desc".
        orderByArray = Optional.ofNullable(ormParamVO.getOrderBy()).orElseGet(ArrayList::new)
                .stream().map(ob -> {
                    final String fieldName = ob.get("field_name");
                    Field sourceField = showFields.stream().filter(f -> fieldName.equals(f.getAlias()))
                            .findFirst().orElse(null);
                    if (null == sourceField) {
                        sourceField = getSourceField(fieldName, fields);
                    }
                    final String fieldCode1 = sourceField.getValueField();
                    String agg = Optional.ofNullable(ob.get("agg")).orElseGet(sourceField::getAggMethod);
                    if (StringUtils.isNotEmpty(agg)) {
                        boolean flag = CONVERT_FUNCTION.keySet().stream().anyMatch(agg::equalsIgnoreCase);
                        if (!flag) {
                            final String fieldCode = fieldCode1 + "_" + agg;
                            return fieldCode + " " + Optional.ofNullable(ob.get("op")).orElse("");
                        }
                    }
                    final String op = Optional.ofNullable(ob.get("op")).orElse("");
                    return fieldCode1 + " " + op;
                })
                .filter(Objects::nonNull).toArray(String[]::new);
        log.info("FormSearchEngineHandler orderByArray:{}", JSONObject.toJSONString(orderByArray));
        // Only orders whose column (the text before the first space) exists in the result are
        // kept; orders on columns absent from the result are dropped silently.
        if (orderByArray.length > 0) {
            List<String> newOrderByArray = new ArrayList<>();
            for (String order : orderByArray) {
                kd.bos.algo.Field field = resultDataSet.getRowMeta().getField(order.split(" ")[0], false);
                if (null != field) {
                    newOrderByArray.add(order);
                }
            }
            if (newOrderByArray.size() > 0) {
                log.info("FormSearchEngineHandler newOrderByArray:{}", JSONObject.toJSONString(newOrderByArray));
                resultDataSet = resultDataSet.orderBy(newOrderByArray.toArray(new String[newOrderByArray.size()]));
            }
        }
        // Paging comes last, so offset and top count rows of the filtered, ordered result.
        resultDataSet = resultDataSet.limit(ormParamVO.getOffset(), ormParamVO.getTop());

        List<Map<String, Object>> dataList = new ArrayList<>(8);
        for (Row row : resultDataSet) {
            Map<String, Object> data = new HashMap<>(8);
            // The column to read depends on the path taken. With count expressions, columns carry
            // value-field names, and "_agg" is appended only when the value field was never
            // renamed away from the code. Otherwise the column is the code, plus "_agg" for real
            // aggregates. Values are stored under the value field, with enum values shown by
            // display name.
            for (int i = 0; i < showFields.size(); i++) {
                Field field = showFields.get(i);
                String fieldCode = field.getValueField();
                if (CollectionUtils.isNotEmpty(countFieldMap)) {
                    if (fieldCode.equals(field.getFieldCode()) && StringUtils.isNotEmpty(field.getAggMethod()) &&
                            !"date_format".equalsIgnoreCase(field.getAggMethod())) {
                        fieldCode += "_" + field.getAggMethod();
                    }
                } else {
                    fieldCode = field.getFieldCode();
                    if (StringUtils.isNotEmpty(field.getAggMethod()) &&
                            !"date_format".equalsIgnoreCase(field.getAggMethod())) {
                        fieldCode += "_" + field.getAggMethod();
                    }
                }
                data.put(field.getValueField(), convertValueBySource(formId, field.getFieldCode(), row.get(fieldCode), true));
            }
            dataList.add(data);
        }
        log.info("FormSearchEngineHandler dataList:{}", JSONObject.toJSONString(dataList));
        SearchData searchData = new SearchData();
        searchData.setFields(showFields);
        searchData.setValues(dataList);
        searchData.setFilters(whereFilters);
        searchData.setHavings(havingFilters);
        return searchData;
    }

    /**
     * Turns the requested field list into the shared working sets. Fields flagged count "true"
     * carry a full_info expression: calls listed in func_field are rewritten to "code_agg" and
     * registered as aggregates, remaining names are swapped for codes, and " AS valueField" is
     * appended. Other fields map to one source field, with real aggregates and convert functions
     * registered separately. A bare "*" without agg selects every source field and returns at
     * once, ignoring any requested field after it.
     */
    private void buildField(ORMParamVO ormParamVO, List<Field> sourceFields, List<Field> showFields,
                            Set<String> selectFieldList, Map<String, Map<String, String>> aggregationFieldMap, List<String> countFields) {
        List<Map<String, String>> fields = Optional.ofNullable(ormParamVO.getFields())
                .orElseGet(ArrayList::new);
        // Counts each field name across the request, splitting comma lists; a name that appears
        // more than once gets a separate value field per position. For example "a" and "a,b" give
        // a:2, b:1.
        Map<String, Long> fieldCount = fields.stream().flatMap(map -> Arrays.stream(map.get("field_name").split(",")))
                .collect(Collectors.groupingBy(s -> s, Collectors.counting()));

        for (int i = 0; i < fields.size(); i++) {
            Map<String, String> field = fields.get(i);
            final String fieldName = field.get("field_name");
            String agg = field.get("agg");
            String alias = field.get("field_alias");
            String count = field.get("count");
            // func_field is a JSON array of call texts such as "SUM(amount)"; null means no
            // function calls in the count expression.
            List<String> funcFields = Optional.ofNullable(field.get("func_field")).map(ff -> JSONArray.parseArray(ff, String.class)).orElse(null);
            if ("true".equals(count)) {
                String fullInfo = field.get("full_info");
                String[] fieldNames = fieldName.split(",");
                Field sourceField = null;
                String valueField = null;
                if (CollectionUtils.isNotEmpty(funcFields)) {
                    for (String ff : funcFields) {
                        for (String fn : fieldNames) {
                            // Matching is by substring, so a call text counts for every listed
                            // name it contains.
                            if (!ff.contains(fn)) {
                                continue;
                            }
                            Field tempSourceField = getSourceField(fn, sourceFields);
                            if (null == tempSourceField) {
                                break;
                            }
                            // 对字段进行聚合函数
                            String ffagg = ff.substring(0, ff.indexOf("(")).toLowerCase();
                            if (ff.contains(tempSourceField.getShowName())) {
                                // Parentheses are escaped because replaceFirst treats its first
                                // argument as a regular expression; only the first occurrence in
                                // full_info is rewritten.
                                fullInfo = fullInfo.replaceFirst(ff.replace("(", "\\(")
                                        .replace(")", "\\)"), tempSourceField.getFieldCode() + "_" + ffagg);
                            }
                            if (isAggregationAgg(ffagg)) {
                                aggregationFieldMap.put(tempSourceField.getFieldCode() + "_" + ffagg, field);
                                // The || short-circuit keeps the lookup away from comma lists,
                                // whose whole string is never a key in fieldCount.
                                if (fieldName.contains(",") || fieldCount.get(fieldName) > 1) {
                                    valueField = getValueField(i + 1);
                                }
                            }
                            selectFieldList.add(tempSourceField.getFieldCode());
                            sourceField = tempSourceField;
                            break;
                        }
                    }
                }
                // Every listed name is replaced once by its code, and the last name found decides
                // which field is shown and aliased.
                for (String fn : fieldNames) {
                    Field tempSourceField = getSourceField(fn, sourceFields);
                    if (null != tempSourceField) {
                        fullInfo = fullInfo.replaceFirst(fn, tempSourceField.getFieldCode());
                        selectFieldList.add(tempSourceField.getFieldCode());
                        sourceField = tempSourceField;
                    }
                }
                if (null != sourceField) {
                    sourceField.setValueField(valueField);
                    sourceField.setAlias(alias);
                    fullInfo += (" AS " + sourceField.getValueField());
                    countFields.add(fullInfo);
                    showFields.add(sourceField);
                }
            } else {
                // The return ends the whole loop, not just this entry.
                if (StringUtils.isEmpty(agg) && "*".equals(fieldName)) {
                    List<String> fieldCodes = sourceFields.stream().map(Field::getFieldCode).collect(Collectors.toList());
                    selectFieldList.addAll(fieldCodes);
                    showFields.addAll(sourceFields);
                    return;
                }
                Field sourceField = getSourceField(fieldName, sourceFields);
                if (null != sourceField) {
                    final String fieldCode = SQLUtil.removeIllegalSqlStr(sourceField.getFieldCode());
                    if (StringUtils.isNotEmpty(agg)) {
                        if (isAggregationAgg(agg)) {
                            aggregationFieldMap.put(fieldCode + "_" + agg, field);
                            if (fieldCount.get(fieldName) > 1) {
                                sourceField.setValueField(getValueField(i + 1));
                            }
                        }
                        // A convert function is stored under the bare code, which is the key the
                        // TO_CHAR pass in queryData reads and removes.
                        if (CONVERT_FUNCTION.containsKey(agg.toLowerCase())) {
                            aggregationFieldMap.put(fieldCode, field);
                        }
                    }
                    selectFieldList.add(fieldCode);
                    // The agg is set even when empty, so later steps treat the field as plain by
                    // checking for emptiness.
                    sourceField.setAggMethod(agg);
                    sourceField.setAlias(alias);
                    showFields.add(sourceField);
                }
            }
        }
    }

    /**
     * Folds the top-level conditions into one QFilter from left to right, each new part joined
     * onto the running filter by its own connect. An empty connect means AND, and "or" in any case
     * means OR. The first condition's connect is only recorded, because nothing precedes it.
     * Returns null for an empty list, and fills one SearchFilter per condition with the connect
     * upper-cased.
     */
    private QFilter buildWhereConditions(String formId, List<Map<String, String>> conditions, List<Field> fieldS,
                                         List<SearchFilter> filters) {
        QFilter qFilter = null;
        if (CollectionUtils.isNotEmpty(conditions)) {
            for (Map<String, String> condition : conditions) {
                SearchFilter filter = new SearchFilter();
                String connect = condition.get("connect");
                if (StringUtils.isEmpty(connect)) {
                    if (null != qFilter) {
                        qFilter.and(buildCondition(formId, fieldS, filter, condition));
                    } else {
                        qFilter = buildCondition(formId, fieldS, filter, condition);
                    }
                } else {
                    if (null != qFilter) {
                        if ("or".equalsIgnoreCase(connect)) {
                            qFilter.or(buildCondition(formId, fieldS, filter, condition));
                        } else {
                            qFilter.and(buildCondition(formId, fieldS, filter, condition));
                        }
                    } else {
                        qFilter = buildCondition(formId, fieldS, filter, condition);
                    }
                    filter.setConnect(connect.toUpperCase());
                }
                filters.add(filter);
            }
        }
        return qFilter;
    }

    /**
     * Builds one condition. An inner_field JSON array forms a nested group, built recursively with
     * the same left-to-right folding and recorded as child filters. Otherwise the field is found
     * by show name and the upper-cased, trimmed op chooses how field_value is parsed. The
     * SearchFilter records the user's raw values rather than the converted ones. Returns null when
     * the field name is empty.
     */
    private QFilter buildCondition(String formId, List<Field> fieldS, SearchFilter filter, Map condition) {
        String innerField = (String) condition.get("inner_field");
        QFilter qFilter = null;
        if (StringUtils.isNotEmpty(innerField)) {
            JSONArray innerFields = JSONArray.parseArray(innerField);
            List<SearchFilter> searchFilters = new ArrayList<>(4);
            for (int i = 0; i < innerFields.size(); i++) {
                JSONObject innerMap = innerFields.getJSONObject(i);
                String connect = innerMap.getString("connect");
                SearchFilter childFilter = new SearchFilter();
                if (StringUtils.isEmpty(connect)) {
                    if (null != qFilter) {
                        qFilter.and(buildCondition(formId, fieldS, childFilter, innerMap));
                    } else {
                        qFilter = buildCondition(formId, fieldS, childFilter, innerMap);
                    }
                } else {
                    if (null != qFilter) {
                        if ("or".equalsIgnoreCase(connect)) {
                            qFilter.or(buildCondition(formId, fieldS, childFilter, innerMap));
                        } else {
                            qFilter.and(buildCondition(formId, fieldS, childFilter, innerMap));
                        }
                    } else {
                        qFilter = buildCondition(formId, fieldS, childFilter, innerMap);
                    }
                    childFilter.setConnect(connect);
                }
                searchFilters.add(childFilter);
            }
            filter.setChildFilters(searchFilters);
        } else {
            Field sourceField = getSourceField((String) condition.get("field_name"), fieldS);
            if (null == sourceField) {
                return null;
            }
            filter.buildSearchFilter(sourceField);

            final String fieldCode = SQLUtil.removeIllegalSqlStr(sourceField.getFieldCode());
            String fieldValue = (String) condition.get("field_value");
            String op = ((String) condition.get("op")).toUpperCase().trim();
            List<Object> filterValues = new ArrayList<>();
            switch (op) {
                // LIKE passes the value through unchanged apart from removeIllegalSqlStr; no
                // wildcards are added here, so the caller must include them.
                case "LIKE":
                case "NOT LIKE": {
                    String escapedLikeValue = SQLUtil.removeIllegalSqlStr(fieldValue);
                    qFilter = new QFilter(fieldCode, op, escapedLikeValue);
                    filterValues.add(fieldValue);
                    break;
                }
                // IN values are comma-split and trimmed, then each is converted by field type and
                // enum mapping; for example "1, 2" on a numeric field gives BigDecimal 1 and 2.
                case "IN":
                case "NOT IN": {
                    List<Object> inValues = Arrays.stream(fieldValue.split(",")).map(String::trim)
                            .map(SQLUtil::removeIllegalSqlStr).collect(Collectors.toList());
                    List<Object> convertInValues = inValues.stream().map(v -> convertValueByType(formId, v, sourceField))
                            .collect(Collectors.toList());
                    qFilter = new QFilter(fieldCode, op, convertInValues);
                    filterValues.addAll(inValues);
                    break;
                }
                // BETWEEN expects exactly two comma-separated values, turned into an inclusive >=
                // and <= pair; date ends are widened by convertBetweenValueByType. For example
                // "10,20" on a numeric field gives >= 10 and <= 20.
                case "BETWEEN": {
                    List<String> betweenValues = Arrays.stream(fieldValue.split(",")).map(String::trim)
                            .map(SQLUtil::removeIllegalSqlStr).collect(Collectors.toList());
                    qFilter = new QFilter(fieldCode, ">=", convertBetweenValueByType(betweenValues.get(0), sourceField, true));
                    qFilter.and(new QFilter(fieldCode, "<=", convertBetweenValueByType(betweenValues.get(1), sourceField, false)));
                    filterValues.addAll(betweenValues);
                    break;
                }
                // Null checks take no value, so the recorded value list stays empty.
                case "IS NULL":
                case "IS NOT NULL":
                    qFilter = new QFilter(fieldCode, op, null);
                    break;
                // Any other op, such as = or >, is handed to QFilter as is, with the value
                // converted by field type.
                default: {
                    qFilter = new QFilter(fieldCode, op, convertValueByType(formId, fieldValue, sourceField));
                    filterValues.add(fieldValue);
                    break;
                }
            }
            filter.setOp(op.toUpperCase());
            filter.setValue(filterValues);
        }
        return qFilter;
    }

    /**
     * Builds having clauses as text for DataSet.filter and records a SearchFilter for each. A
     * field is matched by alias or show name among the shown fields, then by show name in all
     * fields. Real aggregates point at their "code_agg" column. For example, "amount > 100" on a
     * field summed as f_amount gives "f_amount_sum > 100". The first clause gets no connect, later
     * ones "and " unless connect is "or".
     */
    private List<String> buildHavingConditions(List<Map<String, String>> havingConditions, List<Field> fields, List<Field> showFields,
                                               List<SearchFilter> searchFilters) {
        List<String> havingList = new ArrayList<>(8);
        if (CollectionUtils.isNotEmpty(havingConditions)) {
            for (Map<String, String> having : havingConditions) {
                final String fieldName = having.get("field_name");
                final String connect = having.get("connect");
                Field sourceField = showFields.stream().filter(f -> fieldName.equals(f.getAlias())
                        || fieldName.equals(f.getShowName()))
                        .findFirst().orElse(null);
                if (null == sourceField) {
                    sourceField = getSourceField(fieldName, fields);
                }
                // getSourceField throws for an unknown non-empty name, so this skip only applies
                // to empty field names.
                if (null == sourceField) {
                    continue;
                }
                SearchFilter searchFilter = SearchFilter.convertSearchFilter(sourceField);
                final String agg = sourceField.getAggMethod();
                String fieldCode = SQLUtil.removeIllegalSqlStr(sourceField.getFieldCode());
                boolean flag = StringUtils.isNotEmpty(agg) && CONVERT_FUNCTION.keySet().stream().anyMatch(agg::equalsIgnoreCase);
                if (!flag && StringUtils.isNotEmpty(agg)) {
                    fieldCode = fieldCode + "_" + agg;
                    searchFilter.setAggMethod(agg.toUpperCase());
                }
                String op = having.get("op").trim();
                if (!HAVING_OPERATORS.contains(op)) {
                    throw new KDBizException(new ErrorCode(CBIErrorEnum.SQL_PARSE_ERROR.getErrorCode(), String.format("SQL解析失败，操作符" +
                            "【%s】不支持", op)));
                }
                String fieldValue = having.get("field_value");
                String havingConnect = StringUtils.isEmpty(connect) ? (havingList.isEmpty() ? "" : "and ") : ("or".equalsIgnoreCase(connect.trim()) ? "or " : "and ");
                // The value is written into the expression as bare text after removeIllegalSqlStr;
                // a missing value becomes the text "null".
                String havingValue = null == fieldValue ? null : SQLUtil.removeIllegalSqlStr(fieldValue);
                havingList.add(havingConnect + fieldCode + " " + op + " " + havingValue);
                searchFilter.setConnect(connect);
                searchFilter.setOp(op);
                searchFilter.setValue(Collections.singletonList(fieldValue));
                searchFilters.add(searchFilter);
            }
        }
        return havingList;
    }

    /**
     * Each aggregate adds a column named field plus "_" plus the suffix, the naming queryData,
     * order-by and having all rely on. COUNT and COUNTED both write "field_count": COUNT counts
     * rows in the group, while COUNTED counts distinct values of the field.
     */
    private static final Map<AggregateEnum, BiFunction<GroupbyDataSet, String, GroupbyDataSet>> AGG_FUNCS = new HashMap<>(8);

    static {
        AGG_FUNCS.put(AggregateEnum.SUM, (ds, field) -> ds.sum(field, field + "_sum"));
        AGG_FUNCS.put(AggregateEnum.MAX, (ds, field) -> ds.max(field, field + "_max"));
        AGG_FUNCS.put(AggregateEnum.MIN, (ds, field) -> ds.min(field, field + "_min"));
        AGG_FUNCS.put(AggregateEnum.AVG, (ds, field) -> ds.avg(field, field + "_avg"));
        AGG_FUNCS.put(AggregateEnum.COUNT, (ds, field) -> ds.count(field + "_count"));
        AGG_FUNCS.put(AggregateEnum.COUNTED, (ds, field) -> ds.countDistinct(new String[]{field}, field + "_count"));
    }

    /**
     * True when AggregateEnum knows the name; this is how real aggregates are told apart from
     * convert functions such as date_format.
     */
    private boolean isAggregationAgg(String agg) {
        return AggregateEnum.getByValue(agg) != null;
    }

    /**
     * Resolves the enum with the distinct flag and applies the matching function. Distinct is
     * allowed only for counts. A name with no entry in AGG_FUNCS, including a null lookup, ends in
     * IllegalArgumentException.
     */
    private GroupbyDataSet aggMetric(GroupbyDataSet groupbyDataSet, String metricField, String op, boolean isDistinct) {
        AggregateEnum aggregateEnum = AggregateEnum.getByValue(op, isDistinct);
        if (isDistinct && AggregateEnum.COUNT != aggregateEnum && AggregateEnum.COUNTED != aggregateEnum) {
            throw new IllegalArgumentException("Only COUNT supports distinct aggregation, but got: " + op);
        }
        BiFunction<GroupbyDataSet, String, GroupbyDataSet> aggFunc = AGG_FUNCS.get(aggregateEnum);
        if(aggFunc == null) {
            throw new IllegalArgumentException("Unsupported aggregation operation: " + op);
        }
        return aggFunc.apply(groupbyDataSet, metricField);
    }

    /**
     * Resolves a requested name to a source field: an empty name gives null, "*" gives the first
     * field, and any other name matches a show name ignoring case. An unmatched name throws an SQL
     * parse error, so callers' null checks only cover empty names.
     */
    private Field getSourceField(String name, List<Field> fields) {
        if (StringUtils.isEmpty(name)) {
            return null;
        }
        if ("*".equals(name)) {
            return fields.get(0).deepCopy();
        }

        for (Field field : fields) {
            if (field != null && name.equalsIgnoreCase(field.getShowName())) {
                return field.deepCopy();
            }
        }

        throw new KDBizException(new ErrorCode(CBIErrorEnum.SQL_PARSE_ERROR.getErrorCode(), String.format("SQL解析失败，字段" +
                "【%s】不存在", name)));
    }

    /**
     * Turns a user value into a filter value. An enum display name first becomes its stored value.
     * A NUM field becomes a BigDecimal, and non-numeric text throws NumberFormatException. A DATE
     * field becomes the start of that day, and text DateUtil cannot parse is passed on unchanged.
     */
    private static Object convertValueByType(String formId, Object value, Field field) {
        value = convertValueBySource(formId, field.getFieldCode(), value, false);
        switch (FieldTypeEnum.getFieldTypeEnum(field.getFieldType())) {
            case NUM:
                return new BigDecimal((String) value);
            case DATE:
                LocalDate localDate = DateUtil.converterShortDate((String) value);
                if (null == localDate) {
                    return value;
                }
                // 等号和不等号取开始的一天
                return Timestamp.valueOf(localDate.atTime(LocalTime.MIN));
            default:
                return value;
        }
    }

    /**
     * Like convertValueByType but without enum mapping, and with different start and end handling
     * for dates. A start bound is the start of the day. An end bound is 23:59:59 of the day, after
     * a short value is widened: four characters move to the last day of the year, and other values
     * under eight characters move to the last day of the month.
     */
    private static Object convertBetweenValueByType(String value, Field field, boolean start) {
        switch (FieldTypeEnum.getFieldTypeEnum(field.getFieldType())) {
            case NUM:
                return new BigDecimal(value);
            case DATE:
                LocalDate localDate = DateUtil.converterShortDate(value);
                if (null == localDate) {
                    return value;
                }
                if (start) {
                    return Timestamp.valueOf(localDate.atTime(LocalTime.MIN));
                } else {
                    if (value.length() < 8) {
                        // 年月日期格式后置
                        localDate = localDate.with(value.length() == 4 ? TemporalAdjusters.lastDayOfYear() :
                                TemporalAdjusters.lastDayOfMonth());
                    }
                    // 当天最后一刻
                    return Timestamp.valueOf(localDate.atTime(LocalTime.of(23, 59, 59)));
                }
            default:
                return value;
        }
    }

    /**
     * Maps between stored enum values and display names in the direction the flag chooses, leaving
     * non-enum columns and unmatched values unchanged. Every item is checked and none stops the
     * loop, so if several match, the last one wins.
     */
    private static Object convertValueBySource(String formId, String fieldCode, Object fieldValue, boolean convertToShowName) {
        Map<String, Object> sourceColumn = getColumnByName(formId, fieldCode);
        if (null == sourceColumn) {
            return fieldValue;
        }
        Object type = sourceColumn.get("type");
        if (!"enum".equals(type)) {
            return fieldValue;
        }
        List<ValueMapItem> items = (List<ValueMapItem>) sourceColumn.get("items");
        for (ValueMapItem item : items) {
            if (convertToShowName) {
                if (item.getValue().equals(fieldValue)) {
                    fieldValue = item.getName().toString();
                }
            } else {
                if (item.getName().toString().equals(fieldValue)) {
                    fieldValue = item.getValue();
                }
            }
        }
        return fieldValue;
    }

    /**
     * Loads an entity's filter columns once and caches them in ENTITY_COLUMNS. Entry-entity
     * columns are keyed "entryEntity.fieldName", and a duplicate key keeps the first column. When
     * metadata yields no columns, null is returned and nothing is cached, so the next call loads
     * again.
     */
    private static Map<String, Object> getColumnByName(String entityName, String columnName) {
        Map<String, Map<String, Object>> columns = ENTITY_COLUMNS.get(entityName);
        if (null == columns) {
            EntityTypeUtil entityTypeUtil = new EntityTypeUtil();
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
            List<Map<String, Object>> sourceColumns = entityTypeUtil.getFilterColumns(entityType);
            if (CollectionUtils.isEmpty(sourceColumns)) {
                return null;
            }
            columns = sourceColumns.stream().collect(
                    Collectors.toMap(c -> {
                        String entryEntity = (String) c.get("entryEntity");
                        String fieldName = (String) c.get("fieldName");
                        return !entityName.equals(entryEntity) ? entryEntity + "." + fieldName : fieldName;
                    }, m -> m, (m1, m2) -> m1, LinkedHashMap::new));
            ENTITY_COLUMNS.put(entityName, columns);
        }

        return columns.get(columnName);
    }

    /**
     * Runs one OQL counting primary keys and distinct values of the field, reads both counts from
     * the first row by column name, and adds them as totalCount and fieldTotalCount. Returns null
     * when no row comes back.
     */
    @Override
    public Map<String, Object> doQueryTotalAndFieldCount(String tableName, String fieldCode) {
        // 查询数据总量
        String oql = String.format("select count(%s),count(distinct %s) from %s ", getPkField(), fieldCode, tableName);
        List<Map<String, Object>> counts = ORMUtil.executeOql(oql, new LinkedBlockingQueue<>(), false);
        if (CollectionUtils.isEmpty(counts)) {
            return null;
        }
        final Map<String, Object> countMap = counts.get(0);
        long totalCount = (int) countMap.get(getPkField());
        long fieldTotalCount = (long) countMap.get(fieldCode);
        countMap.put("totalCount", totalCount);
        countMap.put("fieldTotalCount", fieldTotalCount);
        return countMap;
    }

    /**
     * Probes for the modify-time field by selecting it from one row; any exception is taken to
     * mean the field is absent.
     */
    @Override
    public boolean doCheckModifyFieldExists(String tableName) {
        try {
            String oql = String.format("select %s from %s limit 1", getModifyField(), tableName);
            ORMUtil.executeOql(oql, null, false);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The primary key counts as present only when the entity has an "id" property of Long or
     * Integer type; a missing entity or any error gives false.
     */
    @Override
    public boolean doCheckPkFieldExists(String tableName) {
        try {
            MainEntityType tableEntity = EntityMetadataCache.getDataEntityType(tableName);
            if (tableEntity == null) {
                return false;
            }
            IDataEntityProperty property = tableEntity.findProperty(getPkField());
            return property instanceof LongProp || property instanceof IntegerProp;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reads distinct non-null values of a field for a full sync. With a numeric id, values are
     * grouped with min(id) as fid, ordered by id and paged by offset and batchSize. Only values
     * seen after minBusinessId are kept when that id is positive. Without an id, all distinct
     * values come back at once and hasNext stays false. When a modify field exists, both paths
     * only read rows modified at or before queryTime.
     */
    @Override
    public FieldDataVO queryFieldDatas(LocalDateTime queryTime, String tableName, String fieldCode, String minBusinessId,
                                       int batchSize, int offset) {

        int total = 0;
        boolean hasNext = false;
        List<Map<String, Object>> dimensionValues;
        if (checkPkFieldExists(tableName)) {
            // minBusinessId must be numeric text; Long.parseLong throws NumberFormatException
            // otherwise, including for null.
            final Long businessId = Long.parseLong(minBusinessId);
            List<Object> params = new ArrayList<>();
            String idFilter = null != businessId && businessId > 0 ? " and id > ? " : "";
            String sql;
            if (checkModifyFieldExists(tableName)) {
                params.add(java.sql.Timestamp.valueOf(queryTime));
                sql = String.format("select distinct min(id) as fid,%s from %s where %s <= ? and %s is not null %s " +
                        "group by %s  order by id asc limit %s,%s", fieldCode, tableName, getModifyField(), fieldCode,
                        idFilter, fieldCode, offset, batchSize);
            } else {
                sql = String.format("select distinct min(id) as fid,%s from %s where %s is not null %s group by %s " +
                        "order by id asc limit %s,%s", fieldCode, tableName, fieldCode, idFilter, fieldCode, offset,
                        batchSize);
            }
            // Parameters are queued in placeholder order: the timestamp for the modify-time check
            // first, then the id bound.
            if (null != businessId && businessId > 0) {
                params.add(businessId);
            }
            dimensionValues = ORMUtil.executeOql(sql, new LinkedBlockingQueue<>(params), false);
            if (CollectionUtils.isNotEmpty(dimensionValues)) {
                total = dimensionValues.size();
                // A full batch signals more data; for example batchSize 100 with 100 rows gives
                // hasNext true, and 99 rows gives false. total counts rows before the next filter,
                // so it can exceed the values returned.
                hasNext = total >= batchSize;
                if (null != businessId && businessId > 0 && CollectionUtils.isNotEmpty(dimensionValues)) {
                    // Values already present in rows at or below minBusinessId are removed, so a
                    // value first seen in an earlier batch is not returned again.
                    String filterSql = String.format("select distinct %s from %s where %s is not null and id <= ? ",
                            fieldCode, tableName, fieldCode);
                    List<Map<String, Object>> filterDimensionValues = ORMUtil.executeOql(filterSql,
                            new LinkedBlockingQueue<>(Collections.singletonList(businessId)), false);
                    if (CollectionUtils.isNotEmpty(filterDimensionValues)) {
                        dimensionValues = dimensionValues.stream().filter(
                                        d -> filterDimensionValues.stream().noneMatch(fd -> fd.get(fieldCode).equals(d.get(fieldCode))))
                                .collect(Collectors.toList());
                    }
                }
            }
        } else {
            List<Object> params = new ArrayList<>();
            String sql;
            if (checkModifyFieldExists(tableName)) {
                params.add(java.sql.Timestamp.valueOf(queryTime));
                sql = String.format("select distinct %s from %s where %s <= ? and %s is not null", fieldCode, tableName,
                        getModifyField(), fieldCode);
            } else {
                sql = String.format("select distinct %s from %s where %s is not null", fieldCode, tableName, fieldCode);
            }
            dimensionValues = ORMUtil.executeOql(sql, new LinkedBlockingQueue<>(params), false);
            if (CollectionUtils.isNotEmpty(dimensionValues)) {
                total = dimensionValues.size();
            }
        }
        FieldDataVO result = new FieldDataVO();
        result.setTotal(total);
        result.setHasNext(hasNext);
        result.setValues(dimensionValues);
        return result;
    }

    /**
     * Reads values from rows modified after lastSyncTime, then drops those that also appear in
     * rows modified at or before it. What remains are values that are new since the last sync.
     * Tables without a modify field return an empty result, and hasNext is always false.
     */
    @Override
    public FieldDataVO queryIncrementFieldDatas(LocalDateTime lastSyncTime, String tableName, String fieldCode) {
        FieldDataVO result = new FieldDataVO();
        if (!checkModifyFieldExists(tableName)) {
            log.info("单据无更新字段，跳过增量同步，entityName:{}", tableName);
            return result;
        }

        List<Object> params = Collections.singletonList(lastSyncTime);
        List<Map<String, Object>> dimensionValues;
        if (checkPkFieldExists(tableName)) {
            String oql =
                    String.format("select distinct min(id) as fid,%s from %s where %s > ? group by %s ", fieldCode
                            , tableName, getModifyField(), fieldCode);
            dimensionValues = ORMUtil.executeOql(oql, new LinkedBlockingQueue<>(params),
                    false);
        } else {
            String oql = String.format("select distinct %s from %s where %s > ?", fieldCode, tableName, getModifyField());
            dimensionValues = ORMUtil.executeOql(oql, new LinkedBlockingQueue<>(params),
                    false);
        }
        // 过滤同步范围以外的数据
        if (CollectionUtils.isNotEmpty(dimensionValues)) {
            // Each value is cast to String, so this step expects a text field.
            List<String> fieldCodeVals = dimensionValues.stream().map(dim -> (String) dim.get(fieldCode)).collect(Collectors.toList());
            OQL filterOql = OQL.from(tableName);
            filterOql.select(" distinct " + fieldCode);
            filterOql.where(String.format(" %s <= ? ", getModifyField()));
            filterOql.appendWhere(" and " + fieldCode + " in ? ");
            // Parameters follow placeholder order: the sync time for the modify-time check, then
            // all new values joined into one comma-separated string for "in ?".
            params = Arrays.asList(lastSyncTime, String.join(",", fieldCodeVals));
            List<Map<String, Object>> filterDimensionValues = ORMUtil.executeOql(filterOql.getOql(),
                    new LinkedBlockingQueue<>(params), false);
            if (CollectionUtils.isNotEmpty(filterDimensionValues)) {
                Iterator<Map<String, Object>> iterator = dimensionValues.iterator();
                while (iterator.hasNext()) {
                    Object dimensionValue = iterator.next().get(fieldCode);
                    if (filterDimensionValues.stream()
                            .anyMatch(filterDimensionValue -> filterDimensionValue.get(fieldCode).equals(dimensionValue))) {
                        iterator.remove();
                    }
                }
            }
        }
        // total is taken after filtering, so it matches the returned values.
        result.setTotal(Optional.ofNullable(dimensionValues)
                .map(List::size).orElseGet(() -> 0));
        result.setHasNext(false);
        result.setValues(dimensionValues);
        return result;
    }

    @Override
    public String getPkField() {
        // Primary-key column used in the count query, the id-paged sync queries and the property
        // check.
        return "id";
    }

    @Override
    public String getModifyField() {
        // Modify-time column used to probe for incremental support and to bound sync queries by
        // time.
        return "modifytime";
    }
}
