/*
 * Runs a metric query against a third-party metric service and returns the rows as an Algo
 * DataSet. execute turns the incoming QFilters into FilterVos and rewrites name values to ids by
 * looking them up in the reference forms. It takes the start and end dates from the filter on the
 * model's default date column and calls the service over HTTP or in-process, depending on a config
 * value. It then parses the JSON result, maps id values back to names, and converts date values to
 * match the aggregation level. Finally it appends rows in show-field order and applies a select of
 * expressions and aliases. extendParams must carry aggLevelType, logicalTable, allSourcefields,
 * dataModel and an alias map keyed by the table name, and a filter on the date column is required.
 */
package kd.ai.chatbi.service.agent.sqlexecutor.handler;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.ai.chatbi.common.config.ChatBiConfig;
import kd.ai.chatbi.common.entity.Field;
import kd.ai.chatbi.common.utils.MapUtils;
import kd.ai.chatbi.common.utils.StringUtils;
import kd.ai.chatbi.sdk.trdmetric.enums.AggregationLevelEnum;
import kd.ai.chatbi.sdk.trdmetric.vo.FilterVo;
import kd.ai.chatbi.sdk.trdmetric.vo.QueryParamVo;
import kd.ai.chatbi.sdk.trdmetric.vo.QueryResultVo;
import kd.ai.chatbi.trdmetric.service.TrdMetricInvokeService;
import kd.ai.chatbi.service.agent.sqlexecutor.AbstractPhysicalSqlExecutor;
import kd.ai.chatbi.sqlengine.api.QueryAggLevel;
import kd.ai.chatbi.sqlengine.api.QueryContext;
import kd.ai.chatbi.sqlengine.datamodel.ColumnMapping;
import kd.ai.chatbi.sqlengine.datamodel.DataModel;
import kd.ai.chatbi.sqlengine.datamodel.LogicalColumn;
import kd.ai.chatbi.sqlengine.datamodel.LogicalTable;
import kd.ai.chatbi.sqlengine.sql.common.QueryStruct;
import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 * Physical executor whose "table name" is a metric id, with no SQL issued.
 */
public class TrdSimplePhysicalSqlExecutor extends AbstractPhysicalSqlExecutor {

    private static final Log log = LogFactory.getLog(TrdSimplePhysicalSqlExecutor.class);

    private static final String DATES = "dates";
    /**
     * Key under which getFieldValueFromId returns the default date Field, alongside the per-field
     * id lists.
     */
    private static final String DATE_FIELD = "dateField";
    /**
     * Maps a quarter label to its first month-day so "2023-Q3" can become "2023-07-01" before
     * parsing; HALF_YEAR_MAP does the same for H1 and H2.
     */
    private static final Map<String, String> QUARTERS_MAP = MapUtils.of("Q1", "01-01", "Q2", "04-01", "Q3", "07-01",
            "Q4", "10-01");
    private static final Map<String, String> HALF_YEAR_MAP = MapUtils.of("H1", "01-01", "H2", "07-01");

