/*
 * Adds follow-up analysis offers to a chat answer held in a GenerateParamVO: a prediction
 * operation, attribution extras and per-cell drill-down links. The two addPredictAnalysis
 * overloads check a config switch and the request tag, ask TPredictAnalysisService whether the
 * chat data qualifies, and build the prediction question from the first chart data set.
 * addAttributionOrDrillDown loads the stored chat data, runs the attribution check, then builds
 * drill-down links whose payloads are collected in a map keyed by link index and saved as one
 * extend record tied to the chat data. The date helpers turn date strings into Chinese year, month
 * and day labels used inside those questions.
 */
package kd.ai.chatbi.service.datanalysis.show;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.ai.chatbi.common.config.ChatBiConfig;
import kd.ai.chatbi.common.cons.CBIConstant;
import kd.ai.chatbi.common.entity.ChatDataExtendModel;
import kd.ai.chatbi.common.entity.ChatDataModel;
import kd.ai.chatbi.common.entity.Field;
import kd.ai.chatbi.common.entity.SearchData;
import kd.ai.chatbi.common.entity.SearchFilter;
import kd.ai.chatbi.common.enums.DataAnalysisServiceEnum;
import kd.ai.chatbi.common.utils.MapUtils;
import kd.ai.chatbi.common.utils.StringUtils;
import kd.ai.chatbi.common.vo.GenerateParamVO;
import kd.ai.chatbi.common.vo.ORMParamVO;
import kd.ai.chatbi.dao.ChatDataExtendMapper;
import kd.ai.chatbi.dao.ChatDataMapper;
import kd.ai.chatbi.service.ORMService;
import kd.ai.chatbi.service.datanalysis.impl.topic.TAttributionAnalysisService;
import kd.ai.chatbi.service.datanalysis.impl.topic.TPredictAnalysisService;
import kd.ai.chatbi.servicehelper.ServiceFactory;
import kd.bos.db.DB;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.util.CollectionUtils;

public class TopicShow {
    private static final Log log = LogFactory.getLog(TopicShow.class);

    public static void addPredictAnalysis(GenerateParamVO param) {
        // The switch defaults to "true", so prediction stays off unless the config value parses to
        // false.
        if (Boolean.parseBoolean(ChatBiConfig.getConfigValue("cbi_not_enabled_predict_analysis", "true"))) {
            return;
        }
        log.info("addPredictAnalysis-params:{}", JSONObject.toJSONString(param));
        try {
            // Long.parseLong throws on a missing or non-numeric data id; the outer catch logs it
            // and the answer is returned without a prediction operation.
            ChatDataModel chatDataModel = ChatDataMapper.queryChatData(null, Long.parseLong(param.getDataId()));
            try {
                // Prediction is skipped only when the tag carries isEnabledPrediction with a value
                // other than Boolean.TRUE; a missing tag or missing key leaves it enabled. A
                // String "true" counts as not TRUE and also skips.
                if (param.getTag() != null && param.getTag().get("isEnabledPrediction") != null && !Boolean.TRUE.equals(
                        param.getTag().get("isEnabledPrediction"))) {
                    return;
                }
                TPredictAnalysisService predictService =
                        (TPredictAnalysisService) ServiceFactory.getService("TPredictAnalysisService");
                Map<String, Object> predictCondition = predictService.checkAnalysisCondition(chatDataModel);
                // A null condition means the data does not qualify, so no operation is added and
                // param is left unchanged.
                if (predictCondition != null) {
                    Map<String, String> extra =
                            MapUtils.of("analysisType", DataAnalysisServiceEnum.TDP.getType(), "analysisDataId",
                                    String.valueOf(param.getDataId()));
                    // Source fields are read from the model before it is reloaded on the next
                    // line, and they are what buildPredictQuestion matches filter codes against.
                    List<Field> serviceFields = chatDataModel.getSourceFields();
                    chatDataModel = ChatDataMapper.queryChatData(null, Long.parseLong(param.getDataId()));
                    // setOperations replaces any operations already on param with this single
                    // prediction entry, which carries the TDP type and the data id in extra.
                    param.setOperations(Lists.newArrayList(
                            MapUtils.of("text", "预测分析", "question",
                                    buildPredictQuestion(param, chatDataModel, serviceFields), "extra", extra)));
                }
            } catch (Exception e) {
                log.error("addPredictAnalysis-error:{}", e.getMessage(), e);
            }
        } catch (Exception e) {
            log.error("addPredictAnalysis-init-error:{}", e.getMessage(), e);
        }
    }

