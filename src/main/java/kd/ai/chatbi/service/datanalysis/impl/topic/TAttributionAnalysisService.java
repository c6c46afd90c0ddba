/*
 * Runs a dimension-based attribution of a metric's change between two periods and streams the
 * findings as charts and a follow-up AI answer. checkAnalysisCondition(ChatDataModel) first checks
 * that a result has a metric and a date. It gives each row-and-metric cell a number and stores
 * those entries in the chat data extend table with the user-pinned and comparison dimension lists.
 * getAttributionData later reads one numbered entry back to build the question text and the
 * candidate compare dates. analysis then calls the two-argument checkAnalysisCondition with the
 * stored id, index and chosen compare dates, queries every comparison dimension for both periods
 * and ranks the dimensions. The same ChatDataModel and its ORM parameter JSON are rewritten and
 * reused between queries, so the order of steps matters.
 */
package kd.ai.chatbi.service.datanalysis.impl.topic;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.io.PrintWriter;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.ai.chatbi.common.config.ChatBiConfig;
import kd.ai.chatbi.common.cons.CBIConstant;
import kd.ai.chatbi.common.entity.ChatDataExtendModel;
import kd.ai.chatbi.common.entity.ChatDataModel;
import kd.ai.chatbi.common.entity.ChatDimAnalysisConfigDTO;
import kd.ai.chatbi.common.entity.Field;
import kd.ai.chatbi.common.entity.SearchData;
import kd.ai.chatbi.common.entity.SearchFilter;
import kd.ai.chatbi.common.enums.DataAnalysisServiceEnum;
import kd.ai.chatbi.common.utils.MapUtils;
import kd.ai.chatbi.common.utils.StringUtils;
import kd.ai.chatbi.common.vo.AiChatMessageVO;
import kd.ai.chatbi.common.vo.ORMParamVO;
import kd.ai.chatbi.dao.ChatDataExtendMapper;
import kd.ai.chatbi.dao.ChatDataMapper;
import kd.ai.chatbi.sdk.dto.chart.in.CompareCardData;
import kd.ai.chatbi.sdk.dto.chart.in.VolatilityAnalyzeData;
import kd.ai.chatbi.service.ORMService;
import kd.ai.chatbi.service.chat.AiChatService;
import kd.ai.chatbi.service.chat.AiChatServiceFactory;
import kd.ai.chatbi.service.datanalysis.AbstractAnalysisService;
import kd.ai.chatbi.service.datanalysis.handler.CompareCardHandler;
import kd.ai.chatbi.service.datanalysis.handler.VolatilityAnalyzeHandler;
import kd.ai.chatbi.servicehelper.ServiceFactory;
import kd.ai.chatbi.utils.math.DimensionChangeAnalyzer;
import kd.ai.chatbi.utils.math.JsDivergenceUtils;
import kd.bos.db.DB;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.util.CollectionUtils;

/**
 * 归因分析
 */
public class TAttributionAnalysisService extends AbstractAnalysisService {

    /**
     * Shared logger for every step of the attribution flow.
     */
    private static final Log log = LogFactory.getLog(TAttributionAnalysisService.class);

    /**
     * Key under which each dimension's classified contribution rates are stored in the
     * per-dimension result map.
     */
    private static final String Contribution_Rate = "contributionRate";
    /**
     * Key used both to read the change rate from DimensionChangeAnalyzer.calculateChangeRates
     * output and to store the classified change rates in the per-dimension result map.
     */
    private static final String Chanage_Rate = "changeRate";

