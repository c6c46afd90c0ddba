/*
 * Builds composition drill-down ("构成分析") follow-up requests from the cells of a table result.
 * checkAnalysisCondition scans every row and keeps the metric cells whose measure type is
 * "original" and that still have a configured drill-down dimension after filter dimensions and
 * their tree ancestors are removed. It stores those cells as one extend record, keyed by a running
 * index. getADrillDownParams later takes that record id and one index, reloads the cell, merges
 * its metric value, date and row dimension values, and builds the question and context for the
 * next query. The static helpers split comma lists, scan SQL text and walk the dimension tree
 * through parent entry ids.
 */
package kd.ai.chatbi.service.datanalysis.impl.agent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.io.PrintWriter;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.ai.chatbi.common.entity.ChatDataExtendModel;
import kd.ai.chatbi.common.entity.ChatDataModel;
import kd.ai.chatbi.common.entity.DimensionTreeInfo;
import kd.ai.chatbi.common.entity.Field;
import kd.ai.chatbi.common.entity.SearchData;
import kd.ai.chatbi.common.entity.SearchFilter;
import kd.ai.chatbi.common.enums.DataAnalysisServiceEnum;
import kd.ai.chatbi.common.utils.DataProcessUtils;
import kd.ai.chatbi.common.utils.MapUtils;
import kd.ai.chatbi.common.vo.AiChatMessageVO;
import kd.ai.chatbi.common.vo.GenerateParamVO;
import kd.ai.chatbi.dao.ChatDataExtendMapper;
import kd.ai.chatbi.dao.ChatDataMapper;
import kd.ai.chatbi.service.agent.dao.AgentMapper;
import kd.ai.chatbi.service.datanalysis.AbstractAnalysisService;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * @ClassName ADrillDownAnalysisService
 * @Desc 表格下钻构成分析
 */
public class ADrillDownAnalysisService extends AbstractAnalysisService {

    /**
     * Key, inside each stored entry, for the source row's position in searchData values;
     * getADrillDownParams reads it back to fetch that row's date cell.
     */
    private static final String ROW_INDEX = "rowIndex";

    /**
     * Key, inside each stored entry, for the copied metric Field whose value has been set to the
     * cell's value.
     */
    private static final String INDEX_Field = "field";

    /**
     * Key, inside each stored entry, for the row's dimension values, mapping filter field name to
     * value.
     */
    private static final String DIMENSION_DATA = "dimensionData";

    private static final Log log = LogFactory.getLog(ADrillDownAnalysisService.class);


    /**
     * Reads the message content and logs a start marker; it writes nothing to printWriter and does
     * not use the other arguments.
     */
    @Override
    protected void analysis(AiChatMessageVO aiChatMessageVo, PrintWriter printWriter, ChatDataModel chatDataModel, StringBuffer historyMsg) {

        String content = aiChatMessageVo.getContent();
        log.info("Agent-AttributionAnalysisService-start");
    }