    /**
     * Same gating as the other overload, but the condition is checked against the model the caller
     * passes in. The question is built by agentPredictQuestion from the returned condition map,
     * not from the source fields.
     */
    public static void addPredictAnalysis(GenerateParamVO param, ChatDataModel chatDataModel) {
        if (Boolean.parseBoolean(ChatBiConfig.getConfigValue("cbi_not_enabled_predict_analysis", "true"))) {
            return;
        }
        log.info("addPredictAnalysis-params:{}", JSONObject.toJSONString(param));
        try {
            try {
                if (param.getTag() != null && param.getTag().get("isEnabledPrediction") != null && !Boolean.TRUE.equals(
                        param.getTag().get("isEnabledPrediction"))) {
                    return;
                }
                TPredictAnalysisService predictService =
                        (TPredictAnalysisService) ServiceFactory.getService("TPredictAnalysisService");
                Map<String, Object> predictCondition = predictService.checkAnalysisCondition(chatDataModel);
                if (predictCondition != null) {
                    Map<String, String> extra =
                            MapUtils.of("analysisType", DataAnalysisServiceEnum.TDP.getType(), "analysisDataId",
                                    String.valueOf(param.getDataId()));
                    chatDataModel = ChatDataMapper.queryChatData(null, Long.parseLong(param.getDataId()));
                    param.setOperations(Lists.newArrayList(
                            MapUtils.of("text", "预测分析", "question",
                                    agentPredictQuestion(param, chatDataModel, predictCondition), "extra", extra)));
                }
            } catch (Exception e) {
                log.error("addPredictAnalysis-error:{}", e.getMessage(), e);
            }
        } catch (Exception e) {
            log.error("addPredictAnalysis-init-error:{}", e.getMessage(), e);
        }
    }

    /**
     * Builds the question from the first chart data set as time range, then dimension values of
     * the first row, then the first metric name. Example: MONTH granularity, dataList starting
     * "2023-01", predictDates ending "2023-06", dimension value "East", metric "Sales" gives
     * "2023年01月-2023年06月East的Sales预测趋势". When fields or rows are missing, or there is no metric, a
     * fixed message is returned instead.
     */
    private static String agentPredictQuestion(GenerateParamVO paramVO, ChatDataModel chatDataModel,
                                               Map<String, Object> predictCondition) {
        SearchData searchData = paramVO.getChartData().get(0);
        List<Field> fields = searchData.getFields();

        List<Map<String, Object>> values = searchData.getValues();
        if (fields == null || fields.isEmpty() || values == null || values.isEmpty()) {
            return "预测分析条件不足，无法生成问题";
        }

        // Dimensions are non-metric fields other than DATE; the date is expressed through the time
        // range instead.
        List<Field> dimensionFields = fields.stream().filter(field -> !field.getMetric()).filter(
                field -> !"DATE".equals(field.getFieldType())).collect(Collectors.toList());

        List<Field> metricFields = fields.stream().filter(Field::getMetric).collect(Collectors.toList());
        if (metricFields.isEmpty()) {
            return "没有可预测的指标字段，无法生成预测问题";
        }

        Map<String, Object> firstRow = values.get(0);

        // A dimension missing from the first row yields " ". With no dimension fields the list is
        // exactly [" "], which the check further down treats as a marker to leave out the
        // dimension part.
        List<String> dimensionValues = dimensionFields.isEmpty() ? Collections.singletonList(" ") : dimensionFields.stream()
                .map(field -> firstRow.getOrDefault(field.getFieldCode(), " ").toString())
                .collect(Collectors.toList());
        if (dimensionValues.isEmpty()) {
            dimensionValues = Collections.singletonList(" ");
        }

        StringBuilder question = new StringBuilder();

        Object oldTime = predictCondition.get("dataList");
        // dateGranularity must be present in the condition map; a missing value throws, and the
        // caller's catch drops the prediction.
        String dateGranularity = predictCondition.get("dateGranularity").toString();
        // 格式化时间周期，格式化为“2023年05月”这种样式
        String startTime = "";
        String endTime = "";
        if (oldTime instanceof List<?>) {
            List<String> oldTimeList = (List<String>) oldTime;
            // Only the first historical date and the last predicted date are used, so the range
            // spans from the start of the known data to the end of the forecast.
            startTime = formatTimeToChinese(oldTimeList.get(0), dateGranularity);
        }
        Object predictDates = predictCondition.get("predictDates");
        if (predictDates instanceof List<?>) {
            List<String> predictDatesList = (List<String>) predictDates;
            endTime = formatTimeToChinese(predictDatesList.get(predictDatesList.size() - 1), dateGranularity);
        }
        // 拼接时间周期、指标、预测
        if (!"".equals(startTime) && !"".equals(endTime)) {
            question.append(String.join("-", startTime, endTime));
        }
        // A single dimension whose value is " " matches the marker and is left out, as with no
        // dimensions at all.
        if (!dimensionValues.equals(Collections.singletonList(" "))) {
            question.append(String.join("、", dimensionValues)).append("的");
        }
        String metricName = metricFields.get(0).getShowName();
        question.append(metricName).append("预测趋势");

        return question.toString();
    }