    /**
     * Entry point for the follow-up attribution request. It needs attributionIndex,
     * attributionDataId and attributionCompareDate in the message's extend map, because the
     * two-argument checkAnalysisCondition reads them. Each comparison dimension is scored
     * separately, and a failure in one dimension only drops that dimension. The user message is
     * captured at the start and restored before the second AI chat.
     */
    @Override
    public void analysis(AiChatMessageVO aiChatMessageVo, PrintWriter printWriter, ChatDataModel chatDataModel, StringBuffer historyMsg) {
        // Marks the start of the attribution run in the log.
        log.info("AttributionAnalysisService-start");
        // Captured before any processing so the second AI call can be sent with the user's
        // original question.
        String userMsg = aiChatMessageVo.getContent();
        //条件检查
        Map<String, Object> datasMap = checkAnalysisCondition(chatDataModel, aiChatMessageVo);
        // A null map means the stored entry has no usable compare row or no comparison dimension,
        // so only a notice is streamed.
        if (datasMap == null) {
            log.info("不满足归因条件！");
            sendMsg(aiChatMessageVo, printWriter, "-- 不满足归因条件 --", false);
            return;
        }
        // Logs the resolved totals, dates and dimension lists.
        log.info("datasMap:{}", JSONObject.toJSONString(datasMap));
        // The keys read here match the map built by the two-argument checkAnalysisCondition.
        List<SearchFilter> userDimList = (List<SearchFilter>) datasMap.get("userDimList");
        List<SearchFilter> compareFieldList = (List<SearchFilter>) datasMap.get("compareFieldList");

        // Source and compare condition lists are parsed from the JSON separately, so setting
        // period dates on one list does not change the other.
        List<SearchFilter> sourceConditions = JSONObject.parseObject(chatDataModel.getSearchData(), SearchData.class).getFilters();
        List<SearchFilter> compareConditions = JSONObject.parseObject(chatDataModel.getSearchData(), SearchData.class).getFilters();

        // Source period comes from the selected row or the original date filter; compare period
        // comes from the user's choice.
        List<Object> sourceDate = (List<Object>) datasMap.get("sourceDate");
        List<Object> compareDate = (List<Object>) datasMap.get("compareDate");
        log.info("compareDateList:{}", JSONObject.toJSONString(compareDate));
        // Every DATE filter is pointed at the source period.
        sourceConditions.forEach(searchFilter -> {
            if ("DATE".equals(searchFilter.getFieldType())) {
                searchFilter.setValue(sourceDate);
            }
        });
        // Every DATE filter is pointed at the compare period.
        compareConditions.forEach(searchFilter -> {
            if ("DATE".equals(searchFilter.getFieldType())) {
                searchFilter.setValue(compareDate);
            }
        });

        // The dimension config was attached as extra data by the two-argument
        // checkAnalysisCondition; it may be null when the data set has no config row.
        ChatDimAnalysisConfigDTO chatDimAnalysisConfigDto = (ChatDimAnalysisConfigDTO) chatDataModel.getExtraData();

        // Default cap of 1000 distinct members per dimension unless configured otherwise.
        Integer dataSize = Integer.parseInt(ChatBiConfig.getConfigValue("cbi_analysis_da_data_size", "1000"));//缓存单维度查询数据量上限

        // Adds the remaining non-metric source fields as comparison dimensions and may replace the
        // cap with the data set's configured dimension number.
        dataSize = filterCompareFieldList(compareFieldList, userDimList, chatDimAnalysisConfigDto, chatDataModel, dataSize);
        // Indicator field chosen by the stored index; its field code keys the totals and every
        // grouped value row.
        Field indicatorFilter = (Field) datasMap.get("indicator");

        // Both totals are whole rows; only the indicator's column is used.
        Map<String, Object> sourceSumValue = (Map<String, Object>) datasMap.get("sourceSum");
        Map<String, Object> compareSumValue = (Map<String, Object>) datasMap.get("compareSum");
        Object sourceSum = sourceSumValue.get(indicatorFilter.getFieldCode());
        Object compareSum = compareSumValue.get(indicatorFilter.getFieldCode());
        // Keyed by dimension show name, then by changeRate or contributionRate, holding the
        // grouped output of DimensionChangeAnalyzer.classifyChangeRates.
        Map<String, Map<String, Map<String, Map<String, BigDecimal>>>> result =
                new ConcurrentHashMap<String, Map<String, Map<String, Map<String, BigDecimal>>>>(100);//各维度每一条的贡献率

        // Dimension show name to the JS divergence between its source and compare distributions;
        // used later to pick the top dimensions.
        Map<String, BigDecimal> influenceDimensionMap = new ConcurrentHashMap<>();
        // Ten significant digits with half-up rounding for converting counts into probabilities.
        MathContext mc = new MathContext(10, RoundingMode.HALF_UP);
        //开始查询数据
        ORMService ormService = (ORMService) ServiceFactory.getService("ORMService");
        // Working ORM parameters; fields, groupBy, top and orderBy are rewritten on every
        // dimension pass and serialized back into the model before each query.
        ORMParamVO ormParamVO = JSONObject.parseObject(chatDataModel.getOrmParamVO(), ORMParamVO.class);

        // 维度总变动量 后面变动原因解释
        Map<String, Map<String, BigDecimal>> allCountChanage = new HashMap<>();
        // Separate parsed copies so the source and compare query models each start from the
        // original search data.
        SearchData sourceSearchData = JSONObject.parseObject(chatDataModel.getSearchData(), SearchData.class);
        SearchData compareSearchData = JSONObject.parseObject(chatDataModel.getSearchData(), SearchData.class);

        // Base field list; each loop pass appends one dimension field to it and the finally block
        // removes it again.
        List<Map<String, String>> conditionFieldList = ormParamVO.getFields();//获取指标
        log.info("conditionFieldList:{}", JSONObject.toJSONString(conditionFieldList));
        //若group by 里的指标不能做变动率
        if (CollectionUtils.isNotEmpty(ormParamVO.getGroupBy())) {
            // Drops fields whose field_name also appears in the group by, comparing the field's
            // field_name with each group-by entry's field_name.
            conditionFieldList = conditionFieldList.stream().filter(c -> ormParamVO.getGroupBy().stream().noneMatch(g -> String.valueOf(c.get("field_name")).equals(g.get("field_name")))).collect(Collectors.toList());
        }
        // Logs the final list of dimensions to be scored.
        log.info("compareFieldList:{}", JSONObject.toJSONString(compareFieldList));
        //判断维度数据是否超过限制，或者为0；
        for (SearchFilter filter : compareFieldList) {
            // Any exception skips only the current dimension; it is then absent from both result
            // and influenceDimensionMap.
            try {
                // Must be built before the compare conditions, because the user dimension filters
                // are shared objects whose dates get overwritten by the next addConditions call.
                List<SearchFilter> realSourceConditions = addConditions(sourceConditions, userDimList, filter, sourceDate);

                // Appends the dimension so the grouped query returns its member value beside the
                // metric.
                conditionFieldList.add(MapUtils.of("distinct",
                        "false",
                        "field_name",
                        filter.getFieldCode()));
                // 不用维度过滤，在原来基础上表字段取count且不能超过缓存的多少，
                if (CollectionUtils.isEmpty(ormParamVO.getGroupBy())) {
                    // Without a group by, a distinct-count query on the dimension runs on a JSON
                    // deep copy of the model, so the main model and ORM params stay unchanged.
                    ChatDataModel countdata = JSONObject.parseObject(JSONObject.toJSONString(chatDataModel), ChatDataModel.class);
                    ORMParamVO countParams = JSONObject.parseObject(chatDataModel.getOrmParamVO(), ORMParamVO.class);
                    countParams.setFields(Lists.newArrayList(MapUtils.of("agg",
                            "count", "distinct", "false",
                            "field_name", filter.getShowName())));
                    countParams.setOrderBy(null);
                    countParams.setTop(dataSize);
                    countdata.setOrmParamVO(JSONObject.toJSONString(countParams));
                    // Runs the count query with the dimension's source-period conditions.
                    SearchData searchData = ormService.queryAnslysisData(countdata, realSourceConditions, true);
                    log.info("countdata:{}", JSONObject.toJSONString(searchData));
                    List<Map<String, Object>> counts = searchData.getValues();

                    // Locates the returned count column by show name to read its value field.
                    Field filterField = searchData.getFields().stream().filter(field -> field.getShowName().equals(filter.getShowName())).findFirst().get();

                    // No count row means no data, so the dimension is skipped.
                    if (CollectionUtils.isEmpty(counts)) {
                        continue;
                    }
                    // Skips a dimension whose member count is missing, zero or above the cap; for
                    // example, with a cap of 1000 a count of 1200 is skipped, while 800 continues.
                    if (counts.get(0).get(filterField.getValueField()) == null ||
                            Integer.parseInt(counts.get(0).get(filterField.getValueField()).toString()) == 0 ||
                            Integer.parseInt(counts.get(0).get(filterField.getValueField()).toString()) > dataSize) {
                        log.warn("dacount filter :{},datasize:{}", filter.getShowName(), String.valueOf(counts.get(0).get(filterField.getValueField())));
                        continue;
                    }
                } else {
                    // With an existing group by, the grouping is replaced by this dimension alone
                    // instead of running a count check.
                    ormParamVO.setGroupBy(Lists.newArrayList(MapUtils.of("field_name", filter.getFieldCode())));
                }

                // Tells the ORM service which dimension is being attributed on this pass.
                chatDataModel.setAttributeFilter(filter);
                // Resets the model to the source search data, because the previous pass left
                // compare data in it.
                chatDataModel.setSearchData(JSONObject.toJSONString(sourceSearchData));
                // group by 加指标，不能count
                ormParamVO.setFields(conditionFieldList);
                ormParamVO.setTop(dataSize);
                ormParamVO.setOrderBy(null);
                chatDataModel.setOrmParamVO(JSONObject.toJSONString(ormParamVO));
                // Grouped source-period values, one row per dimension member.
                List<Map<String, Object>> sourceValues = ormService.queryAnslysisDataByDataSet(chatDataModel, realSourceConditions, true);
                log.info("sourceValues-filter:{}", JSONObject.toJSONString(filter), sourceValues.size());
                // At least two members are needed for a distribution, so dimensions with zero or
                // one row are skipped.
                if (CollectionUtils.isEmpty(sourceValues) || sourceValues.size() <= 1) {
                    continue;
                }
                // Built only after the source query, since it rewrites the shared user dimension
                // date filters to the compare period.
                List<SearchFilter> realCompareConditions = addConditions(compareConditions, userDimList, filter, compareDate);

                chatDataModel.setSearchData(JSONObject.toJSONString(compareSearchData));
                List<Map<String, Object>> compareValues = ormService.queryAnslysisDataByDataSet(chatDataModel, realCompareConditions, true);
                // An empty compare result becomes an empty list, so every source member is later
                // filled with zero on the compare side.
                if (CollectionUtils.isEmpty(compareValues)) {
                    compareValues = new ArrayList<>(2);
                }
                log.info("compareValues-filter:{},{},{}", JSONObject.toJSONString(filter),
                        sourceValues.size(), compareValues.size());

                // Holds the changeRate and contributionRate groupings for this dimension.
                Map<String, Map<String, Map<String, BigDecimal>>> resultMap = new HashMap<>();//初始化每个item的包装字段
                Map<String, BigDecimal> sourceValuesList = new ConcurrentHashMap<>();
                Map<String, BigDecimal> compareValuesList = new ConcurrentHashMap<>();
                // Member value to indicator value; source rows are expected to carry both columns,
                // and a repeated member keeps the last value.
                sourceValues.forEach(stringObjectMap -> {
                    BigDecimal decimal = sourceValuesList.put(stringObjectMap.get(filter.getFieldCode()).toString(),
                            new BigDecimal(stringObjectMap.get(indicatorFilter.getFieldCode()).toString()));
                });

                // Compare rows with a missing member or indicator are ignored.
                compareValues.forEach(stringObjectMap -> {
                    if (stringObjectMap.get(filter.getFieldCode()) != null && stringObjectMap.get(indicatorFilter.getFieldCode()) != null) {
                        compareValuesList.put(
                                stringObjectMap.get(filter.getFieldCode()).toString(),
                                new BigDecimal(stringObjectMap.get(indicatorFilter.getFieldCode()).toString()));
                    }
                });
                // Makes both maps share the same key set. Example: source {A:10, B:5} and compare
                // {B:3, C:2} become source {A:10, B:5, C:0} and compare {A:0, B:3, C:2}.
                if (!sourceValuesList.keySet().equals(compareValuesList.keySet())) {
                    // 缺失的维度补为0
                    for (String key : sourceValuesList.keySet()) {
                        BigDecimal bigDecimal = compareValuesList.get(key);
                        if (bigDecimal == null) {
                            compareValuesList.put(key, new BigDecimal(0));
                        }
                    }

                    for (String key : compareValuesList.keySet()) {
                        BigDecimal bigDecimal = sourceValuesList.get(key);
                        if (bigDecimal == null) {
                            sourceValuesList.put(key, new BigDecimal(0));
                        }
                    }
                }

                //变更率
                Map<String, Map<String, BigDecimal>> allCount = DimensionChangeAnalyzer.calculateChangeRates(sourceValuesList, compareValuesList);

                // 维度的总变动量
                Map<String, BigDecimal> chanage = new HashMap<>();
                // Splits each member's stats into its change amount and its change rate.
                Map<String, BigDecimal> allCountChanageRate = new HashMap<>();
                allCount.forEach((s, stringBigDecimalMap) -> {
                    chanage.put(s, stringBigDecimalMap.get("change"));
                    allCountChanageRate.put(s, stringBigDecimalMap.get(Chanage_Rate));
                });
                // 变动率分层
                Map<String, Map<String, BigDecimal>> positiveChangeRates = DimensionChangeAnalyzer.classifyChangeRates(allCountChanageRate, 50);
                // Change rates are grouped with a parameter of 50 and stored under changeRate.
                resultMap.put(Chanage_Rate, positiveChangeRates);

                // Change amounts are kept per dimension for the volatility chart.
                allCountChanage.put(filter.getShowName(), chanage);

                //贡献率
                Map<String, BigDecimal> allContributionRates = DimensionChangeAnalyzer.analyzeContributionRates(sourceValuesList, compareValuesList,
                        new BigDecimal(sourceSum.toString()), new BigDecimal(compareSum.toString()));

                //贡献率分层
                Map<String, Map<String, BigDecimal>> positiveContributionRates = DimensionChangeAnalyzer.classifyChangeRates(allContributionRates, 5);

                // Contribution rates are grouped with a parameter of 5 and stored under
                // contributionRate.
                resultMap.put(Contribution_Rate, positiveContributionRates);

                // Stored under the dimension's show name, the same key used for the divergence
                // score.
                result.put(filter.getShowName(), resultMap);


                // Marks the start of the divergence calculation in the log.
                log.info("compareValues-pProb");
                //这一步把统计数据转换为概率值
                List<BigDecimal> pProb = JsDivergenceUtils.mapValuesToProbabilityList(sourceValuesList, mc);
                List<BigDecimal> qProb = JsDivergenceUtils.mapValuesToProbabilityList(compareValuesList, mc);

                BigDecimal js = JsDivergenceUtils.jsDivergence(pProb, qProb);
                // Higher divergence marks a dimension whose member mix changed more between the
                // periods.
                influenceDimensionMap.put(filter.getShowName(), js);


            } catch (Exception e) {
                // Logs the failure; the finally block still removes the appended field.
                log.error("DADataAnalysisService-error:", e);
            } finally {
                // 移除本轮追加的维度字段
                conditionFieldList.remove(conditionFieldList.size() - 1);
            }
        }

        // Closes the reasoning section of the stream before the charts are sent.
        sendMsg(aiChatMessageVo, printWriter, "</think>", false);


        //指标变化卡片
        chatDataModel.setAnswerBeginTime(new Date());
        // Formats both date lists for display on the comparison card.
        List<Object> sourceDates = formatDateList(sourceDate);
        List<Object> compareDates = formatDateList(compareDate);
        // Total-versus-total card for the indicator across the two periods.
        CompareCardData compareCardData = CompareCardHandler.buildChartData(new BigDecimal(sourceSum.toString()),
                new BigDecimal(compareSum.toString()), indicatorFilter, sourceDates, compareDates);
        // Streamed to the user and appended to the history.
        String buildChart = CompareCardHandler.buildChart(compareCardData);
        sendMsg(aiChatMessageVo, printWriter, buildChart, false);
        // The history buffer collects each chart in streaming order.
        historyMsg.append(buildChart);

        //选top_k js散度最大的维度
        String topk = ChatBiConfig.getConfigValue("cbi_analysis_DA_topk_field_filter_num", "3");
        // Selects dimensions from the divergence scores; only dimensions that were scored can
        // appear.
        Map<String, BigDecimal> topFilter = DimensionChangeAnalyzer.getTopKChangeRates(influenceDimensionMap, Integer.parseInt(topk), true);
        // Maps each show name back to its comparison filter so the chart receives the filter
        // object.
        Map<String, List<SearchFilter>> filterMap = compareFieldList.stream().collect(Collectors.groupingBy(searchFilter -> searchFilter.getShowName()));

        // Separator streamed between the card and the volatility chart.
        sendMsg(aiChatMessageVo, printWriter, "\n---\n", false);
        // Keeps the order of topFilter so the chart lists dimensions in that order.
        Map<SearchFilter, Map<String, Map<String, Map<String, BigDecimal>>>> results = new java.util.LinkedHashMap<>();
        Map<String, Map<String, Map<String, BigDecimal>>> datas = new HashMap<>();
        // Each selected dimension's filter is paired with its changeRate and contributionRate
        // groupings.
        topFilter.forEach((key, value) -> {
            results.put(filterMap.get(key).get(0), result.get(key));
            datas.putAll(result.get(key));
        });
        //变动率--贡献率 分类
        VolatilityAnalyzeData volatilityAnalyzeData =
                VolatilityAnalyzeHandler.buildChartData(results, indicatorFilter, allCountChanage);

        // Rendered chart text, logged and streamed.
        String buildChart1 = VolatilityAnalyzeHandler.buildChart(volatilityAnalyzeData);
        log.info("VolatilityAnalyzeService buildChart:{}", buildChart1);
        sendMsg(aiChatMessageVo, printWriter, buildChart1, false);
        // Also kept in the history buffer.
        historyMsg.append(buildChart1);
        //ai继续分析 需要
        aiChatMessageVo.getExtend().put("attribution_totality", JSONObject.toJSONString(compareCardData));

        // Turns each chart tab into a module entry with a detail map from the member name to its
        // change amount, contribution rate and change rate. These are taken from positions 0 to 3
        // of each chart row.
        List<Map<String, Object>> dataMap = volatilityAnalyzeData.getTabs().stream().map(tabsData -> {
            // Holds the tab name and its detail map.
            Map<String, Object> map = new HashMap<>(3);
            // A malformed tab leaves its entry with only the tab name, because the exception is
            // swallowed.
            try {
                // Tab name under the module key expected by the AI step.
                map.put("所属模块", tabsData.getTab());
                // Member name to its three figures.
                Map<String, Map<String, String>> dataDetail = new HashMap<>(10);
                tabsData.getData().forEach(data -> {
                    // Empty row groups are skipped.
                    if (data.size() > 0) {
                        data.forEach(data1 -> {
                            dataDetail.put(data1.get(0), MapUtils.of("变动量", data1.get(1),
                                    "贡献率", data1.get(2), "变动率", data1.get(3)));
                        });
                    }
                });
                // Attached only when every row in the tab was read without error.
                map.put("dataDetail", dataDetail);
            } catch (Exception e) {

            }

            // One map per chart tab.
            return map;
        }).collect(Collectors.toList());

        //分类归因
        aiChatMessageVo.getExtend().put("attribution_detail", JSONObject.toJSONString(dataMap));
        //分析二次回答
        aiChatMessageVo.setRecordHistory(Boolean.FALSE);
        aiChatMessageVo.setContent(userMsg);
        // Chat service chosen from the message settings.
        AiChatService aiChatService = AiChatServiceFactory.getAiChatService(aiChatMessageVo);

        // The follow-up answer runs only when an auth config is present, using a fresh random
        // session id; its history is added to the buffer.
        if (aiChatMessageVo.getAuthConfig() != null) {
            aiChatMessageVo.setSessionId(UUID.randomUUID().toString());
            aiChatService.chat(aiChatMessageVo, printWriter);
            historyMsg.append(aiChatMessageVo.getHistory());
        }

    }


