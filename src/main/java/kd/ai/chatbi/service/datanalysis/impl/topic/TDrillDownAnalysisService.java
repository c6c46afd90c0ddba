/*
 * Answers a drill-down request on a chart and streams the result back as a BI chart. It reads the
 * saved drill context (clicked dimension and value, parent dimensions, source row) and looks up
 * the configured drill hierarchy to find the level below the clicked dimension. It then rewrites
 * the stored query's fields, grouping and filters for that level and queries again. analysis
 * drives the whole flow: getDrillDownConfig supplies the hierarchy, and buildSql with getSqlValue
 * render the final filters as readable SQL-like text for the chart. The ChatDataModel is shared
 * state, and its search data and ORM parameters are read, changed and written back during the
 * call.
 */
package kd.ai.chatbi.service.datanalysis.impl.topic;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.io.PrintWriter;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.ai.chatbi.common.config.ChatBiConfig;
import kd.ai.chatbi.common.cons.CBIConstant;
import kd.ai.chatbi.common.entity.ChatDataExtendModel;
import kd.ai.chatbi.common.entity.ChatDataModel;
import kd.ai.chatbi.common.entity.DrillDownConfigDTO;
import kd.ai.chatbi.common.entity.Field;
import kd.ai.chatbi.common.entity.SearchData;
import kd.ai.chatbi.common.entity.SearchFilter;
import kd.ai.chatbi.common.enums.ChartDataTypeEnum;
import kd.ai.chatbi.common.utils.MapUtils;
import kd.ai.chatbi.common.vo.AiChatMessageVO;
import kd.ai.chatbi.common.vo.GenerateParamVO;
import kd.ai.chatbi.common.vo.ORMParamVO;
import kd.ai.chatbi.dao.ChatDataExtendMapper;
import kd.ai.chatbi.handler.chart.DataToChartFactory;
import kd.ai.chatbi.service.ORMService;
import kd.ai.chatbi.service.datanalysis.AbstractAnalysisService;
import kd.ai.chatbi.servicehelper.ServiceFactory;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.util.CollectionUtils;

public class TDrillDownAnalysisService extends AbstractAnalysisService {


    private static final Log log = LogFactory.getLog(TAttributionAnalysisService.class);