    /**
     * Builds the prediction question for the first overload. A filter value becomes a prefix only
     * when the recalled dimension text contains both that filter field's source show name and the
     * value itself. Example: filter Region=["East"], recall text mentioning "Region" and "East",
     * metric "Sales" gives "East的Sales预测".
     */
    private static String buildPredictQuestion(GenerateParamVO paramVO, ChatDataModel chatDataModel,
                                               List<Field> serviceFields) {
        SearchData searchData = paramVO.getChartData().get(0);

        ORMParamVO ormParamVO = JSONObject.parseObject(chatDataModel.getOrmParamVO(), ORMParamVO.class);
        String dimension = ormParamVO.getDimensionRecall();
        List<String> filterList = new ArrayList<>();
        List<SearchFilter> userDimList = new ArrayList<>();
        // 从问题中提取的字段也参与维度提取
        if (!"[\"\"]".equals(dimension)) {
            List<String> dimensionRecalls = JSONObject.parseObject(dimension, List.class);
            // Grouping by field code lets each filter find its source field; the first field under
            // a code supplies the show name.
            Map<String, List<Field>> fieldsMap =
                    serviceFields.stream().collect(Collectors.groupingBy(Field::getFieldCode));
            searchData.getFilters().forEach(searchFilter -> {
                dimensionRecalls.forEach(knowledgeVO -> {
                    List<Field> fields = fieldsMap.get(searchFilter.getFieldCode());
                    // Filters on fields absent from the source fields cannot be matched and are
                    // ignored.
                    if (fields == null) {
                        return;
                    }
                    String showName = fields.get(0).getShowName();
                    if (knowledgeVO.contains(showName)) {
                        searchFilter.getValue().forEach(condition -> {
                            if (StringUtil.isNotEmpty(condition.toString()) && knowledgeVO.contains(
                                    condition.toString())) {
                                filterList.add(condition.toString());
                                userDimList.add(searchFilter);
                            }
                        });
                    }
                });
            });
        }
        StringBuilder question = new StringBuilder();
        if (CollectionUtils.isNotEmpty(filterList)) {
            // Only the first matched value is used, even when several filters or values matched.
            String filters = filterList.get(0);
            question.append(filters).append("的");
        }
        // findFirst().get() throws when the chart data holds no metric field; the caller's catch
        // then leaves param without a prediction.
        question.append(
                        searchData.getFields().stream().filter(field -> field.getMetric()).findFirst().get().getShowName())
                .append("预测");
        return question.toString();
    }

