/*
 * Runs a query against an external metric service and turns its answer into a DataSet. execute
 * builds the request from the query's show fields, its QFilters and the aggregation level found in
 * extendParams, then finds the default date field through convertFilterFromNameToId and
 * getFieldValueFromId. It sends the request over HTTP or by in-process invocation and parses the
 * reply. Each reply row is copied into a builder typed by getDataType, with the date column parsed
 * by getDateValue. A final select applies expressions and aliases, so the returned columns carry
 * the aliases rather than the raw field codes.
 */
package kd.ai.chatbi.service.agent.sqlexecutor.handler;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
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
import kd.ai.chatbi.sdk.trdmetric.vo.MutilQueryResultVo;
import kd.ai.chatbi.sdk.trdmetric.vo.QueryParamVo;
import kd.ai.chatbi.sdk.trdmetric.vo.QueryResultVo;
import kd.ai.chatbi.service.agent.sqlexecutor.AbstractPhysicalSqlExecutor;
import kd.ai.chatbi.sqlengine.api.QueryAggLevel;
import kd.ai.chatbi.sqlengine.api.QueryContext;
import kd.ai.chatbi.sqlengine.datamodel.ColumnMapping;
import kd.ai.chatbi.sqlengine.datamodel.DataModel;
import kd.ai.chatbi.sqlengine.datamodel.LogicalColumn;
import kd.ai.chatbi.sqlengine.datamodel.LogicalTable;
import kd.ai.chatbi.sqlengine.sql.common.QueryStruct;
import kd.ai.chatbi.trdmetric.service.TrdMetricInvokeService;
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