    /**
     * Prepares the question and compare date options for one stored entry. index selects the
     * numbered entry saved by the one-argument checkAnalysisCondition, and dataId is that entry's
     * extend record id. Both come back in extra under attributionIndex and attributionDataId,
     * which the two-argument checkAnalysisCondition reads later.
     */
    public Map getAttributionData(Integer index, String dataId) {
        // Loads the extend record saved for this attribution.
        ChatDataExtendModel chatDataExtendModel = ChatDataExtendMapper.queryChatDataId(Long.parseLong(dataId));
        // Same 1000-row default cap as in analysis.
        Integer dataSize = Integer.parseInt(ChatBiConfig.getConfigValue("cbi_analysis_da_data_size", "1000"));//缓存单维度查询数据量上限
        // Loads the original chat data that the extend record points to.
        ChatDataModel chatDataModel = ChatDataMapper.queryChatData(null, chatDataExtendModel.getDataId());
        // Working ORM params that are turned into a distinct-date query below.
        ORMParamVO countParams = JSONObject.parseObject(chatDataModel.getOrmParamVO(), ORMParamVO.class);
        // Original search results; the stored rowIndex refers to its rows.
        SearchData searchData = JSONObject.parseObject(chatDataModel.getSearchData(), SearchData.class);
        // True when the date is a result column, so the row's own date value is used; false when
        // only a date filter exists, so the filter's values are used.
        Boolean isDateField = true;
        // Looks for a DATE column in the results first.
        Field dateField = searchData.getFields().stream().filter(searchFilter -> "DATE".equals(searchFilter.getFieldType())).findFirst().orElse(null);
        List<Object> dateVals = null;
        if (dateField == null) {
            dateField = new Field();
            // Otherwise builds a date field from the first DATE filter.
            SearchFilter dateFilter = searchData.getFilters().stream().filter(searchFilter -> "DATE".equals(searchFilter.getFieldType())).findFirst().orElse(null);
            dateField.setShowName(dateFilter.getShowName());
            dateField.setFieldCode(dateFilter.getFieldCode());
            dateVals = dateFilter.getValue();
            isDateField = false;
        }

        // Rewrites the query to return the distinct values of the date field only, unordered and
        // capped at the data size.
        countParams.setDistinct(true);
        countParams.setFields(Lists.newArrayList(MapUtils.of("distinct",
                "true", "field_name",
                dateField.getShowName())));
        countParams.setOrderBy(null);
        countParams.setTop(dataSize);
        chatDataModel.setOrmParamVO(JSONObject.toJSONString(countParams));

        // Extend data keyed by entry number, plus the userDimList and compareFieldList entries.
        Map<String, Object> extendData = JSONObject.parseObject(chatDataExtendModel.getExtendData(), Map.class);
        // The numbered entry holds the indicator field, the row index and the question template.
        Map<String, Object> extendMap = (Map<String, Object>) extendData.get(String.valueOf(index));

        // Rebuilds the stored indicator as a filter.
        JSONObject indexField = (JSONObject) extendMap.get("field");
        SearchFilter filter = new SearchFilter();
        filter.setFieldType(indexField.getString("fieldType"));
        filter.setShowName(indexField.getString("showName"));
        filter.setFieldCode(indexField.getString("fieldCode"));
        // A NOT NULL filter on the indicator is the only condition passed to the date query.
        filter.setValue(Lists.newArrayList(""));
        filter.setOp("IS NOT NULL");

        // Single-condition list for the date query.
        List<SearchFilter> realSourceConditions = Lists.newArrayList(filter);
        ORMService ormService = (ORMService) ServiceFactory.getService("ORMService");
        // Returns the dates that the compare-date options are built from.
        SearchData dateSearchData = ormService.queryAnslysisData(chatDataModel, realSourceConditions, true);
        log.info("countdata:{}", JSONObject.toJSONString(dateSearchData));
        // Effectively final copy for use in the lambda below.
        Field finalDateField = dateField;
        // Copies the display format of the matching source field onto the date field before the
        // date options are built.
        chatDataModel.getSourceFields().forEach(field -> {
            if (finalDateField.getFieldCode().equals(field.getFieldCode())) {
                finalDateField.setFormat(field.getFormat());
            }
        });

        // Selects the result row the user asked about.
        Integer rowIndex = (Integer) extendMap.get("rowIndex");
        Map<String, Object> dataMap = searchData.getValues().get(rowIndex);
        // Template still holding the {dim} and {date} placeholders.
        String questionstr = (String) extendMap.get("question");
        List<String> dims = new ArrayList<>(2);
        // With a date column, the period is that single row's date value.
        if (isDateField) {
            dateVals = Lists.newArrayList(dataMap.get(dateField.getFieldCode()));
        }
        // The returned map supplies dates, showDate and compareDefaultDate.
        Map<String, Object> dateMap = getCompareDateList(dateVals, dateField, dateSearchData.getValues());

        // Gathers the row's values for non-metric, non-date fields that the question text does not
        // already mention.
        for (Field field : searchData.getFields()) {
            if (!field.getMetric() && !"DATE".equals(field.getFieldType())) {
                if (dataMap.get(field.getFieldCode()) != null && !questionstr.contains(dataMap.get(field.getFieldCode()).toString())) {
                    dims.add(dataMap.get(field.getFieldCode()).toString());
                }
            }
        }

        // Fills {dim} with the comma-joined values and {date} with the display date; {index} was
        // filled when the entry was saved.
        questionstr = questionstr.replace("{dim}", String.join(",", dims))
                .replace("{date}", dateMap.get("showDate").toString());

        // Context for the follow-up request. The analysis type is TDA, and the ids and index link
        // back to the stored entry.
        Map extra = MapUtils.of("analysisType", DataAnalysisServiceEnum.TDA.getType(),
                "attributionDataId", dataId,
                "attributionIndex", index,
                "analysisDataId", chatDataModel.getId(),
                "question", questionstr,
                "compareDefaultDate", dateMap.get("compareDefaultDate"));
        // Returns the date options and the extra context.
        return MapUtils.of("dates", dateMap.get("dates"),
                "extra", extra);
    }