    public static void addAttributionOrDrillDown(GenerateParamVO param) {
        log.info("addAttributionOrDrillDown-param:{}", JSONObject.toJSONString(param));
        // As with prediction, the switch defaults to "true", so both attribution and drill-down
        // are off unless configured false.
        if (Boolean.parseBoolean(ChatBiConfig.getConfigValue("cbi_not_enabled_attribution_drilldown", "true"))) {
            return;
        }
        try {
            ChatDataModel chatDataModel = ChatDataMapper.queryChatData(null, Long.parseLong(param.getDataId()));

            // The check uses the stored search data, not the chart data in param. Any field with
            // an aggregation method stops both attribution and drill-down.
            SearchData ssearchData = JSONObject.parseObject(chatDataModel.getSearchData(), SearchData.class);
            // 存在聚合函数则不做归因和下钻
            for (Field field : ssearchData.getFields()) {
                if (StringUtils.isNotBlank(field.getAggMethod())) {
                    log.info("聚合函数不归因下钻:{}", JSONObject.toJSONString(field));
                    return;
                }
            }

            try {
                log.info("addAttribution-start-dataId:{}", param.getDataId());
                // Attribution runs unless the tag explicitly sets isEnabledAttribution to
                // something other than Boolean.TRUE.
                if (param.getTag() == null || param.getTag().get("isEnabledAttribution") == null || Boolean.TRUE.equals(
                        param.getTag().get("isEnabledAttribution"))) {
                    // The stored search data is overwritten with the chart data being shown and
                    // the model is re-read, so the attribution check evaluates what the user sees.
                    // The drill-down below also works on this reloaded model.
                    ChatDataMapper.updateSearchChatData(chatDataModel.getId(), JSONObject.toJSONString(param.getChartData().get(0)));
                    chatDataModel = ChatDataMapper.queryChatData(null, chatDataModel.getId());
                    TAttributionAnalysisService dsService =
                            (TAttributionAnalysisService) ServiceFactory.getService("AttributionAnalysisService");
                    Map<String, Object> indexs = dsService.checkAnalysisCondition(chatDataModel);
                    // A non-null result is merged into param's extra; a failure here is only
                    // logged, and drill-down still runs in its own try block.
                    if (indexs != null) {
                        addExtra(param, indexs);
                    }
                }
            } catch (Exception e) {
                log.error("addAttribution-error:", e);
            }

            // 下钻
            try {
                // Drill-down is skipped only when isEnabledDrilldown is explicitly Boolean.FALSE.
                if (param.getTag() != null && Boolean.FALSE.equals(param.getTag().get("isEnabledDrilldown"))) {
                    return;
                }
                log.info("drilldown-start-dataId:{}", param.getDataId());
                // When the model has no data set id, ORMService is called on it with the
                // query-data flag off before the id is read for the dimension config below.
                if (chatDataModel.getDataSetId() == null) {
                    ORMService ormService = (ORMService) ServiceFactory.getService("ORMService");
                    chatDataModel.setQueryData(false);
                    ormService.queryAnslysisDataByDataSet(chatDataModel, null, false);
                }
                SearchData searchData = param.getChartData().get(0);
                String date = "{date}";
                Field dateField = searchData.getFields().stream().filter(field -> "DATE".equals(field.getFieldType())).findFirst().orElse(null);
                SearchFilter dateFfilter;
                boolean isDateValue;
                // Without a DATE column the date label comes once from the DATE filter's values
                // and is fixed in the template. With a DATE column, isDateValue makes
                // addDrillDownInfo fill in each row's own date through an "=" filter built from
                // that field.
                if (dateField == null) {
                    dateFfilter = new SearchFilter();
                    isDateValue = false;
                    List<Object> dates = null;
                    SearchFilter dateFilter = null;
                    for (SearchFilter searchFilter : searchData.getFilters()) {
                        if ("DATE".equals(searchFilter.getFieldType())) {
                            dates = searchFilter.getValue();
                            dateFilter = searchFilter;
                            break;
                        }
                    }
                    // 过滤器中不存在日期过滤条件，直接不显示下钻按钮
                    if (dateFilter == null) {
                        // Returning here means no data links, no drillDownId and no extend record
                        // for this answer.
                        return;
                    }
                    date = getDateShowName(dates, dateFilter);
                } else {
                    isDateValue = true;
                    dateFfilter = SearchFilter.convertSearchFilter(dateField);
                    dateFfilter.setOp("=");
                }
                // Template placeholders: %s is the date label (or "{date}" for per-row dates), []
                // the dimension value path and {} the metric name. Example: "2023年05月", "East",
                // "Sales" gives "请对2023年05月East的Sales做下钻分析".
                String userMsg = String.format("请对%s[]的{}做下钻分析", date);
                //每一行数据的维度字段->获取到值
                Map<String, List<Field>> dimFields  = searchData.getFields().stream().filter(field -> !field.getMetric())
                        .filter(field -> !"DATE".equals(field.getFieldType()))
                        .collect(Collectors.groupingBy(Field::getFieldCode));
                List<Map<String, Object>> valFields = searchData.getValues();

                List<List<String>> datalinks = new ArrayList<>(dimFields.size());
                List<String> dawnLinkFields = new ArrayList<>(dimFields.size());
                // Codes of dimensions allowed for drill-down for this data set.
                List<String> dims = getDrillDownDimConfig(chatDataModel.getDataSetId());

                // These tag values come from an earlier drill-down step; they carry the dimension
                // values and names already drilled, joined with "、".
                String parentDimeShowName = param.getTag() != null && param.getTag().get("drillDownParentDimValue") != null
                        ? param.getTag().get("drillDownParentDimValue").toString() : "";
                String parentDimeFiledShowName = param.getTag() != null && param.getTag().get("drillDownParentDimName") != null
                        ? param.getTag().get("drillDownParentDimName").toString() : "";
                Integer sourceRowIndex = param.getTag() != null && param.getTag().get("sourceRowIndex") != null ?
                        Integer.parseInt(param.getTag().get("sourceRowIndex").toString()) : null;

                String dataId = param.getDataId();
                Map<String, Object> chatDataExtends = new HashMap<>(10);
                // The link index is the current size of this list, so the first link gets "2" and
                // each call to addDrillDownInfo appends one element.
                List<Integer> indexs = Lists.newArrayList(0, 0);

                log.info("drilldown-getDataSetId:{}", chatDataModel.getDataSetId());
                if (dimFields != null && dimFields.size() > 0) {
                    // Dimension columns exist but the data set has no drill-down config, so the
                    // method stops without setting links or saving anything.
                    if (CollectionUtils.isEmpty(dims)) {
                        log.warn("drilldown-dimsconfig null!");
                        return;
                    }
                    log.warn("drilldown-dimsconfig:{}", JSONObject.toJSONString(dims));
                    List<List<String>> finalDatalinks = datalinks;
                    List<Integer> rowindexs = Lists.newArrayList();
                    // One datalinkList is added per dimension cell per row, not per row. Cells
                    // that cannot be drilled add an empty list, so the number of entries still
                    // follows the dimension cells of each row in its map order.
                    valFields.forEach(stringObjectMap -> {
                        Integer rowindex = rowindexs.size();
                        stringObjectMap.forEach((s, o) -> {
                            if (dimFields.get(s) != null) {
                                Field field = dimFields.get(s).get(0);
                                List<String> datalinkList = new ArrayList<>(searchData.getFields().size());
                                // 末级维度才能继续下钻，上一级维度的值不能再出现
                                if (dims.contains(s) && !parentDimeFiledShowName.contains(field.getShowName())) {
                                    dawnLinkFields.add(s);
                                    searchData.getFields().stream().forEach(field1 -> {
                                        // 只有指标字段才需要生成下钻链接
                                        if (field1.getMetric()) {
                                            // Each metric cell gets the index of a stored link,
                                            // and non-metric cells get null, so the list lines up
                                            // with searchData's field order.
                                            datalinkList.add(addDrillDownInfo(parentDimeShowName, parentDimeFiledShowName
                                                    , o.toString(), userMsg, field.getShowName(), field1.getShowName(),
                                                    chatDataExtends, indexs, dataId, rowindex, sourceRowIndex, isDateValue,
                                                    stringObjectMap, dateFfilter));
                                        } else {
                                            datalinkList.add(null);
                                        }
                                    });
                                }
                                finalDatalinks.add(datalinkList);
                            }
                        });
                        rowindexs.add(rowindex);
                    });
                }
                // 没有可下钻的维度字段时，尝试用过滤条件中的唯一维度值下钻
                if (StringUtils.isEmpty(parentDimeShowName) && CollectionUtils.isEmpty(dawnLinkFields)) {
                    chatDataModel = ChatDataMapper.queryChatData(null, Long.parseLong(param.getDataId()));
                    ORMParamVO ormParamVO = JSONObject.parseObject(chatDataModel.getOrmParamVO(), ORMParamVO.class);
                    List<SearchFilter> filterList = searchData.getFilters().stream().filter(
                            searchFilter -> !searchFilter.getMetric() && !"DATE".equals(
                                    searchFilter.getFieldType())).collect(Collectors.toList());

                    log.info("drilldown-filterList:{}", JSONObject.toJSONString(filterList));
                    List<String> userDims = new ArrayList<>(10);
                    // dimensionRecall here must be a JSON list of strings, each a JSON object
                    // whose values are arrays; every array element becomes a recalled dimension
                    // value. Any other shape throws into the drill-down catch.
                    List<String> data = JSONObject.parseObject(ormParamVO.getDimensionRecall(), List.class);
                    for (String str : data) {
                        Map<String, Object> map = JSONObject.parseObject(str, Map.class);
                        for (Map.Entry<String, Object> entry : map.entrySet()) {
                            for (Object o : (JSONArray) entry.getValue()) {
                                userDims.add(o.toString());
                            }
                        }
                    }
                    // A filter is kept only when it has exactly one value and that value was
                    // recalled from the question; a filter with no values would throw on get(0).
                    filterList = filterList.stream().filter(searchFilter -> {
                        if (searchFilter.getValue().size() > 1) {
                            return false;
                        }
                        if (userDims.contains(searchFilter.getValue().get(0).toString())) {
                            return true;
                        }
                        return false;
                    }).collect(Collectors.toList());

                    // Fallback links are made only when exactly one filter survives, its field is
                    // configured for drill-down and not already a parent. datalinks is then
                    // rebuilt with one list per row, using the filter's value and show name for
                    // every metric cell.
                    if (CollectionUtils.isNotEmpty(filterList) && filterList.size() == 1) {
                        SearchFilter searchFilter = filterList.get(0);
                        if (searchFilter.getValue().size() == 1 && dims.contains(searchFilter.getFieldCode()) && !parentDimeFiledShowName.contains(searchFilter.getShowName())) {
                            datalinks = new ArrayList<>(dimFields.size());
                            List<List<String>> finalDatalinks1 = datalinks;
                            List<Integer> rowindexs = Lists.newArrayList();
                            valFields.forEach(stringObjectMap -> {
                                Integer rowindex = rowindexs.size();
                                List<String> datalinkList = new ArrayList<>(searchData.getFields().size());
                                searchData.getFields().forEach(field -> {
                                    if (field.getMetric()) {
                                        datalinkList.add(addDrillDownInfo("", ""
                                                , searchFilter.getValue().get(0).toString(), userMsg, searchFilter.getShowName(), field.getShowName(), chatDataExtends, indexs, dataId, rowindex, sourceRowIndex,
                                                isDateValue, stringObjectMap, dateFfilter));
                                    }else{
                                        datalinkList.add(null);
                                    }
                                });
                                finalDatalinks1.add(datalinkList);
                                rowindexs.add(rowindex);
                            });
                        }
                    }
                }

                log.info("drilldown-datalinks:{}", JSONObject.toJSONString(datalinks));
                // The generated id keys the extend record and is returned in extra as drillDownId,
                // which links the shown indexes to their saved payloads.
                Long bizId = ID.genLongId();
                param.setDataLinks(datalinks);
                addExtra(param, MapUtils.of("drillDownId", String.valueOf(bizId)));

                // The record is saved even when no link was created, in which case the stored map
                // is empty.
                saveExtendData(bizId, chatDataExtends, Long.parseLong(dataId));
            } catch (Exception e) {
                log.error("drilldown-error:", e);
            }
        } catch (Exception e) {
            log.error("addAttributionOrDrillDown-error:", e);
        }
    }