public class TrdMutilSimplePhysicalSqlExecutor extends AbstractPhysicalSqlExecutor {
    private static final Log log = LogFactory.getLog(TrdMutilSimplePhysicalSqlExecutor.class);
    private static final String DATES = "dates";
    private static final String DATE_FIELD = "dateField";
    /**
     * Start month-day for each quarter label, used to rebuild a parsable date: for a value like
     * "2024-Q2" the suffix "Q2" becomes "04-01", giving "2024-04-01".
     */
    private static final Map<String, String> QUARTERS_MAP = MapUtils.of("Q1", "01-01", "Q2", "04-01", "Q3", "07-01", "Q4", "10-01");
    /**
     * Same idea for half years: "2024-H2" becomes "2024-07-01".
     */
    private static final Map<String, String> HALF_YEAR_MAP = MapUtils.of("H1", "01-01", "H2", "07-01");
    /**
     * Converts the query, calls the service and returns rows whose columns are in showFileds
     * order, then projects them through the alias expressions. The level read from "aggLevelType"
     * must have the same name as an AggregationLevelEnum constant, or valueOf throws
     * IllegalArgumentException.
     */
    @Override
    protected DataSet execute(QueryStruct queryStruct, QueryContext queryContext, Map<String, Object> filterMap, Map<String, Object> extendParams) {
        // Keys are the selected field names, possibly wrapped in double quotes. Values are maps
        // holding "expression" and "alias", which are used later to build the final select.
        Map<String, Map<String,String>> showFieldMap = getShowFieldsAndAltas(queryStruct,(Map<String, String>) extendParams.get(queryStruct.getTableName()));
        //查询的字段
        List<String> showFileds = showFieldMap.entrySet().stream().map(stringStringEntry ->{
            // Quotes are stripped so the codes sent to the service match its plain field codes.
            return stringStringEntry.getKey().replace("\"","");
        }).collect(Collectors.toList());
        //过滤条件
        List<QFilter> qFilters = (List<QFilter>) filterMap.get("filters");
        // A scalar QFilter value is wrapped in a one-element list, so the service always receives
        // a list of values per filter.
        List<FilterVo> filterVos = qFilters.stream().map(qFilter -> {
            return new FilterVo.Builder().setFieldCode(qFilter.getProperty())
                    .setOp(qFilter.getCP())
                    .setValues(qFilter.getValue() instanceof List?(List<Object>) qFilter.getValue(): Lists.newArrayList(qFilter.getValue()))
                    .build();
        }).collect(Collectors.toList());

        //时间聚合粒度
        QueryAggLevel trdQueryAggLevel = getQueryAggLevel(extendParams);

        //转换SDK请求参数
        QueryParamVo queryParamVo = new QueryParamVo.Builder()
                .setTableName(queryStruct.getTableName())
                .setShowFields(showFileds)
                .setFilters(filterVos)
                .setAggregationLevel(AggregationLevelEnum.valueOf(trdQueryAggLevel.name()))
                .build();
        // Locates the source field backing the model's default date column. Its code is later used
        // to decide which reply column needs date parsing.
        Field sourceDateField = convertFilterFromNameToId(queryStruct, extendParams, filterVos);
        //调用查询接口
        log.info("TrdPhysicalSqlExecutor-queryParamVo:{}", JSONObject.toJSONString(queryParamVo));
        // A non-blank config value is used as the HTTP target. Otherwise the call goes through
        // invoke, keyed by the logical table name and the "queryData" operation.
        String isHttpRequest = ChatBiConfig.getConfigValue("cbi_trd_datamodel_authconfig", "");
        String result = StringUtils.isNotBlank(isHttpRequest) ?
                TrdMetricInvokeService.httpInvoke(isHttpRequest, queryParamVo) :
                TrdMetricInvokeService.invoke(extendParams.get("logicalTable").toString(),
                        "queryData", queryParamVo);
        log.info("TrdPhysicalSqlExecutor-result:{}", JSONObject.toJSONString(result));
        MutilQueryResultVo queryResultVo = JSONObject.parseObject(result, MutilQueryResultVo.class);
        // A failed status stops the query with the service's own message instead of building an
        // empty result.
        if(!queryResultVo.getStatus()){
            throw new KDBizException(queryResultVo.getMessage());
        }
        log.info("TrdPhysicalSqlExecutor-showFileds:{}", JSONObject.toJSONString(showFileds));

        // Looks up source field definitions for the show fields. Their types drive getDataType
        // here and the DATE check in getDateValue.
        Map<String, Field> fields = getSourceField(queryStruct, extendParams, showFileds);
        // Column order in RowMeta is the order of showFileds. Every appended row at the append
        // call must follow that same order.
        RowMeta rowMeta = new RowMeta(showFileds.stream().toArray(String[]::new), getDataType(fields, showFileds, sourceDateField, trdQueryAggLevel));
        DataSetBuilder dataSetBuilder = Algo.create("jvm").createDataSetBuilder(rowMeta);
        // Builds one select item per show field: the expression when one is set, otherwise the
        // original key, always followed by its alias.
        List<String> shows = showFieldMap.entrySet().stream().map(stringStringEntry ->{
            if(StringUtils.isNotBlank(stringStringEntry.getValue().get("expression"))){
                return stringStringEntry.getValue().get("expression")+" "+stringStringEntry.getValue().get("alias");
            }
            return stringStringEntry.getKey()+" "+stringStringEntry.getValue().get("alias");
        }).collect(Collectors.toList());
        // With no rows, an empty DataSet is still returned with the same projection, so callers
        // see the expected aliased columns.
        if(CollectionUtils.isEmpty(queryResultVo.getData().getValues())){
            DataSet resultDataSet = dataSetBuilder.build();
            resultDataSet = resultDataSet.select(String.join(",", shows));
            return resultDataSet;
        }
        // One formatter is reused for every row; its pattern depends on the level (see
        // getDefaultDateFormat).
        final SimpleDateFormat finalDf = getDefaultDateFormat(trdQueryAggLevel);
        String dateFieldCode =sourceDateField.getFieldCode();

        // The reply may list columns in its own order, so each value is fetched by the position of
        // its field code in the reply's showFields.
        Map<String, Integer> showFieldIndexs = getShowFieldIndexs(queryResultVo);

        queryResultVo.getData().getValues().forEach(objects -> {
                    List<Object> datas = showFileds.stream().map(fieldCode->{
                        Object value = objects.get(showFieldIndexs.get(fieldCode));
                        // Only the default date column is parsed into a Date. Every other value is
                        // appended exactly as the service returned it.
                        if(fieldCode.equals(dateFieldCode)){
                            return getDateValue(value,fieldCode, fields, trdQueryAggLevel, finalDf);
                        }
                        return value;
                    }).collect(Collectors.toList());
                    dataSetBuilder.append(datas.toArray());
                });
        DataSet resultDataSet = dataSetBuilder.build();
        resultDataSet = resultDataSet.select(String.join(",", shows));
        return resultDataSet;
    }