    /**
     * Decides whether a chat result supports attribution and saves the data the later steps need.
     * It requires at least one metric field and a date, taken from a DATE column or else from a
     * DATE filter, and returns null when either is missing. It also returns null when no
     * comparison dimension is left. Otherwise it returns the saved record id and a grid of entry
     * numbers with one row per result row and one cell per field.
     */
    @Override
    public Map<String, Object> checkAnalysisCondition(ChatDataModel chatDataModel) {
        //维度归因分析条件：包含度量和日期
        log.info("AttributionAnalysisService-isEnabledAttribution:{}", JSONObject.toJSONString(chatDataModel));
        // Set by the first metric field found.
        boolean indicatorsFound = false;
        boolean dateFound = false;
        // Original search data; its fields, filters and value rows drive every check below.
        SearchData searchData = JSONObject.parseObject(chatDataModel.getSearchData(), SearchData.class);
        SearchFilter dateFilter = null;
        // A DATE column is preferred; its first occurrence is converted into a filter.
        for (Field field : searchData.getFields()) {
            if (field.getMetric() && !indicatorsFound) {
                indicatorsFound = true;
            }
            if (!dateFound) {
                if ("DATE".equals(field.getFieldType())) {
                    dateFilter = SearchFilter.convertSearchFilter(field);
                    dateFound = true;
                }
            }
        }

        // Falls back to the first DATE filter when the results have no date column.
        if (!dateFound) {
            for (SearchFilter filter : searchData.getFilters()) {
                if (!dateFound) {
                    if ("DATE".equals(filter.getFieldType())) {
                        dateFilter = filter;
                        dateFound = true;
                        break;
                    }
                }
            }
        }

        log.info("维度归因分析条件：{}：{}", indicatorsFound, dateFound);
        // Both a metric and a date are required.
        if (!indicatorsFound || !dateFound) {
            return null;
        }

        //使用dimensionRecall判断与问题相关的维度
        ORMParamVO ormParamVO = JSONObject.parseObject(chatDataModel.getOrmParamVO(), ORMParamVO.class);
        // Dimension recall text that links the question to dimensions; when it is empty, only a
        // warning is logged.
        String dimension = ormParamVO.getDimensionRecall();
        if (StringUtils.isEmpty(dimension)) {
            log.warn("chatDataModel-:dimension -null!");
        }
        // 缺少源字段时先查询一次以加载
        if (chatDataModel.getSourceFields() == null) {
            ORMService ormService = (ORMService) ServiceFactory.getService("ORMService");
            chatDataModel.setQueryData(false);
            ormService.queryAnslysisDataByDataSet(chatDataModel, null, false);
            chatDataModel.setQueryData(true);
        }
        // Parsed as a list of strings; the recall step is skipped when it is null or is the
        // literal list holding one empty string.
        List<String> dimensionRecalls = JSONObject.parseObject(dimension, List.class);
        List<String> filterList = new ArrayList<>();
        List<SearchFilter> userDimList = new ArrayList<>();
        // A filter becomes a user dimension when one recall string contains both its field's show
        // name and one of its non-empty values. For example, a recall of "region East" matches a
        // region filter whose value is East. The filter is added once per matching pair.
        if (dimensionRecalls != null && !"[\"\"]".equals(dimension)) {
            Map<String, List<Field>> fieldsMap = chatDataModel.getSourceFields().stream().collect(Collectors.groupingBy(Field::getFieldCode));
            searchData.getFilters().forEach(searchFilter -> {
                dimensionRecalls.forEach(knowledgeVO -> {
                    List<Field> fields = fieldsMap.get(searchFilter.getFieldCode());
                    if (fields != null) {
                        String showName = fields.get(0).getShowName();
                        if (knowledgeVO.contains(showName)) {
                            searchFilter.getValue().forEach(condition -> {
                                if (StringUtil.isNotEmpty(condition.toString()) && knowledgeVO.contains(condition.toString())) {
                                    filterList.add(showName);
                                    userDimList.add(searchFilter);
                                }
                            });
                        }
                    }

                });
            });
        }

        // All source fields; metrics are dropped next.
        List<Field> sourceFields = chatDataModel.getSourceFields();
        //剩下的维度做对比
        sourceFields = sourceFields.stream().filter(field -> !field.getMetric()).collect(Collectors.toList());

        // Comparison candidates are non-metric, non-date fields that were not matched as user
        // dimensions.
        List<SearchFilter> compareFieldList = new ArrayList<>(sourceFields.size());
        List<SearchFilter> finalCompareFieldList = compareFieldList;
        sourceFields.stream().forEach(field -> {
            if ("DATE".equals(field.getFieldType())) {
                return;
            }
            if (filterList.contains(field.getShowName())) {
                return;
            }
            finalCompareFieldList.add(SearchFilter.convertSearchFilter(field));
        });
        compareFieldList = finalCompareFieldList;
        // The date filter is always pinned as a user dimension.
        userDimList.add(dateFilter);

        List<String> haveDims = new ArrayList<>();
        List<String> resultFilter = new ArrayList<>(10);
        // With a single result row, each candidate that has a value in that row is pinned with "="
        // to that value and moved to the user dimensions. haveDims prevents a field code from
        // being added twice.
        if (searchData.getValues().size() == 1) {
            Map<String, Object> values = searchData.getValues().get(0);
            // 太细了，过滤掉
            compareFieldList = compareFieldList.stream().filter(searchFilter -> {
                if (values.get(searchFilter.getFieldCode()) != null) {
                    if (!haveDims.contains(searchFilter.getFieldCode())) {
                        searchFilter.setOp("=");
                        searchFilter.setValue(Lists.newArrayList(values.get(searchFilter.getFieldCode())));
                        userDimList.add(searchFilter);
                        haveDims.add(searchFilter.getFieldCode());
                        resultFilter.add(searchFilter.getFieldCode());
                        return false;//如果一行，仍等于时不做变动比较了，只做贡献率
                    }
                }
                return true;
            }).collect(Collectors.toList());
        }

        // The data set config can exclude dimensions; a field is dropped when the undimension
        // string contains its field code.
        ChatDimAnalysisConfigDTO chatDimAnalysisConfigDTO = getDimConfig(chatDataModel.getDataSetId());
        if (chatDimAnalysisConfigDTO != null) {
            if ("1".equals(chatDimAnalysisConfigDTO.getIscheckdimension())) {
                if ("1".equals(chatDimAnalysisConfigDTO.getUndimensionvalue())) {
                    if (StringUtils.isNotBlank(chatDimAnalysisConfigDTO.getUndimension())) {
                        compareFieldList = compareFieldList.stream().filter(searchFilter -> {
                            return !chatDimAnalysisConfigDTO.getUndimension().contains(searchFilter.getFieldCode());
                        }).collect(Collectors.toList());
                    }
                }
            }
        }


        // Nothing left to compare means attribution cannot run.
        if (CollectionUtils.isEmpty(compareFieldList)) {
            log.warn("compareFieldList-null!");
            return null;
        }

        // The first value of each non-date user dimension, without duplicates, is concatenated
        // without a separator into the question prefix.
        List<String> shownames = new ArrayList<>();
        userDimList.stream().filter(searchFilter -> !"DATE".equals(searchFilter.getFieldType())).forEach(searchFilter -> {
            if (!shownames.contains(searchFilter.getValue().get(0).toString())) {
                shownames.add(searchFilter.getValue().get(0).toString());
            }
        });

        String queryString = String.join("", shownames);
        // {index} is filled per metric below; {date} and {dim} are filled by getAttributionData.
        String question = "请对{date}的" + queryString + "{dim}{index}波动做归因分析";

        //下一步是判断度量的数量，且保存拆项的数据返回给前端
        List<List<Integer>> result = new ArrayList<>(10);
        // Starts with a placeholder so entry numbers begin at 1.
        List<Integer> indexes = Lists.newArrayList(0);
        // When the config lists effective indicators, only metrics whose code appears in that
        // string get an entry.
        String effindicators = chatDimAnalysisConfigDTO != null ? chatDimAnalysisConfigDTO.getEffindicators() : null;

        Map<String, Object> saveExtendData = new HashMap<>();
        // Example: with fields [region, sales, cost], two rows and no indicator restriction, the
        // grid is [[null,1,2],[null,3,4]]. Entries 1 to 4 are saved under the keys "1" to "4".
        for (int i = 0; i < searchData.getValues().size(); i++) {
            List<Integer> indexesNum = new ArrayList<>();
            int finalI = i;
            // Each cell is an entry number for an eligible metric, or null for a non-metric or
            // excluded field.
            searchData.getFields().forEach(field -> {
                if (field.getMetric()) {
                    // Question template specialised with the metric's show name.
                    String questionstr = question.replace("{index}", field.getShowName());
                    // Entry stores the metric field, its row index and the question; the
                    // two-argument checkAnalysisCondition and getAttributionData read these back.
                    Map<String, Object> fieldMap = MapUtils.of("field", field, "rowIndex", finalI, "question", questionstr);
                    if (StringUtils.isBlank(effindicators)) {
                        saveExtendData.put(String.valueOf(indexes.size()), fieldMap);
                        indexesNum.add(indexes.size());
                        indexes.add(indexes.size());
                    } else if (effindicators.contains(field.getFieldCode())) {
                        saveExtendData.put(String.valueOf(indexes.size()), fieldMap);
                        indexesNum.add(indexes.size());
                        indexes.add(indexes.size());
                    } else {
                        indexesNum.add(null);
                    }
                } else {
                    indexesNum.add(null);
                }
            });
            result.add(indexesNum);
        }

        // Saved next to the numbered entries; the two-argument checkAnalysisCondition reads both
        // lists back.
        saveExtendData.put("userDimList", userDimList);
        saveExtendData.put("compareFieldList", compareFieldList);

        // New id for the extend record; it is returned as a string for the client.
        Long dataId = ID.genLongId();
        saveExtendData(dataId, saveExtendData, chatDataModel.getId());

        // Returns the record id and the entry-number grid.
        return MapUtils.of("attributionDataId", String.valueOf(dataId),
                "attributionIndexs", result);
    }