    /**
     * Returns null when no cell qualifies. Otherwise it returns the new extend record id, the
     * per-row index lists and the query DSL, and param also receives the index lists as its data
     * links. ormParamVO must be JSON with bizId and dsl entries.
     */
    public Map<String, Object> checkAnalysisCondition(GenerateParamVO param, ChatDataModel chatDataModel) {
        SearchData searchData = JSONObject.parseObject(chatDataModel.getSearchData(), SearchData.class);
        List<String> indexs = new ArrayList<>();
        Map<Integer, Map<String, Object>> dataMap = new HashMap<>(16);
        List<List<String>> indexList = new ArrayList<>(16);
        //获取维度值
        List<SearchFilter> fieldFilter = searchData.getFilters();

        List<String> fieldFilterNameList = new ArrayList<>(16);

        for (SearchFilter filter : fieldFilter) {
            fieldFilterNameList.add(filter.getFieldName());
        }

        // Keeps only the fields that DataProcessUtils.checkShowField accepts and puts dimensions
        // before metrics; the sort is stable, so each group keeps its order, and each row's index
        // list starts with the dimension nulls.
        List<Field> sortedFields = searchData.getFields()
                .stream().filter(f -> DataProcessUtils.checkShowField(f, searchData.getValues()))
                .sorted(Comparator.comparing(f -> f.getMetric() ? 1 : 0))
                .collect(Collectors.toList());

        // bizId must be present in ormParamVO and parse as a long, otherwise this throws before
        // anything is stored.
        Long bizId = Long.parseLong(JSONObject.parseObject(chatDataModel.getOrmParamVO()).get("bizId").toString());

        String agentDrillDownDimension = AgentMapper.getAgentDrillDownDimension(bizId);
        //agent下配置的下钻维度
        List<String> drillDownDimensionList = stringToList(agentDrillDownDimension);
        //下钻维度中过滤已配置为筛选条件的维度
        List<String> filtered = fieldFilterNameList;

        List<DimensionTreeInfo> dimensionTreeInfos = new ArrayList<>(16);
        //维度树名称数据
        dimensionTreeInfos = AgentMapper.getDimensionTreeInfo(bizId);

        // Names of every tree ancestor of the filtered dimensions; these names, together with the
        // filter names themselves, are removed from each metric's drill-down candidates.
        List<String> noUsefulParentNameDimensionList = getAllAncestors(dimensionTreeInfos, fieldFilterNameList);


        // Configured drill-down entries that are not themselves filter field names.
        List<String> drillDownDimensionListNew = drillDownDimensionList.stream()
                .filter(f -> !filtered.contains(f))
                .collect(Collectors.toList());

        for (int i = 0; i < searchData.getValues().size(); i++) {
            // Effectively final copy of i, so that the anonymous map initializer below can capture
            // it.
            int index = i;
            List<String> indexs1 = new ArrayList<>();
            Map<String, Object> values = searchData.getValues().get(i);
            Map<String, Object> rowDimensionValues = new HashMap<>(16);

            // Row dimension values come from the non-metric filters. The row's own column value is
            // used when present, otherwise the filter's first value, so a filter that is not shown
            // as a column still contributes.
            for (SearchFilter filter : fieldFilter) {
                if (!filter.getMetric()) {
                    rowDimensionValues.put(filter.getFieldName(), values.get(filter.getFieldCode()));
                    if (values.get(filter.getFieldCode()) == null) {
                        rowDimensionValues.put(filter.getFieldName(), filter.getValue().get(0));
                    }
                }
            }

            // Each dimension column adds a null to the row's index list, a qualifying metric adds
            // its entry key, and a metric that does not qualify adds nothing.
            for (Field field : sortedFields) {
                String key = field.getFieldCode();
                if (field.getMetric())  {

                    // The measure type and the candidate dimensions depend only on bizId and the
                    // field, not on the current row.
                    String measureType = AgentMapper.metricIsCalculate(bizId, field.getFieldCode());

                    List<Long> datasourceIdList = AgentMapper.getMetricConDimensionName(bizId, field.getFieldName());

                    List<Map<String, String>> dimensionNameList = new ArrayList<>(16);

                    // 创建一个Set用于去重，元素类型为Map<String, String>
                    Set<Map<String, String>> uniqueDimensionNames = new HashSet<>();

                    // 遍历getMetricConDimensionName返回的datasourceId列表，调用getDimensionNameByDatasourceId获取维度名称列表
                    for (Long datasourceId : datasourceIdList) {
                        List<Map<String, String>> names = AgentMapper.getDimensionNameByDatasourceId(datasourceId);
                        // 将获取到的维度名称列表添加到Set集合中去重
                        if (names != null && !names.isEmpty()) {
                            // The HashSet drops maps that are equal by content, so a dimension
                            // reached through several datasources is listed once; the resulting
                            // order is unspecified.
                            uniqueDimensionNames.addAll(names);
                        }
                    }
                    // 将去重后的Set转换为List存入dimensionNameList
                    dimensionNameList.addAll(uniqueDimensionNames);

                    //和drillDownDimensionList取交集
                    List<String> matchedDimensionNames = new ArrayList<>();
                    // Keeps the key of each map whose first value appears in the configured
                    // drill-down list; only the first entry of each map is examined.
                    matchedDimensionNames = dimensionNameList.stream()
                            .filter(map -> drillDownDimensionList.contains(map.values().iterator().next()))
                            .map(map -> map.keySet().iterator().next())
                            .collect(Collectors.toList());

                    //查找父维度
                    Set<String> noUsefulDimensionNameSet = new LinkedHashSet<>();
                    //没用的需要删除的父维度
                    noUsefulDimensionNameSet.addAll(noUsefulParentNameDimensionList);
                    //没用的需要删除筛选维度
                    noUsefulDimensionNameSet.addAll(fieldFilterNameList);
                    // Names to exclude: ancestors of the filter dimensions first, then the filter
                    // names, with duplicates removed.
                    List<String> noUsefulDimensionName = new ArrayList<>(noUsefulDimensionNameSet);

                    //上面的交集去除下钻维度中已经选定的过滤条件（筛选条件）的维度
                    List<String> filteredMatchedDimensions = matchedDimensionNames.stream()
                            .filter(name -> drillDownDimensionListNew.contains(name))
                            .collect(Collectors.toList());
                    //过滤掉不必要的筛选维度名称
                    List<String> filteredMatchedDimension = filteredMatchedDimensions.stream()
                            .filter(name -> !noUsefulDimensionName.contains(name))
                            .collect(Collectors.toList());

                    // A cell qualifies only with measure type "original" and at least one
                    // surviving candidate. Keys run across all rows: the first qualifying cell
                    // gets key 0 and "0" in its row list, indexs then grows to size 1, and the
                    // next qualifying cell gets 1.
                    if (measureType.equals("original") && !filteredMatchedDimension.isEmpty()) {
                        indexs1.add(String.valueOf(indexs.size()));
                        // The JSON round trip gives each cell its own Field object, so setting the
                        // value leaves the shared sortedFields entry unchanged.
                        Field newField = (Field) JSONObject.parseObject(JSONObject.toJSONString(field), Field.class);
                        newField.setValue(values.get(key));
                        // The anonymous HashMap subclass captures index, newField and
                        // rowDimensionValues; every qualifying metric of this row shares the same
                        // rowDimensionValues map.
                        dataMap.put(indexs.size(), new HashMap<String, Object>() {
                            {
                                put(ROW_INDEX, index);
                                put(INDEX_Field, newField);
                                put(DIMENSION_DATA, rowDimensionValues);
                            }
                        });
                        // Only the size of indexs matters: it is the counter that supplies the
                        // next entry key.
                        indexs.add(String.valueOf(indexs.size() + 1));
                    }
                } else {
                    indexs1.add(null);
                }
            }
            indexList.add(indexs1);
        }
        // With no qualifying cell, nothing is stored and null is returned.
        if (dataMap.isEmpty()) {
            return null;
        }

        Long dataId = ID.genLongId();
        String queryDsl = JSON.parseObject(chatDataModel.getOrmParamVO()).get("dsl").toString();
        // indexList holds one list per row, in row order, so the caller can map a table cell to
        // its drill-down entry.
        param.setDataLinks(indexList);
        // The record's id is the generated dataId, and its dataId column points back to the chat
        // data row; getADrillDownParams follows that link.
        saveExtendData(dataId, dataMap, chatDataModel.getId());
        return MapUtils.of("drillDownId", String.valueOf(dataId), "adrillDownDataIndex", indexList, "last_dsl", queryDsl);
    }