    /**
     * Maps each reply column name to its index. If a name appears twice, the later index wins.
     */
    private Map<String, Integer> getShowFieldIndexs(MutilQueryResultVo queryResultVo){
        Map<String, Integer> showFieldIndexs = new HashMap<>(queryResultVo.getData().getShowFields().size());
        for (int i = 0; i < queryResultVo.getData().getShowFields().size(); i++) {
            showFieldIndexs.put(queryResultVo.getData().getShowFields().get(i), i);
        }
        return showFieldIndexs;
    }

    /**
     * Non-DATE fields and null values are returned unchanged. Quarter and half-year labels are
     * first rewritten to a month-day form, and anything else is parsed directly. If parsing fails,
     * the raw value is logged and returned as is.
     */
    private Object getDateValue(Object data,String fieldCode,Map<String, Field>fields, QueryAggLevel trdQueryAggLevel, SimpleDateFormat finalDf) {
        Field field = fields.get(fieldCode);
        if(!"DATE".equals(field.getFieldType())||data==null){
            return data;
        }
        if(QueryAggLevel.QUARTER == trdQueryAggLevel||QueryAggLevel.HALF_YEAR ==trdQueryAggLevel){
            //季度--->日期包含季度特殊处理
            String value = data.toString();
            try{
                // Assumes a four-character year plus one separator, so everything from index 5
                // onward is the label. If the label is not in the map, the replacement throws, the
                // exception is swallowed, and the plain parse below is attempted.
                String quarter = value.substring(5, value.length());
                if(QueryAggLevel.QUARTER == trdQueryAggLevel){
                    // With the "yyyy-MM" pattern, "2024-04-01" parses to April 2024. The trailing
                    // "-01" is left unread by parse(String), which does not fail on it.
                    return finalDf.parse(value.replaceAll(quarter, QUARTERS_MAP.get(quarter)));
                }else{
                    return finalDf.parse(value.replaceAll(quarter, HALF_YEAR_MAP.get(quarter)));
                }
            }catch (Exception e){
                //ignore
            }
        }
        try {
            if(data == null){
                return data;
            }
            return finalDf.parse(data.toString());
        } catch (Exception e) {
            log.error("TrdPhysicalSqlExecutor-dataSetBuilder:", e);
        }
        return data;
    }

    /**
     * Returns whatever is stored under "aggLevelType", including null when the key is absent.
     */
    private QueryAggLevel getQueryAggLevel(Map<String, Object> extendParams){
        QueryAggLevel queryAggLevel = (QueryAggLevel)extendParams.get("aggLevelType");
        return queryAggLevel;
    }

    /**
     * 方法用于将数据集中的ID字段转换为对应的名称。该方法通过受限于类型的字段映射信息，
     * 检索实际的ID到实体编码引用值，从而实现数据的ID替换功能。
     *
     * @param fieldMap          包含字段编码与字段对象的映射，用于确定哪些字段需要转换。
     * @param extendParams      扩展参数，包含与数据转换相关的额外信息。
     * @param queryResultVo     查询结果的数据对象，包含所有待处理的数据行。
     */
    private void convertFromDataIdToName(Map<String,Field> fieldMap,Map<String, Object> extendParams,QueryResultVo queryResultVo, List<String> showFields){
        //保存字段的ID和对应值
        Map<String, List<Object>> fromIds = new HashMap<>(8);
        // First pass: collects every value of each field that has a fromId, grouped by field code.
        queryResultVo.getData().forEach(data->{
            data.forEach((fieldCode,value)->{
                Field field = fieldMap.get(fieldCode);
                if(field == null || StringUtils.isBlank(field.getFromId())){
                    return;
                }
                // getOrDefault followed by put accumulates values, creating the list the first
                // time a code is seen.
                List<Object> values = fromIds.getOrDefault(fieldCode, new ArrayList<>(2));
                values.add(value);
                fromIds.put(fieldCode, values);
            });
        });
        Map<String, Map<String, List<String>>> fromValues = new HashMap<>(8);
        fromIds.forEach((fieldCode,values)->{
            //转成长整型
            values = values.stream().map(value -> getLong(value)).filter(Objects::nonNull).collect(Collectors.toList());
            if(CollectionUtils.isEmpty(values)){
                return;
            }
            String fromId = fieldMap.get(fieldCode).getFromId();
            QFilter qFilter = new QFilter("id","in",values);
            // Loads a map from id (as a string) to the fromCode values of the referenced records.
            Map<String, List<String>> data = loadFromData(fromId, Lists.newArrayList("id", fieldMap.get(fieldCode).getFromCode()), Lists.newArrayList(qFilter));
            if(data!=null){
                fromValues.put(fieldCode,data);
            }

        });

        // Second pass: each value is replaced by the first loaded name for its id. If the id was
        // not found, its own string form is kept.
        queryResultVo.getData().forEach(data->{
            data.forEach((fieldCode,value)->{
                Map<String, List<String>> idForName = fromValues.get(fieldCode);
                if(idForName!=null){
                    //replace
                    data.put(fieldCode,idForName.getOrDefault(value.toString(),Lists.newArrayList(String.valueOf(value))).get(0));
                }
            });
        });
    }