    /**
     * Persists the attribution data as JSON in one new extend record with the TDA type, linked to
     * the chat data id.
     */
    private void saveExtendData(Long id, Map<String, Object> data, Long dataId) {
        ChatDataExtendModel chatDataExtendModel = new ChatDataExtendModel();
        chatDataExtendModel.setId(id);
        chatDataExtendModel.setDataId(dataId);
        chatDataExtendModel.setExtendData(JSONObject.toJSONString(data));
        chatDataExtendModel.setType(DataAnalysisServiceEnum.TDA.getType());
        chatDataExtendModel.setCreatedDate(new Date());
        ChatDataExtendMapper.insert(chatDataExtendModel);
    }

    /**
     * Builds the query conditions for one period and one dimension. Conditions are deep-copied
     * through JSON, and copies that share a show name with a user dimension are removed. The user
     * dimension filters themselves are appended without copying, so their date values are
     * overwritten by each call. A condition with the comparison dimension's show name gets op
     * "!="; if none exists, the comparison filter itself is set to "!=" with a single empty-string
     * value and appended.
     */
    private List<SearchFilter> addConditions(List<SearchFilter> conditions, List<SearchFilter> userDimList, SearchFilter compareFilter, List<Object> dateList) {
        // JSON round trip gives independent SearchFilter copies of the caller's conditions.
        List<SearchFilter> result = (List<SearchFilter>) JSONObject.parseObject(JSONObject.toJSONString(conditions), List.class).stream().map(o -> {
            SearchFilter searchFilter = JSONObject.parseObject(JSONObject.toJSONString(o), SearchFilter.class);
            return searchFilter;
        }).collect(Collectors.toList());


        //result也去重
        Map<String, List<SearchFilter>> userDimMap = userDimList.stream().collect(Collectors.groupingBy(searchFilter ->
                searchFilter.getShowName()));
        // Removes copies that would clash with a user dimension of the same show name.
        result = result.stream().filter(searchFilter -> {
            return !userDimMap.containsKey(searchFilter.getShowName());
        }).collect(Collectors.toList());


        // User dimensions take priority over the original conditions.
        result.addAll(userDimList);
        Boolean isExist = false;
        // Every DATE filter, including the shared user date filter, gets this period's dates.
        for (SearchFilter filter : result) {
            if (compareFilter.getShowName().equals(filter.getShowName())) {
                isExist = true;
                filter.setOp("!=");
            }
            if ("DATE".equals(filter.getFieldType())) {
                filter.setValue(dateList);
            }
        }
        // The comparison filter object from the caller's list is changed here and added.
        if (!isExist) {
            compareFilter.setOp("!=");
            compareFilter.setValue(Collections.singletonList(""));
            result.add(compareFilter);
        }
        return result;
    }