    /**
     * Requires drillDownId and DDIndex in the message's extend map; without drillDownId no
     * dimension is found and the method returns without sending anything. It also returns silently
     * when no hierarchy config exists, when the hierarchy list is empty, or when the clicked
     * dimension is the last level.
     */
    @Override
    protected void analysis(AiChatMessageVO aiChatMessageVo, PrintWriter printWriter, ChatDataModel chatDataModel, StringBuffer historyMsg) {
        log.info("DrillDownAnalysisService-params:{}", JSONObject.toJSONString(chatDataModel));
        String userMsg = aiChatMessageVo.getContent();
        ORMService ormService = (ORMService) ServiceFactory.getService("ORMService");
        // The dataset query runs with the queryData flag switched off, and the flag is switched
        // back on before the two queryAnslysisData calls later in this method.
        chatDataModel.setQueryData(false);
        ormService.queryAnslysisDataByDataSet(chatDataModel, null, false);
        chatDataModel.setQueryData(true);
        List<Field> sourceFields = chatDataModel.getSourceFields();
        // 下钻维度
        Field dimensionField = null;
        //下钻维度的维度值
        String dimensionValue = null;
        //下钻的parent维度
        String parentDimeShowValue = null;
        String parentDimeShowName = null;
        Integer sourceRowIndex = null;

        //下钻的指标字段名
        String indexShowName;
        // The saved context is nested as extendData[DDIndex].drillSaveData. The dimension is
        // matched by show name against the source fields; if none matches, dimensionField stays
        // null and the method stops later.
        if (aiChatMessageVo.getExtend().get("drillDownId") != null) {
            ChatDataExtendModel chatDataExtendModel = ChatDataExtendMapper.queryChatDataId(Long.parseLong(aiChatMessageVo.getExtend().get("drillDownId").toString()));
            Map<String, Object> extendData = JSONObject.parseObject(chatDataExtendModel.getExtendData(), Map.class);
            Map<String, Object> extendDataInfo = (Map<String, Object>) extendData.get(aiChatMessageVo.getExtend().get("DDIndex"));
            Map<String, Object> extendDataSaveData = (Map<String, Object>) extendDataInfo.get("drillSaveData");
            Map<String, String> diminfo = (Map<String, String>) extendDataSaveData.get("drillDownDimInfo");
            for (Field sourceField : sourceFields) {
                if (sourceField.getShowName().equals(diminfo.get("drillDownDimFieldName"))) {
                    dimensionField = sourceField;
                    dimensionValue = diminfo.get("drillDownDimFieldValue");
                    break;
                }
            }
            indexShowName = extendDataSaveData.get("drillDownIndexFieldValue").toString();
            parentDimeShowValue = extendDataSaveData.get("drillDownParentDimValue").toString();
            parentDimeShowName = extendDataSaveData.get("drillDownParentDimName").toString();
            // sourceRowIndex points into the values of the stored search data and selects the row
            // whose field values pin the other filters below.
            sourceRowIndex = Integer.parseInt(extendDataSaveData.get("sourceRowIndex").toString());
        } else {
            indexShowName = "";
        }


        SearchFilter searchFilter = null;
        Map<String, List<Field>> selectedFields = sourceFields.stream().collect(Collectors.groupingBy(Field::getFieldCode));
        if (dimensionField != null) {
            DrillDownConfigDTO drillDownConfigDTO = getDrillDownConfig(chatDataModel.getDataSetId(), dimensionField.getFieldCode());
            if (drillDownConfigDTO != null) {
                // An empty hierarchy list ends the drill without any message.
                if (StringUtil.isEmpty(drillDownConfigDTO.getMulcombo())) {
                    return;
                } else {
                    // Each code in the comma-separated hierarchy becomes a not-empty filter on the
                    // first source field with that code. Codes with no matching source field are
                    // dropped, so positions in this list count only the levels present in the
                    // data.
                    List<SearchFilter> searchFilterList = Arrays.stream(drillDownConfigDTO.getMulcombo().split(","))
                            .map(item -> {
                        List<Field> defaultFields = selectedFields.get(item);
                        if (defaultFields == null) {
                            return null;
                        }
                        SearchFilter searchFilter1 = SearchFilter.convertSearchFilter(defaultFields.get(0));
                        searchFilter1.setOp("!=");
                        searchFilter1.setValue(Lists.newArrayList("''"));
                        return searchFilter1;
                    }).filter(Objects::nonNull)
                            .collect(Collectors.toList());
                    // If the clicked dimension is not in the hierarchy list, the drill goes to the
                    // first level; otherwise it goes to the level right after it. For a list
                    // region,city,store, clicking city yields the store filter, and clicking store
                    // leaves searchFilter null. Membership is a substring check on the codes,
                    // while the next-level search compares show names.
                    if (!drillDownConfigDTO.getMulcombo().contains(dimensionField.getFieldCode())) {
                        searchFilter = searchFilterList.get(0);
                    } else {
                        // 取当前维度在下钻层级中的下一级
                        for (int i = 0; i < searchFilterList.size(); i++) {
                            if (searchFilterList.get(i).getShowName().equals(dimensionField.getShowName())) {
                                if (searchFilterList.size() > (i + 1)) {
                                    searchFilter = searchFilterList.get(i + 1);
                                }
                            }
                        }
                    }
                }
            }
        }

        if (searchFilter == null) {
            if (dimensionField != null) {
                log.warn("not dirll dim:{}", dimensionField.getShowName());
            }
            return;
        }
        SearchData searchData = JSONObject.parseObject(chatDataModel.getSearchData(), SearchData.class);
        List<SearchFilter> conditions = searchData.getFilters();
        SearchFilter dimFilter = SearchFilter.convertSearchFilter(dimensionField);
        dimFilter.setOp("=");
        dimFilter.setValue(Lists.newArrayList(dimensionValue));

        ORMParamVO ormParamVO = JSONObject.parseObject(chatDataModel.getOrmParamVO(), ORMParamVO.class);
        Field notdimensionField = dimensionField;
        Map<String, List<Field>> fselectedFields = sourceFields.stream().collect(Collectors.groupingBy(Field::getShowName));
        // Output columns keep every ORM field except the clicked dimension and any other source
        // field, but the drilled index field stays; names that are not source fields pass through.
        // The next-level dimension is then appended as a non-distinct column.
        List<Map<String, String>> conditionFieldList = ormParamVO.getFields().stream()
                .filter(item -> !item.get("field_name").equals(notdimensionField.getShowName()))
                .filter(item -> {
                    if (fselectedFields.containsKey(item.get("field_name"))) {
                        if (item.get("field_name").equals(indexShowName)) {
                            return true;
                        }
                        return false;
                    }
                    return true;
                }).collect(Collectors.toList());
        // Serialized before the loop below changes the filters, so the stored search data keeps
        // the original conditions; the rewritten conditions are passed to the query directly.
        chatDataModel.setSearchData(JSONObject.toJSONString(searchData));
        conditionFieldList.add(MapUtils.of("distinct", "false", "field_name", searchFilter.getShowName()));
        ormParamVO.setFields(conditionFieldList);
        SearchFilter dirrDimensionFilter = searchFilter;
        Boolean isHaveParentFilter = Boolean.FALSE;
        SearchFilter dateField = null;
        Map<String, Object> sourcerowData = searchData.getValues().get(sourceRowIndex);
        // Each original filter is rewritten in order, later steps overriding earlier ones. The
        // next-level dimension becomes not-equal, a filter whose field has a value in the source
        // row is pinned to that value, and the clicked dimension is pinned to the clicked value.
        // If several filters are DATE typed, the last one is kept for date formatting.
        for (SearchFilter searchFilter1 : conditions) {
            if (searchFilter1.getShowName().equals(dirrDimensionFilter.getShowName())) {
                searchFilter1.setOp("!=");
            }
            if ("DATE".equals(searchFilter1.getFieldType())) {
                dateField = searchFilter1;
            }
            Object value = sourcerowData.get(searchFilter1.getFieldCode());
            if (value != null) {
                searchFilter1.setOp("=");
                searchFilter1.setValue(Lists.newArrayList(value));
            }
            if (searchFilter1.getShowName().equals(dimFilter.getShowName())) {
                isHaveParentFilter = Boolean.TRUE;
                searchFilter1.setOp(dimFilter.getOp());
                searchFilter1.setValue(dimFilter.getValue());
            }
        }
        // When no existing filter covers the clicked dimension, its equality filter is added.
        if (!isHaveParentFilter) {
            dimFilter.setShowName(fselectedFields.get(dimFilter.getShowName()).get(0).getShowName());
            conditions.add(dimFilter);
        }

        // Grouping is replaced only when the original query grouped, and then it groups by the
        // next-level dimension alone.
        if (CollectionUtils.isNotEmpty(ormParamVO.getGroupBy())) {
            ormParamVO.setGroupBy(Lists.newArrayList(MapUtils.of("field_name", dirrDimensionFilter.getShowName())));
        }

        chatDataModel.setOrmParamVO(JSONObject.toJSONString(ormParamVO));

        Map<String, List<SearchFilter>> criteriaMap = conditions.stream().collect(Collectors.groupingBy(SearchFilter::getShowName));
        // Parent dimension names and values are joined with 、 and paired by position. For example,
        // names 产品、地区 with values A、华东 add 产品 = A and 地区 = 华东. Each is added only if no filter on
        // that name exists and a source field of that name is found.
        String[] dims = parentDimeShowName.split("、");
        String[] dimValues = parentDimeShowValue.split("、");
        Map<String, List<Field>> selectedFieldsShow = sourceFields.stream().collect(Collectors.groupingBy(Field::getShowName));
        for (int i = 0; i < dims.length; i++) {
            List<SearchFilter> searchFilterList = criteriaMap.get(dims[i]);
            if (searchFilterList == null) {
                List<Field> defaultFields = selectedFieldsShow.get(dims[i]);
                if (CollectionUtils.isNotEmpty(defaultFields)) {
                    SearchFilter searchFilter1 = SearchFilter.convertSearchFilter(defaultFields.get(0));
                    searchFilter1.setOp("=");
                    searchFilter1.setValue(Lists.newArrayList(dimValues[i]));
                    conditions.add(searchFilter1);
                }
            }
        }

        // If the pinned query finds nothing, the next-level dimension filter is relaxed to
        // not-equal to an empty string and the query runs once more.
        SearchData searchDataValues = ormService.queryAnslysisData(chatDataModel, conditions, true);
        if (searchDataValues == null || CollectionUtils.isEmpty(searchDataValues.getValues())) {
            for (SearchFilter searchFilter1 : conditions) {
                if (searchFilter1.getShowName().equals(dirrDimensionFilter.getShowName())) {
                    searchFilter1.setOp("!=");
                    searchFilter1.setValue(Lists.newArrayList(""));
                }
            }
            searchDataValues = ormService.queryAnslysisData(chatDataModel, conditions, true);
        }
        List<Map<String, Object>> sourceValues = searchDataValues == null ? null : searchDataValues.getValues();
        chatDataModel.setAnswerBeginTime(new Date());
        if (CollectionUtils.isNotEmpty(sourceValues)) {
            // Rows are sorted in ascending order by the first metric field of the original search
            // data, with missing values treated as zero.
            Field field = searchData.getFields().stream().filter(item -> item.getMetric()).findFirst().get();
            sourceValues = sourceValues.stream().sorted(Comparator.comparing(stringObjectMap -> {
                if (stringObjectMap.get(field.getFieldCode()) == null) {
                    return new BigDecimal(0);
                }
                return (BigDecimal) stringObjectMap.get(field.getFieldCode());
            })).collect(Collectors.toList());

        }
        log.info("sourceValues-filter:{}", JSONObject.toJSONString(searchFilter), JSONObject.toJSONString(sourceValues));
        // An empty result sends the configurable not-found text, or its built-in default, and ends
        // the drill.
        if (CollectionUtils.isEmpty(sourceValues)) {
            sendMsg(aiChatMessageVo, printWriter,
                    ChatBiConfig.getConfigValue("cbi_drill_down_not_data_msg", "- 抱歉，没有找到相关数据，请尝试其他条件下钻。")
                    , false);
            return;
        }
        Map<String, List<Field>> searchFields = sourceFields.stream().collect(Collectors.groupingBy(Field::getShowName));
        SearchFilter dateFilter = dateField;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // Values of the remembered DATE filter's field are rewritten as yyyy-MM-dd text when they
        // are Timestamps; any other type fails the cast and is left as is. Only existing keys are
        // replaced, so no entries are added while the map is iterated.
        sourceValues.forEach(stringObjectMap -> {
            stringObjectMap.forEach((s, o) -> {
                if (dateFilter != null && s.equals(dateFilter.getFieldCode())) {
                    try {
                        stringObjectMap.put(s, sdf.format((Timestamp) o));
                    } catch (Exception ex) {

                    }
                }
            });
        });
        searchData.setValues(sourceValues);
        searchData.setFilters(conditions);
        Map<String, List<Field>> searchFields1 = searchDataValues.getFields().stream().collect(Collectors.groupingBy(Field::getShowName));
        // Chart fields follow the output column names, each mapped to its first source field, with
        // unknown names dropped. The stable sort puts dimensions before metrics, and its key
        // function also copies each field's value field from the query result's field of the same
        // name.
        List<Field> fields = conditionFieldList.stream().map(item -> searchFields.get(item.get("field_name"))).filter(Objects::nonNull).map(list -> list.get(0)).sorted(Comparator.comparing(field -> {
            List<Field> fieldList = searchFields1.get(field.getShowName());
            if (CollectionUtils.isNotEmpty(fieldList)) {
                field.setValueField(fieldList.get(0).getValueField());
            }
            if (field.getMetric()) {
                return 1;
            }
            return 0;
        })).collect(Collectors.toList());
        searchData.setFields(fields);
        log.info("searchData-:{}", JSONObject.toJSONString(searchData));
        GenerateParamVO paramDto = new GenerateParamVO();
        searchData.setId(chatDataModel.getId());
        paramDto.setChartData(Lists.newArrayList(searchData));
        paramDto.setDataType(ChartDataTypeEnum.BI.getCode());
        // The title is the user message without its first character; an empty message throws here.
        paramDto.setTitle(userMsg.substring(1));
        paramDto.setSql(Lists.newArrayList(buildSql(searchDataValues, chatDataModel.getTableName())));
        if (aiChatMessageVo.getExtend().get("chartType") != null) {
            paramDto.setChartType(aiChatMessageVo.getExtend().get("chartType").toString());
        }
        // The tag carries the parent dimension context and the source row index along with the
        // chart, next to the attribution flag.
        paramDto.setTag(MapUtils.of("isEnabledAttribution", Boolean.FALSE
                , "isEnabledAttribution", Boolean.FALSE
                , "drillDownParentDimValue", parentDimeShowValue
                , "sourceRowIndex", sourceRowIndex
                , "drillDownParentDimName", parentDimeShowName));
        paramDto.setDataId(String.valueOf(chatDataModel.getId()));
        String result = DataToChartFactory.getHandler(ChartDataTypeEnum.BI).buildChart(paramDto);
        sendMsg(aiChatMessageVo, printWriter, result, false);
        historyMsg.append(result);
        log.info("DrillDownAnalysisService-end:{}", JSONObject.toJSONString(result));
    }