    /**
     * YEAR uses "yyyy". MONTH, QUARTER and HALF_YEAR use "yyyy-MM", because the rebuilt quarter
     * strings begin with year and month. All other levels use "yyyy-MM-dd".
     */
    private SimpleDateFormat getDefaultDateFormat(QueryAggLevel trdQueryAggLevel){
        if(QueryAggLevel.YEAR == trdQueryAggLevel){
            return new SimpleDateFormat("yyyy");
        }else if(QueryAggLevel.MONTH == trdQueryAggLevel||QueryAggLevel.QUARTER ==trdQueryAggLevel || QueryAggLevel.HALF_YEAR ==trdQueryAggLevel){
            return new SimpleDateFormat("yyyy-MM");
        }else {
            return new SimpleDateFormat("yyyy-MM-dd");
        }
    }

    /**
     * Returns null for anything that is not a Long and cannot be parsed as one. A null value also
     * ends up null, through the caught exception.
     */
    private Long getLong(Object value){
        try{
            if(value instanceof Long){
                return (Long)value;
            }
            return Long.parseLong(value.toString());
        }catch (Exception e){
        }
        return null;
    }

    /**
     * Produces one DataType per show field, in showFileds order, to match the RowMeta column
     * names.
     */
    private DataType[] getDataType(Map<String, Field> fields,List<String> showFileds, Field defaultdateField,QueryAggLevel trdQueryAggLevel) {
        String dateField = defaultdateField.getFieldCode();
        Boolean isDateString = false;
        return showFileds.stream().map(fieldCode->{
            Field field = fields.get(fieldCode);
            // Fields with no source definition fall back to a string column instead of failing.
            if(field ==null){
                log.warn("TrdPhysicalSqlExecutor-getDataType-null-fieldCode:{}",fieldCode);
                return DataType.StringType;
            }
            if(dateField.equals(fieldCode)&&isDateString){
                return DataType.StringType;
            }
            // Only "DECIMAL" and "DATE" have their own types. Every other field type is stored as
            // a string.
            if(field.getFieldType().equals("DECIMAL")){
                return DataType.BigDecimalType;
            }else if(field.getFieldType().equals("DATE")){
                return DataType.DateType;
            }else{
                return DataType.StringType;
            }
        }).toArray(DataType[]::new);
    }

    /**
     * Merges filter values per field code: two filters on the same code with [a] and [b] become
     * [a, b]. Only the resolved date field from the lookup is returned.
     */
    private Field convertFilterFromNameToId(QueryStruct queryStruct, Map<String, Object> extendParams, List<FilterVo> filterVos){
        //保存字段的ID和对应名称
        Map<String, List<Object>> fieldCodeValues = new HashMap<>(filterVos.size());
        filterVos.forEach(filterVo -> {
            List<Object> values = fieldCodeValues.getOrDefault(filterVo.getFieldCode(), new ArrayList<>());
            values.addAll(filterVo.getValues());
            fieldCodeValues.put(filterVo.getFieldCode(), values);
        });
        Map<String, Object> fieldCodes = getFieldValueFromId(queryStruct, extendParams, fieldCodeValues);
        return (Field)fieldCodes.get(DATE_FIELD);
    }