    /**
     * Adds every remaining non-metric source field that is not a user dimension and not yet listed
     * to the comparison list: DATE fields get IS NOT NULL, others get "!=" with a value of two
     * quote characters. When the data set config enables dimension checking, it can replace the
     * row cap with its dimension number and remove excluded field codes. Returns the row cap.
     */
    private Integer filterCompareFieldList(List<SearchFilter> compareFieldList, List<SearchFilter> userDimensionList, ChatDimAnalysisConfigDTO chatDimAnalysisConfigDto, ChatDataModel chatDataModel, Integer dataSize) {
        // Source fields of the model; metrics and user dimensions are removed next.
        List<Field> sourceFields = chatDataModel.getSourceFields();
        List<String> userDim = userDimensionList.stream().map(field -> field.getShowName()).collect(Collectors.toList());
        sourceFields = sourceFields.stream().filter(field -> !field.getMetric()).filter(field -> !userDim.contains(field.getShowName())).collect(Collectors.toList());//剩下的维度做对比

        // Starts from an empty list when the given one is empty.
        if (CollectionUtils.isEmpty(compareFieldList)) {
            compareFieldList = new ArrayList<>();
        }
        if (chatDimAnalysisConfigDto != null) {
            if ("1".equals(chatDimAnalysisConfigDto.getIscheckdimension())) {
                if ("1".equals(chatDimAnalysisConfigDto.getDimensionvalue())) {
                    // The configured number must parse as an integer, otherwise a
                    // NumberFormatException is thrown.
                    dataSize = Integer.parseInt(chatDimAnalysisConfigDto.getDimensionnumber());// 覆盖为新配置
                }
                // Exclusion matches when the undimension string contains the field code.
                if ("1".equals(chatDimAnalysisConfigDto.getUndimensionvalue()) && StringUtils.isNotBlank(chatDimAnalysisConfigDto.getUndimension())) {
                    // 不做归因分析的维度在最终结果中过滤掉
                    sourceFields = sourceFields.stream().filter(field -> !chatDimAnalysisConfigDto.getUndimension().contains(field.getFieldCode())).collect(Collectors.toList());
                    compareFieldList = compareFieldList.stream().filter(field -> !chatDimAnalysisConfigDto.getUndimension().contains(field.getFieldCode())).collect(Collectors.toList());
                }
            }
        }

        // Show names already listed, so no dimension is added twice.
        List<String> components = compareFieldList.stream().map(SearchFilter::getShowName).collect(Collectors.toList());
        List<SearchFilter> additionalFields = sourceFields.stream()
                .filter(field -> !components.contains(field.getShowName())).map(field -> {
                    SearchFilter searchFilter = SearchFilter.convertSearchFilter(field);
                    searchFilter.setOp("!=");
                    if ("DATE".equals(field.getFieldType())) {
                        searchFilter.setOp("IS NOT NULL");
                    }
                    searchFilter.setValue(Lists.newArrayList("''"));
                    return searchFilter;
                })
                .collect(Collectors.toList());

        // Added fields follow the dimensions already listed.
        compareFieldList.addAll(additionalFields);

        return dataSize;
    }