    @Override
    protected DataSet execute(QueryStruct queryStruct, QueryContext queryContext, Map<String, Object> filterMap,
                              Map<String, Object> extendParams) {
        // Keys may carry double quotes, which are stripped for the service field codes, while the
        // quoted keys are kept for the final select.
        Map<String, Map<String, String>> showFieldMap = this.getShowFieldsAndAltas(queryStruct,
                (Map<String, String>) extendParams.get(queryStruct.getTableName()));
        List<String> showFileds = showFieldMap.entrySet().stream().map(stringStringEntry -> stringStringEntry.getKey()
                        .replace("\"", ""))
                .collect(Collectors.toList());
        // filterMap must hold a List of QFilter under "filters"; a scalar filter value is wrapped
        // into a one-element list.
        List<QFilter> qFilters = (List<QFilter>) filterMap.get("filters");
        List<FilterVo> filterVos = qFilters.stream().map(qFilter -> new FilterVo.Builder().setFieldCode(qFilter.getProperty())
                .setOp(qFilter.getCP())
                .setValues(qFilter.getValue() instanceof List ? (List<Object>) qFilter.getValue()
                        : Lists.newArrayList(qFilter.getValue()))
                .build()).collect(Collectors.toList());
        QueryAggLevel trdQueryAggLevel = getQueryAggLevel(extendParams);
        // AggregationLevelEnum.valueOf uses the QueryAggLevel constant name, so both enums must
        // share names or valueOf throws IllegalArgumentException.
        QueryParamVo queryParamVo = new QueryParamVo.Builder()
                .setMetricsId(queryStruct.getTableName())
                .setShowFields(showFileds)
                .setFilters(filterVos)
                .setAggregationLevel(AggregationLevelEnum.valueOf(trdQueryAggLevel.name()))
                .build();
        // Also rewrites filterVos in place, replacing names with ids and widening operators. It
        // returns the default date Field, whose value is the raw list of date-filter values.
        Field sourceDateField = convertFilterFromNameToId(queryStruct, extendParams, filterVos);
        // A missing date column, or no filter on it, leaves this null and aborts the query.
        if (sourceDateField == null || sourceDateField.getValue() == null) {
            log.error("TrdPhysicalSqlExecutor-error:", "无法获取时间维度字段！");
            throw new KDBizException("无法获取时间维度字段！");
        }
        List<String> dateFilterList = (List<String>) sourceDateField.getValue();
        if (CollectionUtils.isNotEmpty(dateFilterList)) {
            // A single date becomes both start and end, so ["2024-03"] gives start = end =
            // "2024-03".
            if (dateFilterList.size() <= 1) {
                dateFilterList.add(dateFilterList.get(0));
            }
            // Two dates are sorted as strings, so ["2024-06","2024-01"] gives start 2024-01 and
            // end 2024-06. With more than two, the first two are used in the given order.
            if (dateFilterList.size() == 2) {
                dateFilterList = dateFilterList.stream().sorted().collect(Collectors.toList());
            }
            queryParamVo.setStartDate(dateFilterList.get(0));
            queryParamVo.setEndDate(dateFilterList.get(1));
        }
        log.info("TrdPhysicalSqlExecutor-queryParamVo:{}", JSONObject.toJSONString(queryParamVo));
        // A non-blank config value is used as the HTTP target. A blank value falls back to an
        // in-process call on the logical table's "queryData".
        String isHttpRequest = ChatBiConfig.getConfigValue("cbi_trd_datamodel_authconfig", "");
        String result = StringUtils.isNotBlank(isHttpRequest) ? TrdMetricInvokeService.httpInvoke(isHttpRequest, queryParamVo)
                : TrdMetricInvokeService.invoke(extendParams.get("logicalTable").toString(), "queryData", queryParamVo);
        log.info("TrdPhysicalSqlExecutor-result:{}", JSONObject.toJSONString(result));
        QueryResultVo queryResultVo = JSONObject.parseObject(result, QueryResultVo.class);
        // A false status raises the service's own message instead of returning partial data.
        if (!queryResultVo.getStatus()) {
            throw new KDBizException(queryResultVo.getMessage());
        }

//        业务数据集的列属性，根据数据元管理的类型拼装，日期/数字类型为日期/数字，其他为字符串
        log.info("TrdPhysicalSqlExecutor-showFileds:{}", JSONObject.toJSONString(showFileds));
        Map<String, Field> fields = getSourceField(queryStruct, extendParams, showFileds);
        // Column names and types line up by index with showFileds, and each row below is appended
        // in that same order.
        RowMeta rowMeta = new RowMeta(showFileds.stream().toArray(String[]::new),
                this.getDataType(fields, showFileds, sourceDateField, trdQueryAggLevel));
        DataSetBuilder dataSetBuilder = Algo.create("jvm").createDataSetBuilder(rowMeta);
        // Builds the select list from either "expression alias" or "originalKey alias", so the
        // output columns carry the caller's aliases.
        List<String> shows = showFieldMap.entrySet().stream().map(stringStringEntry -> {
            if (StringUtils.isNotBlank(stringStringEntry.getValue().get("expression"))) {
                return stringStringEntry.getValue().get("expression") + " " + stringStringEntry.getValue().get("alias");
            }
            return stringStringEntry.getKey() + " " + stringStringEntry.getValue().get("alias");
        }).collect(Collectors.toList());
        // With no data, an empty dataset with the selected columns is still returned so callers
        // see the schema.
        if (CollectionUtils.isEmpty(queryResultVo.getData())) {
            DataSet resultDataSet = dataSetBuilder.build();
            resultDataSet = resultDataSet.select(String.join(",", shows));
            return resultDataSet;
        }
//        转换数据，将ID转换为名称
        this.convertFromDataIdToName(fields, extendParams, queryResultVo, showFileds);
        final SimpleDateFormat finalDf = getDefaultDateFormat(trdQueryAggLevel);
        final String dateFieldCode = sourceDateField.getFieldCode();
        queryResultVo.getData().forEach(data -> {
            List<Object> datas = showFileds.stream().map(fieldCode -> {
                // Only the default date column is reformatted; every other value is passed through
                // unchanged.
                if (fieldCode.equals(dateFieldCode)) {
                    return getDateValue(data, fieldCode, fields, trdQueryAggLevel, finalDf);
                }
                return data.get(fieldCode);
            }).collect(Collectors.toList());
            dataSetBuilder.append(datas.toArray());
        });
        DataSet resultDataSet = dataSetBuilder.build();
        resultDataSet = resultDataSet.select(String.join(",", shows));
        return resultDataSet;
    }