    /**
     * Persists all entries of one table as a single JSON record of the ADD analysis type.
     */
    private static void saveExtendData(Long id, Map<Integer, Map<String, Object>> data, Long dataId) {
        ChatDataExtendModel chatDataExtendModel = new ChatDataExtendModel();
        chatDataExtendModel.setId(id);
        chatDataExtendModel.setDataId(dataId);
        chatDataExtendModel.setExtendData(JSONObject.toJSONString(data));
        chatDataExtendModel.setType(DataAnalysisServiceEnum.ADD.getType());
        chatDataExtendModel.setCreatedDate(new Date());
        ChatDataExtendMapper.insert(chatDataExtendModel);
    }


    /**
     * Needs drillDownId, the record id returned by checkAnalysisCondition, and index, one of the
     * entry keys from that call's index lists. Loads the stored entry, adds the previous DSL,
     * query text and merged search context, builds the question and returns that entry map with
     * the extra keys.
     */
    public Map<String, Object> getADrillDownParams(Map<String, Object> dirllDownMap) {
        String drillDownId = dirllDownMap.get("drillDownId").toString();
        String index = dirllDownMap.get("index").toString();

        ChatDataExtendModel chatDataExtendModel = ChatDataExtendMapper.queryChatDataId(Long.parseLong(drillDownId));


        // Reloads the chat data the record was built from, using the dataId written by
        // saveExtendData.
        ChatDataModel currentDataModel = ChatDataMapper.queryChatData(null, chatDataExtendModel.getDataId());
        SearchData searchData = JSONObject.parseObject(currentDataModel.getSearchData(), SearchData.class);

        // The date comes from the first DATE column when one exists; only when there is no such
        // column is the first DATE filter looked up.
        Field dateField = searchData.getFields().stream()
                .filter(searchFilter -> "DATE".equals(searchFilter.getFieldType()))
                .findFirst().orElse(null);
        SearchFilter dateFilter = null;
        if (dateField == null) {
            dateFilter = searchData.getFilters().stream()
                    .filter(searchFilter -> "DATE".equals(searchFilter.getFieldType()))
                    .findFirst().orElse(null);
        }


        //获取维度值
        List<SearchFilter> fieldFilter = searchData.getFilters();

        List<String> fieldFilterNameList = new ArrayList<>(16);
        List<String> fieldDimensionNameList = new ArrayList<>(16);

        // Every filter name feeds the exclusion list, while only non-metric filter names seed the
        // dimension list that is sent back.
        for (SearchFilter filter : fieldFilter) {
            fieldFilterNameList.add(filter.getFieldName());
            if (!filter.getMetric()) {
                fieldDimensionNameList.add(filter.getFieldName());
            }
        }


        String dsl = JSONObject.parseObject(currentDataModel.getOrmParamVO()).get("dsl").toString();
        String requestId = JSONObject.parseObject(currentDataModel.getOrmParamVO()).get("requestId").toString();//orm参数

        String query = AgentMapper.getQueryContent(requestId);//sql_query

        // Entries are looked up by integer key, the same key they were stored under.
        Map<Object, Map> extendData = JSONObject.parseObject(chatDataExtendModel.getExtendData(), Map.class);
        extendData.get(Integer.parseInt(index)).get("field");
        Object dimensionData = extendData.get(Integer.parseInt(index)).get(DIMENSION_DATA);//获取维度行-{a:1,b:2}
        Map<String, String> dimensionDataMap = new HashMap<>();

        // Converts the row dimension values to strings, with null becoming an empty string; if the
        // stored value is not a JSONObject, the map stays empty.
        if (dimensionData instanceof JSONObject) {
            JSONObject jsonObject = (JSONObject) dimensionData;
            for (Map.Entry<String, Object> entry : jsonObject.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                // 将 value 转换为字符串，如果 value 为 null 则设置为空字符串
                dimensionDataMap.put(key, value != null ? value.toString() : "");
            }
        }
        Map<String, Object> extendDataInfo = extendData.get(Integer.parseInt(index));

        // Position of the source row in searchData values, used below to read that row's date
        // cell.
        String rowIndex = extendDataInfo.get(ROW_INDEX).toString();//行索引

        // The code is only read when a DATE field exists; otherwise the DATE filter, if any, is used.
        String dateFieldCode = dateField != null ? dateField.getFieldCode() : null;//时间筛选值code

        List<Map<String, String>> lastSearchData = new ArrayList<>(16);


        Map<String, String> metricMap = new HashMap<>(16);
        // The metric is named by the stored field's showName, which also drives the datasource
        // lookup below.
        String metricName = JSONObject.parseObject(extendDataInfo.get("field").toString()).get("showName").toString(); // 指标名称
        // The stored field must carry showName, which is read with toString. A missing value becomes an empty string.
        String metricValue = Objects.toString(JSONObject.parseObject(extendDataInfo.get("field").toString()).get("value"), ""); //指标值
        metricMap.put(metricName, metricValue);
        lastSearchData.add(metricMap);


        String fieldDateName = (dateField != null) ? dateField.getFieldName() : null;
        List<Object> dateVals = null;
        if (dateField != null) {
            // Date column case: the drilled row's date value, wrapped in a one-item list so that
            // both cases read item 0.
            Object value = searchData.getValues().get(Integer.parseInt(rowIndex)).get(dateFieldCode);
            dateVals = Lists.newArrayList(value);
        } else if (dateFilter != null) {
            // Filter case: the filter's stored value list, of which only the first value is used.
            dateVals = dateFilter.getValue();
        }
        Map<String, String> dataTime = new HashMap<>(16);
        if (dateVals != null) {
            // Only the first date value is kept.
            dataTime.put(fieldDateName, dateVals.get(0).toString());//获取时间筛选值日期
        }
        // The date map is added even when empty, so lastSearchData always holds the metric map
        // followed by the date map.
        lastSearchData.add(dataTime);

        Long bizId = Long.parseLong(JSONObject.parseObject(currentDataModel.getOrmParamVO()).get("bizId").toString());
        //可以作为下钻维度的维度编码
        String agentDrillDownDimension = AgentMapper.getAgentDrillDownDimension(bizId);

        List<DimensionTreeInfo> dimensionTreeInfos = new ArrayList<>(16);
        //维度树名称数据
        dimensionTreeInfos = AgentMapper.getDimensionTreeInfo(bizId);

        //可以作为下钻维度的维度编码list
        List<String> drillDownDimensionCode = stringToList(agentDrillDownDimension);
        //没用的筛选维度
        List<String> noUsefulParentDimensionNameList = getAllAncestors(dimensionTreeInfos, fieldFilterNameList);

        // Same candidate search as in checkAnalysisCondition, here for the single metric named by
        // showName.
        List<Long> datasourceIdList = AgentMapper.getMetricConDimensionName(bizId, metricName);

        List<Map<String, String>> dimensionNameList = new ArrayList<>(16);

        // 创建一个Set用于去重，元素类型为Map<String, String>
        Set<Map<String, String>> uniqueDimensionNames = new HashSet<>();

        // 遍历getMetricConDimensionName返回的datasourceId列表，调用getDimensionNameByDatasourceId获取维度名称列表
        for (Long datasourceId : datasourceIdList) {
            List<Map<String, String>> names = AgentMapper.getDimensionNameByDatasourceId(datasourceId);
            // 将获取到的维度名称列表添加到Set集合中去重
            if (names != null && !names.isEmpty()) {
                uniqueDimensionNames.addAll(names);
            }
        }
        // 将去重后的Set转换为List存入dimensionNameList
        dimensionNameList.addAll(uniqueDimensionNames);

        //和drillDownDimensionList取交集
        List<String> matchedDimensionNames = new ArrayList<>();
        // Reads only the first entry of each map: its value is tested against the configured codes
        // and its key is kept as the dimension name.
        for (Map<String, String> map : dimensionNameList) {
            String value = map.values().iterator().next();
            // 检查 value 是否在 drillDownDimensionCode 列表中
            if (drillDownDimensionCode.contains(value)) {
                // 如果在，获取 key并添加到 matchedDimensionNames 列表中
                String key = map.keySet().iterator().next();
                matchedDimensionNames.add(key);
            }
        }

        // Dimension list sent back: the non-metric filter names, followed by the matched names
        // that are neither already listed nor excluded.
        List<String> extractInfoDimension = new ArrayList<>(16);//要提取信息维度
        //处理维度值
        extractInfoDimension.addAll(fieldDimensionNameList);

        //取差集

        List<String> additionalDimensions = matchedDimensionNames.stream()
                .filter(name -> !extractInfoDimension.contains(name))
                .collect(Collectors.toList());

        Set<String> noUsefulDimensionNameSet = new LinkedHashSet<>();
        //没用的需要删除的父维度
        noUsefulDimensionNameSet.addAll(noUsefulParentDimensionNameList);
        //没用的需要删除筛选维度
        noUsefulDimensionNameSet.addAll(fieldFilterNameList);
        List<String> noUsefulDimensionName = new ArrayList<>(noUsefulDimensionNameSet);

        //处理过滤后的维度列表，过滤掉不要的维度（字符串匹配）
        List<String> filterUserDimensionNameList = additionalDimensions.stream()
                .filter(f -> !noUsefulDimensionName.contains(f))
                .collect(Collectors.toList());

        // Example: filters region and product, matched names region, city and country, where
        // country is an ancestor of region, give region, product, city.
        extractInfoDimension.addAll(filterUserDimensionNameList);


        // 1. 将lastSearchData中的所有map合并到第一个map中
        Map<String, String> mergedMap = new HashMap<>();
        // The metric entry goes in first and then the date; a later map overwrites an equal key,
        // and row dimension values only fill keys that are still absent.
        for (Map<String, String> map : lastSearchData) {
            mergedMap.putAll(map);
        }

        // 2. 将dimensionDataMap中的所有数据添加到mergedMap中，保留原有的数据
        for (Map.Entry<String, String> entry : dimensionDataMap.entrySet()) {
            // 使用putIfAbsent方法，确保不会覆盖已存在的键
            mergedMap.putIfAbsent(entry.getKey(), entry.getValue());
        }

        // 3. 将mergedMap放入一个新的list中（如果需要保持结构为List<Map<String, String>>）
        List<Map<String, String>> mergedList = new ArrayList<>();
        mergedList.add(mergedMap);

        /*
            拼接提问内容
            日期、维度、指标
         */
        String rawDate = "";
        // The date is read only from the literal key 日期; a date stored under any other field name
        // leaves rawDate empty, so no date text is added.
        if (mergedList.get(0).get("日期") != null && !mergedList.get(0).get("日期").isEmpty()) {
            rawDate = mergedList.get(0).get("日期");
        }
        String dateTimeDirllDown = formatDateString(rawDate);


        StringBuilder dimensionValueStringBuilder = new StringBuilder();
        // Concatenates the row's dimension values with no separator, skipping the 日期 key; HashMap
        // iteration order decides the sequence.
        for (Map.Entry<String, String> entry : dimensionDataMap.entrySet()) {
            if (!"日期".equals(entry.getKey())) {
                dimensionValueStringBuilder.append(entry.getValue());
            }
        }

        String dimensionValueString = dimensionValueStringBuilder.toString();

        Map<String, Object> extenInfo = new HashMap<>(16);
        // extra carries the dimension list and the field as JSON strings nested inside another
        // JSON string.
        extenInfo.put("dimension_list", JSONObject.toJSONString(extractInfoDimension));
        extenInfo.put("field", JSONObject.toJSONString(extendDataInfo.get("field")));

        extendDataInfo.put("extra", JSONObject.toJSONString(extenInfo));
        extendDataInfo.put("lastDsl", dsl);
        extendDataInfo.put("lastSearchData", JSONObject.toJSONString(mergedList));
        extendDataInfo.put("lastQuery", query);

        // Question layout: 对 + dimension values + formatted date + 的 + metric showName + 进行构成分析;
        // with one dimension value X, no date and showName Y it reads 对X的Y进行构成分析.
        String drillDownQuery = "对" + dimensionValueString + dateTimeDirllDown + "的" + JSONObject.parseObject(extendDataInfo.get("field").toString()).get("showName") + "进行构成分析";

        extendDataInfo.put("question", drillDownQuery);
        extendDataInfo.put("index", index);
        extendDataInfo.put("analysisDataId", currentDataModel.getId());
        extendDataInfo.put("analysisType", DataAnalysisServiceEnum.ADD.getType());

        // The returned map is the stored entry itself, so it still carries rowIndex, field and
        // dimensionData next to the added keys.
        return extendDataInfo;
    }