    /**
     * Merges into the existing extra map or a new one; keys already present are overwritten by
     * data.
     */
    private static void addExtra(GenerateParamVO param, Map<String, Object> data) {
        Map<String, Object> entryData = param.getExtra();
        if (entryData == null) {
            entryData = new HashMap<>(2);
        }
        entryData.putAll(data);
        param.setExtra(entryData);
    }

    /**
     * Creates one drill-down link for a metric cell: it builds the question and the saved payload,
     * stores both in chatDataExtends under a new index and returns that index for the cell.
     * Example: parent value "East", o "Shanghai" gives the value path "East、Shanghai"; parent name
     * "Region", dimeName "City" gives "Region、City".
     */
    private static String addDrillDownInfo(String parentDimeShowName, String parentDimeFiledShowName,
                                           String o, String userMsg, String dimeName, String indecFileName, Map<String, Object> chatDataExtends,
                                           List<Integer> indexs, String dataId, Integer rowIndex,
                                           Integer sourceRowIndex, Boolean isDateValue, Map<String, Object> values, SearchFilter dateField) {
        // userMsg is a local copy, so the per-row date replaces "{date}" here without changing the
        // caller's template. A row with no date value drops the placeholder.
        if (isDateValue) {
            Object date = values.get(dateField.getFieldCode());
            if (date != null) {
                userMsg = userMsg.replace("{date}", getDateShowName(Lists.newArrayList(date), dateField));
            } else {
                userMsg = userMsg.replace("{date}", "");
            }
        }
        StringBuilder showName = new StringBuilder();
        showName.append(parentDimeShowName);
        if (StringUtils.isNotBlank(parentDimeShowName)) {
            showName.append("、");
        }
        showName.append(o);

        StringBuilder fshowName = new StringBuilder();
        fshowName.append(parentDimeFiledShowName);
        if (StringUtils.isNotBlank(parentDimeFiledShowName)) {
            fshowName.append("、");
        }
        fshowName.append(dimeName);

        String index = String.valueOf(indexs.size());
        // Top-level links point at their own row. Nested links keep the row index from the first
        // drill so later steps still refer to the original row.
        sourceRowIndex = sourceRowIndex == null ? rowIndex : sourceRowIndex;
        Map<String, Object> saveData = MapUtils.of(
                "drillDownParentDimValue", showName,
                "sourceRowIndex", sourceRowIndex,
                "rowIndex", rowIndex,
                "drillDownParentDimName", fshowName,
                "drillDownIndexFieldValue", indecFileName,
                "drillDownDimInfo", MapUtils.of("drillDownDimFieldName", dimeName, "drillDownDimFieldValue", o)
        );
        // The link carries the TDD type and the chat data id; the stored question gets [] replaced
        // by the value path and {} by the metric name.
        Map<String, Object> datalink = MapUtils.of("analysisType", DataAnalysisServiceEnum.TDD.getType(), "analysisDataId", String.valueOf(dataId));
        datalink.put("question", userMsg.replace("[]", showName).replace("{}", indecFileName));
        datalink.put("DDIndex", index);
        // Keyed by the same index returned for the cell, so a cell value leads to its payload in
        // the saved record.
        chatDataExtends.put(index, MapUtils.of("drillSaveData", saveData, "drillDataLink", datalink));
        indexs.add(indexs.size());
        return index;
    }