    /**
     * Converts a raw date value to a Date using the aggregation-level format. For a null value on
     * a SYSTEM_TIME field it returns today as "yyyy-MM-dd". Otherwise it returns the raw value.
     */
    private Object getDateValue(Map<String, Object> data, String fieldCode, Map<String, Field> fields,
                                QueryAggLevel trdQueryAggLevel, SimpleDateFormat finalDf) {
        Field field = fields.get(fieldCode);
        if ("DATE".equals(field.getFieldType()) && data.get(fieldCode) != null) {
            // Quarter and half-year values are expected as "yyyy-Qn" or "yyyy-Hn". The label after
            // position 5 is swapped for a month-day, e.g. "2023-Q2" becomes "2023-04-01", which
            // the "yyyy-MM" format parses as April 2023.
            if (QueryAggLevel.QUARTER == trdQueryAggLevel || QueryAggLevel.HALF_YEAR == trdQueryAggLevel) {
                String value = data.get(fieldCode).toString();
                try {
                    String quarter = value.substring(5, value.length());
                    if (QueryAggLevel.QUARTER == trdQueryAggLevel) {
                        return finalDf.parse(value.replaceAll(quarter, QUARTERS_MAP.get(quarter)));
                    }
                    return finalDf.parse(value.replaceAll(quarter, HALF_YEAR_MAP.get(quarter)));
                } catch (Exception e) {
                }
            }
            // Reached for other levels, or when the quarter path throws, for example with an
            // unknown label. A value that still cannot be parsed is logged and returned raw below.
            try {
                if (data.get(fieldCode) != null) {
                    return finalDf.parse(data.get(fieldCode).toString());
                }
                return data.get(fieldCode);
            } catch (Exception e) {
                log.error("TrdPhysicalSqlExecutor-dataSetBuilder:", e);
            }
        }
        // Fills a missing system-time value with the current day.
        if (data.get(fieldCode) == null && "SYSTEM_TIME".equals(field.getSourceType())) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            return dateFormat.format(new Date());
        }
        return data.get(fieldCode);
    }

    private QueryAggLevel getQueryAggLevel(Map<String, Object> extendParams) {
        QueryAggLevel queryAggLevel = (QueryAggLevel) extendParams.get("aggLevelType");
        return queryAggLevel;
    }

    /**
     * Runs a batch lookup per reference field, collecting ids over all rows, then replaces each
     * value with the first name found. For example, ids 101 and "abc" drop "abc" via getLong, load
     * {"101":["Sales"]}, and the 101 value becomes "Sales".
     */
    private void convertFromDataIdToName(Map<String, Field> fieldMap, Map<String, Object> extendParams,
                                         QueryResultVo queryResultVo, List<String> showFields) {
        Map<String, List<Object>> fromIds = new HashMap<>(8);
        queryResultVo.getData().forEach(data -> {
            data.forEach((fieldCode, value) -> {
                Field field = fieldMap.get(fieldCode);
                if (field != null && StringUtils.isNotBlank(field.getFromId())) {
                    // Ids accumulate per field code across all rows, and duplicates are kept.
                    List<Object> values = fromIds.getOrDefault(fieldCode, new ArrayList<>(2));
                    values.add(value);
                    fromIds.put(fieldCode, values);
                }
            });
        });
        Map<String, Map<String, List<String>>> fromValues = new HashMap<>(8);
        fromIds.forEach((fieldCode, values) -> {
            values = values.stream().map(value -> getLong(value))
                    .filter(Objects::nonNull).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(values)) {
                String fromId = fieldMap.get(fieldCode).getFromId();
                // The lookup is on "id", so loadFromData keys the result by id string and lists
                // the fromCode values.
                QFilter qFilter = new QFilter("id", "in", values);
                Map<String, List<String>> data = this.loadFromData(fromId,
                        Lists.newArrayList("id", fieldMap.get(fieldCode).getFromCode()),
                        Lists.newArrayList(qFilter));
                if (data != null) {
                    fromValues.put(fieldCode, data);
                }
            }
        });
        queryResultVo.getData().forEach(data -> {
            data.forEach((fieldCode, value) -> {
                Map<String, List<String>> idForName = fromValues.get(fieldCode);
                if (idForName != null && value != null) {
                    // An id not found in the form is kept as its string form rather than dropped.
                    data.put(fieldCode, idForName.getOrDefault(value.toString(),
                            Lists.newArrayList(String.valueOf(value))).get(0));
                }
            });
        });
    }

    /**
     * YEAR gives "yyyy"; MONTH, QUARTER and HALF_YEAR give "yyyy-MM"; any other level, including
     * null, gives "yyyy-MM-dd".
     */
    private SimpleDateFormat getDefaultDateFormat(QueryAggLevel trdQueryAggLevel) {
        if (QueryAggLevel.YEAR == trdQueryAggLevel) {
            return new SimpleDateFormat("yyyy");
        } else if (QueryAggLevel.MONTH == trdQueryAggLevel || QueryAggLevel.QUARTER == trdQueryAggLevel
                || QueryAggLevel.HALF_YEAR == trdQueryAggLevel) {
            return new SimpleDateFormat("yyyy-MM");
        }
        return new SimpleDateFormat("yyyy-MM-dd");
    }

    /**
     * Returns null for null or non-numeric input, because the NullPointerException or
     * NumberFormatException is caught, so callers can filter it out.
     */
    private Long getLong(Object value) {
        try {
            if (value instanceof Long) {
                return (Long) value;
            }
            return Long.parseLong(value.toString());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Maps each show field to a column type. Unknown fields and types other than DECIMAL or DATE
     * become strings, with a warning logged for unknown fields.
     */
    private DataType[] getDataType(Map<String, Field> fields, List<String> showFileds, Field defaultdateField,
                                   QueryAggLevel trdQueryAggLevel) {
        String dateField = defaultdateField.getFieldCode();
        Boolean isDateString = false;
        return showFileds.stream().map(fieldCode -> {
            Field field = fields.get(fieldCode);
            if (field == null) {
                log.warn("TrdPhysicalSqlExecutor-getDataType-null-fieldCode:{}", fieldCode);
                return DataType.StringType;
            }
            if (dateField.equals(fieldCode) && isDateString) {
                return DataType.StringType;
            }
            if (field.getFieldType().equals("DECIMAL")) {
                return DataType.BigDecimalType;
            }
            if (field.getFieldType().equals("DATE")) {
                return DataType.DateType;
            }
            return DataType.StringType;
        }).toArray(DataType[]::new);
    }

    /**
     * <p>
     * 将过滤条件中的名称转为ID
     */
    private Field convertFilterFromNameToId(QueryStruct queryStruct, Map<String, Object> extendParams,
                                            List<FilterVo> filterVos) {
        // Values of several filters on the same field are merged, so a single lookup resolves all
        // of them.
        Map<String, List<Object>> fieldCodeValues = new HashMap<>(filterVos.size());
        filterVos.forEach(filterVo -> {
            List<Object> values = fieldCodeValues.getOrDefault(filterVo.getFieldCode(), new ArrayList<>());
            values.addAll(filterVo.getValues());
            fieldCodeValues.put(filterVo.getFieldCode(), values);
        });
        Map<String, Object> fieldCodes = this.getFieldValueFromId(queryStruct, extendParams, fieldCodeValues);
        filterVos.forEach(filterVo -> {
            // Fields that could not be resolved are missing from fieldCodes and keep their
            // original name values.
            if (fieldCodes.containsKey(filterVo.getFieldCode()) && fieldCodes.get(filterVo.getFieldCode()) != null) {
                List<Object> values = (List<Object>) fieldCodes.get(filterVo.getFieldCode());
                // One name can match several ids, so "=" widens to "in" and "!=" or "<>" widens to
                // "not in". Each filter on the field receives the merged id list.
                if (CollectionUtils.isNotEmpty(values) && values.size() > 1) {
                    if ("=".equals(filterVo.getOp())) {
                        filterVo.setOp("in");
                    } else if ("!=".equals(filterVo.getOp()) || "<>".equals(filterVo.getOp())) {
                        filterVo.setOp("not in");
                    }
                }
                filterVo.setValues(values);
            }
        });
        return (Field) fieldCodes.get(DATE_FIELD);
    }

    /**
     * <p>
     * 从数据库中加载数据，并返回匹配好的值
     */
    private Map<String, Object> getFieldValueFromId(QueryStruct queryStruct, Map<String, Object> extendParams,
                                                    Map<String, List<Object>> fields) {
        // Takes the source fields of the current logical table and finds the default date column
        // from the first logical table of the data model. Optional.get throws if no column is
        // marked as the default date.
        Map<String, Map<String, Field>> allSourcefields = (Map<String, Map<String, Field>>) extendParams.get("allSourcefields");
        Map<String, Field> fieldMap = allSourcefields.get(extendParams.get("logicalTable"));
        Map<String, Field> fieldMaps = new HashMap<>(20);
        DataModel dataModel = (DataModel) extendParams.get("dataModel");
        LogicalColumn logicalColumn = ((LogicalTable) dataModel.getLogicalTables().get(0)).getColumns().stream()
                .filter(column -> column.isDefaultDate())
                .findFirst().get();
        List<String> dateFields = logicalColumn.getMappings().stream()
                .map(ColumnMapping::getPhysicalColumnName)
                .collect(Collectors.toList());
        Field dateField = null;
        for (Map.Entry<String, Field> entry : fieldMap.entrySet()) {
            Field v = entry.getValue();
            String fieldCode = v.getFieldCode();
            String fromId = v.getFromId();
            // The first field mapped to the date column becomes the date field and is never sent
            // through the name-to-id lookup, even if it has a fromId.
            if (dateField == null && dateFields.contains(fieldCode)) {
                dateField = v;
            } else if (fields.containsKey(fieldCode) && StringUtils.isNotBlank(fromId)) {
                fieldMaps.put(fieldCode, v);
            }
        }
        Map<String, Object> result = new HashMap<>(10);
        if (CollectionUtils.isNotEmpty(fieldMaps.keySet())) {
            fieldMaps.forEach((fieldCode, field) -> {
                // The lookup is by fromCode, so the result maps each name to its ids. For example,
                // a filter on "East" whose form rows give East→[11,12] yields [11,12].
                QFilter qFilter = new QFilter(field.getFromCode(), "in", fields.get(fieldCode));
                Map<String, List<String>> data = this.loadFromData(field.getFromId(),
                        Lists.newArrayList(field.getFromCode(), "id"),
                        Lists.newArrayList(qFilter));
                if (data != null) {
                    List<Object> values = new ArrayList<>();
                    fields.get(fieldCode).stream().forEach(value -> {
                        if (data.get(value) != null) {
                            values.addAll(data.get(value));
                        }
                    });
                    result.put(fieldCode, values);
                } else {
                    // When nothing matches, the field is left out of the result, so its filters
                    // keep the names.
                    log.warn("trd-queryForm-null:{}:{}:{}", field.getFromId(), field.getFromCode(),
                            JSONObject.toJSONString(fields.get(fieldCode)));
                }
            });
        }
        if (dateField != null) {
            // Sets the value on the shared Field object from allSourcefields. It stays null when
            // no filter targets the date column, which makes execute throw.
            dateField.setValue(fields.get(dateField.getFieldCode()));
        }
        result.put(DATE_FIELD, dateField);
        return result;
    }

    /**
     * <p>
     * 从数据库中加载表单数据
     * <p>
     * 暂时只返回了一个字段
     */
    private Map<String, List<String>> loadFromData(String formId, List<String> fields, List<QFilter> qFilters) {
        // The first two entries of fields are used: the first as the map key and the second as the
        // collected value. Repeated keys gather several values, and no match gives null instead of
        // an empty map.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(formId, String.join(",", fields),
                qFilters.toArray(new QFilter[qFilters.size()]));
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return null;
        }
        Map<String, List<String>> maps = new HashMap<>();
        Arrays.stream(dynamicObjects).forEach(dynamicObject -> {
            List<String> values = maps.getOrDefault(dynamicObject.getString(fields.get(0)), new ArrayList<>());
            values.add(dynamicObject.getString(fields.get(1)));
            maps.put(dynamicObject.getString(fields.get(0)), values);
        });
        return maps;
    }

}