    /**
     * Reads the same saved extend record as analysis and returns the drillDataLink entry stored
     * under the given index. An index missing from the record throws a NullPointerException.
     */
    public Object getDrillDownParams(String drillDownId, String index) {
        ChatDataExtendModel chatDataExtendModel = ChatDataExtendMapper.queryChatDataId(Long.parseLong(drillDownId));
        Map<String, Object> extendData = JSONObject.parseObject(chatDataExtendModel.getExtendData(), Map.class);
        Map<String, Object> extendDataInfo = (Map<String, Object>) extendData.get(index);
        return extendDataInfo.get("drillDataLink");
    }

    /**
     * Always returns null for this analysis type.
     */
    @Override
    public Map<String, Object> checkAnalysisCondition(ChatDataModel chatDataModel) {
        return null;
    }

    /**
     * Renders the result's field show names and the non-empty filters as readable text of the form
     * select a,b from table where x = 'v' and ... The text is set on the chart parameters and is
     * not run here.
     */
    private String buildSql(SearchData searchData, String tableName) {
        StringBuilder sql = new StringBuilder();
        sql.append("select ");
        List<String> fieldName = searchData.getFields().stream().map(Field::getShowName).collect(Collectors.toList());
        sql.append(String.join(",", fieldName));
        sql.append(" from ").append(tableName).append(" ");
        sql.append("where");
        for (int i = 0; i < searchData.getFilters().size(); i++) {
            if (!CollectionUtils.isEmpty(searchData.getFilters().get(i).getValue())) {
                if (i > 0) {
                    sql.append(" and");
                }
                sql.append(" ").append(getSqlValue(searchData.getFilters().get(i)));
            }
        }
        return sql.toString();
    }