    /**
     * Stores the collected drill-down payloads as JSON in one extend row of type TDD, with the
     * given id and linked to the chat data id.
     */
    private static void saveExtendData(Long id, Map<String, Object> data, Long dataId) {
        ChatDataExtendModel chatDataExtendModel = new ChatDataExtendModel();
        chatDataExtendModel.setId(id);
        chatDataExtendModel.setDataId(dataId);
        chatDataExtendModel.setExtendData(JSONObject.toJSONString(data));
        chatDataExtendModel.setType(DataAnalysisServiceEnum.TDD.getType());
        chatDataExtendModel.setCreatedDate(new Date());
        ChatDataExtendMapper.insert(chatDataExtendModel);
    }

    /**
     * Reads the drill-down dimension config of a data set through a left join of config header and
     * detail rows. Only rows with a non-blank fmulcombo give their ffirstlevel code, so a header
     * without details yields no codes.
     */
    private static List<String> getDrillDownDimConfig(Long dataSetId) {
        String sql = "select dmcfd.ffirstlevel,dmcfd.fmulcombo from t_cbi_dataset_dmcf dmcf left join t_cbi_dataset_dmdetails dmcfd on dmcf.fid = dmcfd.fid " +
                " where dmcf.fdatasetid = ?";
        return DB.query(CBIConstant.DB_ROUTE, sql, new Object[]{dataSetId}, resultSet -> {
            List<String> configs = new ArrayList<>(10);
            while (resultSet.next()) {
                if (!StringUtils.isNotBlank(resultSet.getString("fmulcombo"))) {
                    continue;
                }
                configs.add(resultSet.getString("ffirstlevel"));
            }
            return configs;
        });
    }