    /**
     * Rebuilds the attribution inputs for the chosen entry. It pins the selected row's dimension
     * values and the compare dates, then queries the compare-period total of the indicator. It
     * returns the source row, the compare row, both date lists, the user and comparison dimension
     * lists and the indicator field, or null when a multi-row compare result has no row at the
     * stored row index.
     */
    public Map<String, Object> checkAnalysisCondition(ChatDataModel chatDataModel, AiChatMessageVO aiChatMessageVo) {
        log.info("AttributionAnalysisService-checkAnalysisCondition:{}", JSONObject.toJSONString(chatDataModel));

        // The entry number is used as the string key in the stored extend data.
        String index = aiChatMessageVo.getExtend().get("attributionIndex").toString();
        // Compare period chosen by the user.
        List<Object> compareDates = (List<Object>) aiChatMessageVo.getExtend().get("attributionCompareDate");
        // Loads the extend record saved earlier.
        ChatDataExtendModel chatDataExtendModel = ChatDataExtendMapper.queryChatDataId(Long.parseLong(aiChatMessageVo.getExtend()
                .get("attributionDataId").toString()));
        // Stored JSON parsed back into a map.
        Map<String, Object> dataMap = JSONObject.parseObject(chatDataExtendModel.getExtendData(), Map.class);
        // Numbered entry holding the indicator field and the row index.
        Map<String, Object> extendMap = (Map<String, Object>) dataMap.get(index);

        // Indicator field rebuilt from the stored entry.
        JSONObject indexField = (JSONObject) extendMap.get("field");
        Field indicatorField = new Field();
        indicatorField.setFieldType(indexField.getString("fieldType"));
        indicatorField.setShowName(indexField.getString("fieldName"));
        indicatorField.setFieldCode(indexField.getString("fieldCode"));

        // Stored lists deserialized into fresh SearchFilter objects.
        List<SearchFilter> userDimList = ((JSONArray) dataMap.get("userDimList")).toJavaList(SearchFilter.class);
        List<SearchFilter> compareFieldList = ((JSONArray) dataMap.get("compareFieldList")).toJavaList(SearchFilter.class);

        // searchData is rewritten into a compare query; sourceSearchData stays untouched to find
        // the source dates.
        SearchData searchData = JSONObject.parseObject(chatDataModel.getSearchData(), SearchData.class);
        SearchData sourceSearchData = JSONObject.parseObject(chatDataModel.getSearchData(), SearchData.class);
        // Conditions for the compare query: the date first, then the pinned dimensions.
        List<SearchFilter> filters = new ArrayList<>();
        // 替换时间范围, 同环比
        for (SearchFilter filter : searchData.getFilters()) {
            // Only the first DATE filter is moved to the compare period; a single date, or none,
            // switches the op to "=".
            if ("DATE".equals(filter.getFieldType())) {
                filter.setValue(compareDates);
                if (compareDates.size() <= 1) {
                    filter.setOp("=");
                }
                filters.add(filter);
                break;
            }
        }
        // Row of the original results the user selected.
        Integer rowIndex = Integer.parseInt(extendMap.get("rowIndex").toString());
        // The source total is this row as it stands, so the source period is not queried again.
        Map<String, Object> sourceSumValue = searchData.getValues().get(rowIndex);

        // 获得同环比数据-
        Map<String, List<Field>> fieldMap = searchData.getFields().stream().filter(field -> !field.getMetric() && !"DATE".equals(field.getFieldType())).collect(Collectors.groupingBy(field -> field.getFieldCode()));
        List<String> dimFilter = new ArrayList<>(10);
        if (fieldMap != null) {
            List<String> haveDim = new ArrayList<>(2);
            // Existing filters on those columns are pinned to the row value and also become user
            // dimensions.
            searchData.getFilters().forEach(searchFilter -> {
                if (fieldMap.get(searchFilter.getFieldCode()) != null) {
                    searchFilter.setOp("=");
                    searchFilter.setValue(Lists.newArrayList(sourceSumValue.get(searchFilter.getFieldCode())));
                    filters.add(searchFilter);
                    dimFilter.add(searchFilter.getFieldCode());
                    userDimList.add(searchFilter);
                    haveDim.add(searchFilter.getFieldCode());
                }
            });

            // Columns with no matching filter get a new "=" filter from the field itself.
            fieldMap.forEach((s, fields) -> {
                if (!haveDim.contains(s)) {
                    SearchFilter searchFilter = SearchFilter.convertSearchFilter(fields.get(0));
                    searchFilter.setOp("=");
                    searchFilter.setValue(Lists.newArrayList(sourceSumValue.get(searchFilter.getFieldCode())));
                    filters.add(searchFilter);
                    dimFilter.add(searchFilter.getFieldCode());
                    userDimList.add(searchFilter);
                }
            });
        }
        //value与filter保持一致
        searchData.setFields(Lists.newArrayList(indicatorField));
        chatDataModel.setSearchData(JSONObject.toJSONString(searchData));
        // Switched on for this query and switched off again before returning.
        chatDataModel.setRepaceShowField(Boolean.TRUE);//DECIMAL-样式字段 直接替换
        ORMService ormService = (ORMService) ServiceFactory.getService("ORMService");
        // Compare-period total using the pinned filters.
        List<Map<String, Object>> values = ormService.queryAnslysisDataByDataSet(chatDataModel,filters, false);
        // An empty result becomes a zero row. With several rows, the one at the stored row index
        // is used, or null is returned when there are fewer rows than that index.
        if (CollectionUtils.isEmpty(values) || values.size() > 1) {
            log.info("同比时间values:{}:{}", JSONObject.toJSONString(filters), JSONObject.toJSONString(values));
            if (CollectionUtils.isEmpty(values)) {
                values = Lists.newArrayList(MapUtils.of(indicatorField.getFieldCode(), 0));
            } else {
                if (rowIndex >= values.size()) {
                    return null;
                }
                values = Lists.newArrayList(values.get(rowIndex));
            }

        }
        //原来的都是ai整理过的，可能与userDim重复
        List<String> resultFilter = new ArrayList<>(10);
        // Original filters by show name, used to restore values that were rewritten above.
        Map<String, List<SearchFilter>> conditionMap = searchData.getFilters().stream().collect(Collectors.groupingBy(SearchFilter::getShowName));
        // 原问题里的过滤
        if (CollectionUtils.isNotEmpty(dimFilter)) {
            compareFieldList = compareFieldList.stream().filter(searchFilter ->
                            !dimFilter.contains(searchFilter.getFieldCode())
            ).collect(Collectors.toList());
            compareFieldList.forEach(searchFilter -> {
                if (conditionMap.containsKey(searchFilter.getShowName())) {
                    searchFilter.setValue(conditionMap.get(searchFilter.getShowName()).get(0).getValue());
                    searchFilter.setOp(conditionMap.get(searchFilter.getShowName()).get(0).getOp());
                    searchFilter.setAggMethod(conditionMap.get(searchFilter.getShowName()).get(0).getAggMethod());
                }
            });
        }


        // User dimensions likewise take the value, op and aggregation of the original filter with
        // the same show name.
        userDimList.forEach(searchFilter -> {
            if (!resultFilter.contains(searchFilter.getFieldCode())) {
                if (conditionMap.containsKey(searchFilter.getShowName())) {
                    searchFilter.setValue(conditionMap.get(searchFilter.getShowName()).get(0).getValue());
                    searchFilter.setOp(conditionMap.get(searchFilter.getShowName()).get(0).getOp());
                    searchFilter.setAggMethod(conditionMap.get(searchFilter.getShowName()).get(0).getAggMethod());
                }
            }
        });
        // Source period: the selected row's date when the results have a date column, otherwise
        // the original date filter's values.
        List<Object> sourceDateTimes = null;
        Field fieldDate = sourceSearchData.getFields().stream().filter(searchFilter ->
                "DATE".equals(searchFilter.getFieldType())).findFirst().orElse(null);

        if (fieldDate != null) {
            sourceDateTimes = Lists.newArrayList(sourceSumValue.get(fieldDate.getFieldCode()));
        }



        if (CollectionUtils.isEmpty(sourceDateTimes)) {
            SearchFilter sourceDate = sourceSearchData.getFilters().stream().filter(searchFilter ->
                    "DATE".equals(searchFilter.getFieldType())).findFirst().orElse(null);
            sourceDateTimes = sourceDate.getValue();
        }
        // Both totals are read with the indicator's field code.
        Object sourceSum = sourceSumValue.get(indicatorField.getFieldCode());
        Object compareSum = values.get(0).get(indicatorField.getFieldCode());
        log.info("sourceSum:{}compareSum:{}sourceDateTimes:{}:compareDates{}",
                sourceSum, compareSum, JSONObject.toJSONString(sourceDateTimes), JSONObject.toJSONString(compareDates));
        //同比指标是null
        if (compareSum == null) {
            values = Lists.newArrayList(MapUtils.of(indicatorField.getFieldCode(), 0));
        }
        // The data set's dimension config is attached as extra data for analysis to read.
        ChatDimAnalysisConfigDTO chatDimAnalysisConfigDTO = getDimConfig(chatDataModel.getDataSetId());
        chatDataModel.setExtraData(chatDimAnalysisConfigDTO);
        chatDataModel.setRepaceShowField(Boolean.FALSE);
        // Copies the source field's display format onto the indicator for the charts.
        chatDataModel.getSourceFields().forEach(field -> {
            if(field.getFieldCode().equals(indicatorField.getFieldCode())){
                indicatorField.setFormat(field.getFormat());
            }
        });
        // Marks the end of the condition check in the log.
        log.info("DADataAnalysisService-checkAnalysisCondition:-END");
        // The keys here are the ones analysis reads.
        return MapUtils.of("sourceSum", sourceSumValue, "compareSum", values.get(0),
                "sourceDate", sourceDateTimes, "compareDate", compareDates, "userDimList", userDimList,
                "compareFieldList", compareFieldList, "indicator", indicatorField);
    }