    /**
     * 将逗号分隔的字符串转换为字符串列表。
     *
     * @param input 输入的逗号分隔字符串
     * @return 包含分割后字符串的列表
     */
    public static List<String> stringToList(String input) {
        // 处理空字符串或null的情况
        if (input == null || input.trim().isEmpty()) {
            // Returns an immutable empty list for null or blank input; for " a, ,b " the result is
            // [a, b].
            return Collections.emptyList();
        }

        // 按逗号分割字符串，去除前后空格
        return Arrays.stream(input.split(","))
                .map(String::trim) // 去除每个元素的前后空格
                .filter(s -> !s.isEmpty()) // 过滤掉空字符串（例如连续逗号导致的空元素）
                .collect(Collectors.toList());
    }

    /**
     * 从SQL的FILTER部分（AGGREGATE之前）提取出现过的指定字段
     *
     * @param sql SQL字符串
     * @param fieldFilterNameList 要检查的字段名称列表
     * @return 在FILTER部分中出现的字段名称列表
     */
    public static List<String> extractFilterDimensions(String sql, List<String> fieldFilterNameList) {
        // Returns the given names that occur in the text between the first FILTER and the first
        // AGGREGATE after it, in fieldFilterNameList order; the result is empty when either input
        // is empty or FILTER is absent.
        List<String> result = new ArrayList<>();

        if (sql == null || sql.isEmpty() || fieldFilterNameList == null || fieldFilterNameList.isEmpty()) {
            return result;
        }

        // 提取FILTER部分
        String filterPart = sql.contains("FILTER") ?
                sql.substring(sql.indexOf("FILTER")) : "";

        if (filterPart.isEmpty()) {
            return result;
        }

        // 只保留AGGREGATE之前的过滤条件部分
        String filterCondition = filterPart.contains("AGGREGATE") ?
                filterPart.substring(0, filterPart.indexOf("AGGREGATE")).trim() :
                filterPart.trim();

        // 检查每个指定字段是否在过滤条件中
        for (String fieldName : fieldFilterNameList) {
            // 简单检查：是否在过滤条件中出现（作为独立单词）
            String regex = "\\b" + Pattern.quote(fieldName) + "\\b";
            // Pattern.quote makes the name literal, and the \b anchors stop it from matching
            // inside a longer word; the FILTER and AGGREGATE keyword searches are case-sensitive.
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(filterCondition);

            if (matcher.find()) {
                result.add(fieldName);
            }
        }

        return result;
    }