    private Map<String, Object> getFieldValueFromId(QueryStruct queryStruct, Map<String, Object> extendParams, Map<String, List<Object>> fields){
        // Source fields for the current logical table are taken from the "allSourcefields" entry
        // in extendParams.
        Map<String, Map<String, Field>> allSourcefields = (Map<String, Map<String, Field>>)extendParams.get("allSourcefields");
        Map<String, Field> fieldMap = allSourcefields.get(extendParams.get("logicalTable"));
        Map<String,Field> fieldMaps =new HashMap<>(20);
        DataModel dataModel = (DataModel)extendParams.get("dataModel");
        // The default date column is the first column flagged isDefaultDate in the first logical
        // table. If there is none, get() throws NoSuchElementException.
        LogicalColumn logicalColumn = dataModel.getLogicalTables().get(0).getColumns().stream().filter(column -> column.isDefaultDate()).findFirst().get();
        List<String> dateFields = logicalColumn.getMappings().stream().map(ColumnMapping::getPhysicalColumnName).collect(Collectors.toList());
        Field dateField = null;
        for (Map.Entry<String, Field> entry : fieldMap.entrySet()) {
            Field v = entry.getValue();
            String fieldCode = v.getFieldCode();
            String fromId = v.getFromId();
            // Only the first source field whose code matches a physical date column becomes the
            // date field. That field is never sent to the id lookup below.
            if(dateField == null && dateFields.contains(fieldCode) ){
                dateField = v;
                continue;
            }
            // A lookup is made only for fields that have filter values and a reference form.
            if(!fields.containsKey(fieldCode) || StringUtils.isBlank(fromId)){
                continue;
            }
            fieldMaps.put(fieldCode,v);
        }
        Map<String, Object> result = new HashMap<>(10);
        if(CollectionUtils.isNotEmpty(fieldMaps.keySet())){
            fieldMaps.forEach((fieldCode,field)->{
                QFilter qFilter = new QFilter(field.getFromCode(),"in",fields.get(fieldCode));
                // Loads records whose fromCode is among the filter values, as a map from fromCode
                // to ids. For example, "A" with ids 1 and 2 gives {"A": ["1", "2"]}.
                Map<String, List<String>> data = loadFromData(field.getFromId(), Lists.newArrayList(field.getFromCode(), "id"), Lists.newArrayList(qFilter));
                if(data!=null){
                    List<Object> values = new ArrayList<>();
                    // Filter values with no matching record add nothing, so the stored list can be
                    // shorter than the filter list.
                    fields.get(fieldCode).stream().forEach(value -> {
                        if(data.get(value) == null){
                            return;
                        }
                        values.addAll(data.get(value));
                    });
                    result.put(fieldCode, values);
                }else{
                    log.warn("trd-queryForm-null:{}:{}:{}",field.getFromId(),field.getFromCode(),JSONObject.toJSONString(fields.get(fieldCode)));
                }
            });
        }
        if(dateField !=null){
            // Sets the date field's value to its filter values, or null if it has none. This
            // changes the Field object held in allSourcefields.
            dateField.setValue(fields.get(dateField.getFieldCode()));
        }
        result.put("dateField", dateField);
        return result;
    }



    /**
     * Groups loaded records by the string value of the first requested field and collects the
     * second field's values. Returns null when nothing was loaded, which callers treat as no
     * match.
     */
    private Map<String, List<String>> loadFromData(String formId,List<String> fields,List<QFilter> qFilters){
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(formId, String.join(",", fields), qFilters.toArray(new QFilter[qFilters.size()]));
        if(dynamicObjects==null||dynamicObjects.length==0){
            return null;
        }
        Map<String, List<String>> maps = new HashMap<>();
        Arrays.stream(dynamicObjects).forEach(dynamicObject -> {
            List<String> values = maps.getOrDefault(dynamicObject.getString(fields.get(0)), new ArrayList<>());
            values.add(dynamicObject.getString(fields.get(1)));
            maps.put(dynamicObject.getString(fields.get(0)),values);
        });
        return maps;
    }
}