    /**
     * Reads the dimension attribution config for a data set. It returns null when there is no row,
     * and the last row read when there are several.
     */
    private ChatDimAnalysisConfigDTO getDimConfig(Long dataSetId) {
        String sql = "select " +
                "fid,fdatasetid,feffindicators,fischeckdimension,fdimensionvalue," +
                "fdimensionnumber,fundimensionvalue,fundimension " +
                "from t_cbi_dimen_att_config " +
                "where fdatasetid = ?";
        // The data set id is bound as the only query parameter.
        return DB.query(CBIConstant.DB_ROUTE, sql, new Object[]{dataSetId}, resultSet -> {
            ChatDimAnalysisConfigDTO configDto = null;
            while (resultSet.next()) {
                configDto = new ChatDimAnalysisConfigDTO();
                configDto.setEffindicators(resultSet.getString("feffindicators"));
                configDto.setIscheckdimension(resultSet.getString("fischeckdimension"));
                configDto.setDimensionvalue(resultSet.getString("fdimensionvalue"));
                configDto.setDimensionnumber(resultSet.getString("fdimensionnumber"));
                configDto.setUndimensionvalue(resultSet.getString("fundimensionvalue"));
                configDto.setUndimension(resultSet.getString("fundimension"));
            }
            return configDto;
        });
    }


}