    @Override
    public Map<String, Object> checkAnalysisCondition(ChatDataModel chatDataModel) {
        // Returns an immutable empty map; this variant performs no check.
        return Collections.emptyMap();
    }


    /**
     * True only for a Number equal to zero as a double, so 0, 0L, 0.0 and -0.0 all count; null and
     * non-numbers give false.
     */
    private boolean isZero(Object value) {
        if (value == null) {
            return false;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() == 0;
        }
        return false;
    }


    /**
     * Turns yyyy-MM-dd, yyyy-MM or yyyy input into Chinese date text without leading zeros, so a
     * month of 03 becomes 3月. Blank input gives an empty string, and any other shape is returned
     * unchanged.
     */
    private String formatDateString(String dateStr) {
        if (dateStr == null || dateStr.trim().isEmpty()) {
            return "";
        }

        try {
            // 尝试解析为完整日期 (ISO-8601 标准格式)
            if (dateStr.matches("\\d{4}-\\d{2}-\\d{2}")) {
                // A string of the right shape but an impossible value, such as month 13, throws
                // here and falls through to the unchanged return.
                LocalDate date = LocalDate.parse(dateStr);
                return date.format(DateTimeFormatter.ofPattern("yyyy年M月d日"));
            }

            // 尝试解析为日期月份
            if (dateStr.matches("\\d{4}-\\d{2}")) {
                YearMonth ym = YearMonth.parse(dateStr);
                return ym.format(DateTimeFormatter.ofPattern("yyyy年M月"));
            }

            // 尝试解析为日期年
            if (dateStr.matches("\\d{4}")) {
                return dateStr + "年";
            }

        } catch (Exception e) {
            // 解析失败
        }

        // 默认返回原字符串
        return dateStr;
    }