    /**
     * Whole-string date shapes: compact yyyyMMdd, dashed, slashed, and dashed with a time part.
     * getDateShowName only tries to normalize values of these shapes.
     */
    private static final List<String> DAY_FORMAT_LIST = Lists.newArrayList(
            "\\d{4}\\d{2}\\d{2}",
            "\\d{4}-\\d{2}-\\d{2}",
            "\\d{4}/\\d{2}/\\d{2}",
            "\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}"
    );

    /**
     * Turns date values into Chinese labels and joins several values with "~" for a BETWEEN
     * filter, otherwise with "、". Examples: "2023-05-01 12:00:00" gives "2023年05月01日", "2023-05"
     * gives "2023年05月", "2023/05/01" gives "2023年05月01日", and "20230501" stays as it is.
     */
    private static String getDateShowName(List<Object> dates, SearchFilter dateFilter) {
        List<String> showName = new ArrayList<>(dates.size());
        for (Object odate : dates) {
            String dateString = odate.toString();
            if (isValidTime(dateString, DAY_FORMAT_LIST)) {
                // Parsing reads a yyyy-MM-dd prefix, so a trailing time part is dropped on
                // reformatting. Compact and slashed values fail to parse and keep their text.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                Date format = null;
                try {
                    format = sdf.parse(dateString);
                } catch (ParseException e) {

                }
                // 非 yyyy-MM-dd 开头的格式解析失败时保留原值
                if (format != null) {
                    dateString = sdf.format(format);
                }
            }
            List<String> dateList;
            // The separator is tested on the original value, so a value with neither "-" nor "/"
            // is shown as its raw text.
            if (odate.toString().contains("-")) {
                dateList = Arrays.asList(dateString.split("-"));
            } else if (odate.toString().contains("/")) {
                dateList = Arrays.asList(dateString.split("/"));
            } else {
                dateList = new ArrayList<>(1);
            }
            if (CollectionUtils.isNotEmpty(dateList)) {
                String key = "";
                // Parts map to year, month and day; a fourth or later part is ignored, and a
                // single part gives only the year label.
                if (dateList.size() >= 3) {
                    key = dateList.get(0) + "年" + dateList.get(1) + "月" + dateList.get(2) + "日";
                } else if (dateList.size() == 2) {
                    key = dateList.get(0) + "年" + dateList.get(1) + "月";
                } else {
                    key = dateList.get(0) + "年";
                }
                showName.add(key);
            } else {
                showName.add(dateString);
            }
        }
        if (showName.size() > 1) {
            if ("BETWEEN".equals(dateFilter.getOp())) {
                return String.join("~", showName);
            } else {
                return String.join("、", showName);
            }
        }
        return String.join("、", showName);
    }