    /**
     * A single value gives name op 'value'. Several values are shown as a closed range from the
     * first to the last: values [1, 5] give showName 大于等于'1' and displayName 小于等于'5'. buildSql
     * calls this only for non-empty value lists, so values.get(0) always has an element.
     */
    private String getSqlValue(SearchFilter searchFilter) {
        List<Object> values = searchFilter.getValue();
        StringBuilder stringBuffer = new StringBuilder();
        if (values.size() <= 1) {
            stringBuffer.append(searchFilter.getShowName());
            stringBuffer.append(" ");
            stringBuffer.append(searchFilter.getOp());
            stringBuffer.append(" ");
            stringBuffer.append("'");
            stringBuffer.append(values.get(0).toString());
            stringBuffer.append("'");
        } else {
            stringBuffer.append(searchFilter.getShowName());
            stringBuffer.append(" ");
            stringBuffer.append("大于等于");
            stringBuffer.append("'");
            stringBuffer.append(values.get(0).toString());
            stringBuffer.append("'");
            stringBuffer.append(" and ");
            stringBuffer.append(searchFilter.getDisplayName()).append(" ");
            stringBuffer.append("小于等于");
            stringBuffer.append("'");
            stringBuffer.append(values.get(values.size() - 1).toString());
            stringBuffer.append("'");
        }

        return stringBuffer.toString();
    }

    /**
     * Looks up, in the dataset's drill configuration, the hierarchy whose first level is the given
     * dimension code. If several rows match, the last row read wins; if none match, it returns
     * null.
     */
    private DrillDownConfigDTO getDrillDownConfig(Long dataSetId, String dimensionCode) {
        String sql = "select dmcfd.ffirstlevel,dmcfd.fmulcombo from t_cbi_dataset_dmcf dmcf left join t_cbi_dataset_dmdetails dmcfd on dmcf.fid = dmcfd.fid  where dmcf.fdatasetid = ? and dmcfd.ffirstlevel = ?";
        return DB.query(CBIConstant.DB_ROUTE, sql, new Object[]{dataSetId, dimensionCode}, resultSet -> {
            DrillDownConfigDTO configDto = null;
            while (resultSet.next()) {
                configDto = new DrillDownConfigDTO();
                configDto.setFirstlevel(resultSet.getString("ffirstlevel"));
                configDto.setMulcombo(resultSet.getString("fmulcombo"));
            }
            return configDto;
        });
    }
}