    /**
     * 从树结构列表中提取层级关系，返回一个Map，其中key是每个node，value是其所有子层级的node列表。
     * 子层级包括该node的所有下级节点（递归地）。
     *
     * @param nodes 树结构的节点列表
     * @return 包含每个node及其所有子层级node的Map
     */
    public static Map<String, List<String>> parseToMap(List<DimensionTreeInfo> nodes) {
        // Maps each node name to every name below it, depth first, without the node itself; a
        // later node with the same name replaces an earlier node's entry. Example: A, B under A
        // and C under B give A→[B, C], B→[C], C→[].
        if (nodes == null || nodes.isEmpty()) {
            return new HashMap<>();
        }

        // 1. 构建一个以ID为key的Map，方便快速查找节点
        Map<Long, DimensionTreeInfo> nodeMap = new HashMap<>();
        for (DimensionTreeInfo node : nodes) {
            nodeMap.put(node.getFentryid(), node);
        }

        // 2. 构建父节点到子节点列表的映射
        Map<Long, List<DimensionTreeInfo>> childrenMap = new HashMap<>();
        for (DimensionTreeInfo node : nodes) {
            Long parentId = node.getFparententryid();
            if (parentId != null) {
                // Nodes without a parent id are roots and are never listed as anyone's child.
                childrenMap.computeIfAbsent(parentId, k -> new ArrayList<>()).add(node);
            }
        }

        // 3. 为每个node递归收集所有子层级的node
        Map<String, List<String>> result = new LinkedHashMap<>();

        for (DimensionTreeInfo node : nodes) {
            Set<String> descendants = new LinkedHashSet<>();
            collectDescendants(node.getFentryid(), childrenMap, nodeMap, descendants);
            result.put(node.getFdimensiontreename(), new ArrayList<>(descendants));
        }

        return result;
    }

    /**
     * 递归收集所有子层级node的名称
     */
    private static void collectDescendants(
            Long currentId,
            Map<Long, List<DimensionTreeInfo>> childrenMap,
            Map<Long, DimensionTreeInfo> nodeMap,
            Set<String> collected) {

        // Walks down from currentId depth first; the parent links must contain no cycle, or the
        // recursion does not end. The LinkedHashSet keeps discovery order and skips repeated
        // names.
        List<DimensionTreeInfo> children = childrenMap.get(currentId);
        if (children == null) {
            return;
        }

        for (DimensionTreeInfo child : children) {
            // 收集当前子节点名称
            collected.add(child.getFdimensiontreename());
            collectDescendants(child.getFentryid(), childrenMap, nodeMap, collected);
        }
    }