    /**
     * True when the whole string matches any pattern; each pattern is compiled again on every
     * call.
     */
    public static boolean isValidTime(String time, List<String> formats) {
        for (String form : formats) {
            Pattern pattern = Pattern.compile(form);// 匹配的模式
            Matcher m = pattern.matcher(time);
            if (m.matches()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Formats a date by granularity, matched case-insensitively: YEAR "2023" gives "2023年", MONTH
     * "2023-05" gives "2023年05月", DAY "2023-05-01" gives "2023年05月01号", QUARTER "2023-Q2" gives
     * "2023年第2季度". Unknown granularities and strings of the wrong shape come back unchanged. A
     * null granularity throws inside the try and also returns the input.
     */
    public static String formatTimeToChinese(String timeStr, String granularity) {
        // 判空处理
        if (timeStr == null || timeStr.isEmpty()) {
            return timeStr;
        }

        try {
            // 根据时间粒度进行不同的格式化
            switch (granularity.toUpperCase()) {
                case "YEAR":
                    return formatYear(timeStr);
                case "MONTH":
                    return formatMonth(timeStr);
                case "DAY":
                    return formatDay(timeStr);
                case "QUARTER":
                    return formatQuarter(timeStr);
                default:
                    return timeStr;
            }
        } catch (Exception e) {
            // 格式化失败时返回原始字符串
            return timeStr;
        }
    }

    /**
     * 格式化年份
     * 支持格式: "yyyy"
     */
    private static String formatYear(String timeStr) {
        // Appends the year suffix without checking the input's shape.
        return timeStr + "年";
    }

    /**
     * 格式化月份
     * 支持格式：yyyy-MM
     */
    private static String formatMonth(String timeStr) {
        if (timeStr.matches("\\d{4}-\\d{2}")) {
            String[] parts = timeStr.split("-");
            return parts[0] + "年" + parts[1] + "月";
        }
        return timeStr;
    }

    /**
     * 格式化日期
     * 支持格式：yyyy-MM-dd
     */
    private static String formatDay(String timeStr) {
        // The day suffix here is "号", unlike the "日" that getDateShowName uses.
        if (timeStr.matches("\\d{4}-\\d{2}-\\d{2}")) {
            String[] parts = timeStr.split("-");
            return parts[0] + "年" + parts[1] + "月" + parts[2] + "号";
        }
        return timeStr;
    }

    /**
     * 格式化季度
     * 支持格式：yyyy-Q1
     */
    private static String formatQuarter(String timeStr) {
        if (timeStr.matches("\\d{4}-Q[1-4]")) {
            String[] parts = timeStr.split("-");
            // The regex allows only Q1 to Q4, so the parse always gets a single digit from 1 to 4.
            int quarter = Integer.parseInt(parts[1].replace("Q", ""));
            return parts[0] + "年第" + quarter + "季度";
        }
        return timeStr;
    }
}