    /**
     * Keeps each selected name that is not a descendant of another selected name, in selected
     * order. With the tree A→B→C, selected [C, A] gives [A]; names missing from resultMap are
     * never treated as ancestors.
     */
    public static List<String> filterTopLevelNodes(Map<String, List<String>> resultMap, List<String> selected) {
        if (selected == null || selected.isEmpty()) {
            return new ArrayList<>();
        }

        // 将selected转换为Set
        Set<String> selectedSet = new HashSet<>(selected);
        List<String> result = new ArrayList<>();

        for (String node : selected) {
            boolean isDescendantOfAnother = false;

            // 检查当前node是否是另一个node的子层级
            for (String candidateAncestor : selectedSet) {
                // 跳过自身比较
                if (candidateAncestor.equals(node)) {
                    continue;
                }

                // 检查candidateAncestor的子层级是否包含当前node
                List<String> descendantsOfCandidate = resultMap.get(candidateAncestor);
                if (descendantsOfCandidate != null && descendantsOfCandidate.contains(node)) {
                    isDescendantOfAnother = true;
                    break;
                }
            }

            // 如果不是其他node的子层级，则加入结果
            if (!isDescendantOfAnother) {
                result.add(node);
            }
        }

        return result;
    }

    /**
     * 获取传入node的所有子层级（不包含自己）
     *
     * @param resultMap       层级关系Map
     * @param selectedParents 要获取子层级的父node列表
     * @return 所有子层级node的集合（不包含父node本身）
     */
    public static List<String> getAllDescendants(Map<String, List<String>> resultMap,
                                                 List<String> selectedParents) {
        // Union of the descendant lists of the given names, in order of first appearance with
        // duplicates dropped; with A→B→C, [A, B] gives [B, C], so a given name appears when it
        // lies under another given name.
        if (selectedParents == null || selectedParents.isEmpty()) {
            return new ArrayList<>();
        }

        // 使用LinkedHashSet来自动去重并保持插入顺序
        Set<String> allDescendants = new LinkedHashSet<>();

        for (String parentName : selectedParents) {
            if (resultMap.containsKey(parentName)) {
                List<String> descendants = resultMap.get(parentName);
                if (descendants != null) {
                    allDescendants.addAll(descendants);
                }
            }
        }

        // 转换为List返回
        return new ArrayList<>(allDescendants);
    }

    /**
     * 查找指定ID的父维度
     */
    private DimensionTreeInfo findParentDimension(List<DimensionTreeInfo> dimensionTreeInfos, Long parentId) {
        // Linear search that returns the first node whose entry id equals parentId, or null.
        if (dimensionTreeInfos == null || parentId == null) {
            return null;
        }

        for (DimensionTreeInfo info : dimensionTreeInfos) {
            if (info.getFentryid() != null && info.getFentryid().equals(parentId)) {
                return info;
            }
        }

        return null;
    }


    /**
     * 处理维度树，确保所有父维度都被包括在内
     *
     * @param dimensionTreeInfos 维度树信息
     * @param dslDimensionNameList DSL中包含的维度名称列表
     * @return 处理后的维度名称列表
     */
    private List<String> processDimensionTree(List<DimensionTreeInfo> dimensionTreeInfos, List<String> dslDimensionNameList) {
        // Returns the input list itself when either argument is null; otherwise it returns the
        // names plus all their ancestors, in HashSet order. A name that matches several tree nodes
        // adds the ancestors of each.
        if (dimensionTreeInfos == null || dslDimensionNameList == null) {
            return dslDimensionNameList;
        }

        // 创建结果集合
        Set<String> result = new HashSet<>(dslDimensionNameList);

        // 对于每个维度，尝试添加其父维度
        for (String dimensionName : dslDimensionNameList) {
            for (DimensionTreeInfo dimensionTreeInfo : dimensionTreeInfos) {
                if (dimensionName.equals(dimensionTreeInfo.getFdimensiontreename())) {
                    addParentDimensions(dimensionTreeInfos, dimensionTreeInfo, result);
                }
            }
        }

        return new ArrayList<>(result);
    }

    /**
     * 递归添加父维度
     *
     * @param dimensionTreeInfos 维度树信息
     * @param dimensionTreeInfo 当前维度信息
     * @param result 结果集合
     */
    private void addParentDimensions(List<DimensionTreeInfo> dimensionTreeInfos, DimensionTreeInfo dimensionTreeInfo, Set<String> result) {
        // 如果当前维度有父ID，尝试添加父维度
        if (dimensionTreeInfo.getFparententryid() != null) {
            // 查找父维度信息
            DimensionTreeInfo parent = findParentDimension(dimensionTreeInfos, dimensionTreeInfo.getFparententryid());

            // Climbs one parent per call and stops at a null parent id or at an id not found in
            // the list.
            if (parent != null) {
                // 添加父维度名称
                result.add(parent.getFdimensiontreename());

                // 递归处理父维度的父维度
                addParentDimensions(dimensionTreeInfos, parent, result);
            }
        }
    }


    /**
     * 从SQL中提取非EVERY类型的维度字段名称
     * 只提取等号(=)条件中值不为EVERY的字段，支持换行和任意空格
     *
     * @param sql SQL字符串
     * @return 非EVERY类型的维度字段名称列表
     */
    public static List<String> extractNonEveryDimensions(String sql) {
        // Example: the WHERE clause region = 'EAST' AND yr='every' gives [region], because the
        // EVERY check ignores case. By default \w covers only ASCII letters, digits and
        // underscore, so the captured name is the ASCII run just before the =.
        List<String> result = new ArrayList<>();

        if (sql == null || sql.trim().isEmpty()) {
            return result;
        }

        // 提取WHERE子句
        String whereClause = extractWhereClause(sql);
        if (whereClause == null || whereClause.trim().isEmpty()) {
            return result;
        }

        // 使用更灵活的正则表达式匹配模式，支持各种空格格式
        // 匹配格式：字段名 = '值' 或 字段名=\n'值' 等
        Pattern pattern = Pattern.compile("(\\w+)\\s*=\\s*'([^']*)'");
        Matcher matcher = pattern.matcher(whereClause);

        while (matcher.find()) {
            String dimensionCode = matcher.group(1); // 字段名
            String value = matcher.group(2);         // 字段值

            // 只添加值不为EVERY的字段
            if (!"EVERY".equalsIgnoreCase(value)) {
                result.add(dimensionCode);
            }
        }

        return result;
    }

    /**
     * 提取SQL中的WHERE子句
     *
     * @param sql SQL字符串
     * @return WHERE子句内容
     */
    private static String extractWhereClause(String sql) {
        if (sql == null || sql.trim().isEmpty()) {
            return null;
        }

        // 查找WHERE子句的位置（忽略大小写）
        int whereIndex = sql.toLowerCase().indexOf(" where ");
        // " where " must have a space on both sides, so a WHERE preceded by a line break is not
        // found and null is returned.
        if (whereIndex == -1) {
            return null; // 没有WHERE子句
        }

        // 查找ORDER BY子句的位置（如果有）
        int orderIndex = sql.toLowerCase().indexOf(" order by ");
        // Without ORDER BY the clause runs to the end of the text; indexes found in the lowercase
        // copy are applied to the original text, so the clause keeps its case. Example: select *
        // from t where a='x' order by b gives a='x'.
        if (orderIndex == -1) {
            orderIndex = sql.length(); // 没有ORDER BY，使用到SQL末尾
        }

        // 提取WHERE和ORDER BY之间的部分
        return sql.substring(whereIndex + " where ".length(), orderIndex).trim();
    }

    /**
     * 获取所有选定节点的全部父节点
     *
     * @param allNodes 所有节点列表
     * @param selectedNodes 选定的节点名称列表
     * @return 所有选定节点的父节点名称列表
     */
    public static List<String> getAllAncestors(List<DimensionTreeInfo> allNodes, List<String> selectedNodes) {
        // Returns the ancestor names of the selected nodes, nearest parent first for each node;
        // with A→B→C, [C] gives [B, A]. Unknown names are skipped, and a selected node is included
        // only if it is an ancestor of another selected node.
        if (selectedNodes == null || selectedNodes.isEmpty()) {
            return new ArrayList<>();
        }

        if (allNodes == null) {
            return new ArrayList<>();
        }

        // 创建节点名称到ID和ID到父ID的映射
        Map<String, Long> nameToEntryId = new HashMap<>(16);  // 存储节点名称到ID的映射
        Map<Long, String> entryIdToName = new HashMap<>(16);  // 存储ID到节点名称的映射
        Map<Long, Long> entryIdToParentId = new HashMap<>(16); // 存储ID到父ID的映射

        // 初始化映射
        for (DimensionTreeInfo node : allNodes) {
            Long id = node.getFentryid();
            // A repeated name keeps the id of its last node.
            nameToEntryId.put(node.getFdimensiontreename(), id);
            entryIdToName.put(id, node.getFdimensiontreename());
            entryIdToParentId.put(id, node.getFparententryid());
        }

        // 使用Set避免重复
        Set<String> ancestors = new LinkedHashSet<>();

        // 遍历每个选定的节点
        for (String nodeName : selectedNodes) {
            Long currentId = nameToEntryId.get(nodeName);
            if (currentId == null) {
                // 如果节点名称不存在，跳过
                continue;
            }

            // 向上遍历所有父节点
            Long parentId = entryIdToParentId.get(currentId);
            // Stops at a root, where the parent id is null, or at a parent id that has no node.
            while (parentId != null) {
                String parentName = entryIdToName.get(parentId);
                if (parentName == null) {
                    break; // 找不到父节点名称，退出循环
                }
                ancestors.add(parentName);
                parentId = entryIdToParentId.get(parentId);
            }
        }

        return new ArrayList<>(ancestors);
    }
}
