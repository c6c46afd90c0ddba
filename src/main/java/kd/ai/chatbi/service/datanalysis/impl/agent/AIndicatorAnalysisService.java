/*
 * Explains how a metric's change is split across dimensions. The code compares one chosen metric
 * cell of a stored query result with the same query re-run for a compare date, then breaks the
 * difference down by each string dimension column of the agent's data model. Preparation runs in
 * this order: checkAnalysisCondition(ChatDataModel) saves one extend record indexing every
 * eligible metric cell, and getAttributionData turns a chosen index into a question and
 * compare-date options. The analysis run then reads that record through attributionDataId and
 * attributionIndex in the message extend. SQL is never edited as text: convertSql,
 * addDimensionToSql and getWhereFields parse it into an AST, rewrite or inspect it, and format it
 * back.
 */
package kd.ai.chatbi.service.datanalysis.impl.agent;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.io.PrintWriter;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.ai.chatbi.common.config.ChatBiConfig;
import kd.ai.chatbi.common.entity.ChatDataExtendModel;
import kd.ai.chatbi.common.entity.ChatDataModel;
import kd.ai.chatbi.common.entity.Field;
import kd.ai.chatbi.common.entity.SearchData;
import kd.ai.chatbi.common.entity.SearchFilter;
import kd.ai.chatbi.common.enums.DataAnalysisServiceEnum;
import kd.ai.chatbi.common.utils.MapUtils;
import kd.ai.chatbi.common.utils.StringUtils;
import kd.ai.chatbi.common.vo.AiChatMessageVO;
import kd.ai.chatbi.common.vo.QueryDataParamVo;
import kd.ai.chatbi.dao.ChatDataExtendMapper;
import kd.ai.chatbi.dao.ChatDataMapper;
import kd.ai.chatbi.sdk.dto.chart.in.CompareCardData;
import kd.ai.chatbi.sdk.dto.chart.in.VolatilityAnalyzeData;
import kd.ai.chatbi.service.agent.AgentService;
import kd.ai.chatbi.service.chat.AiChatService;
import kd.ai.chatbi.service.chat.AiChatServiceFactory;
import kd.ai.chatbi.service.datanalysis.AbstractAnalysisService;
import kd.ai.chatbi.service.datanalysis.handler.CompareCardHandler;
import kd.ai.chatbi.service.datanalysis.handler.VolatilityAnalyzeHandler;
import kd.ai.chatbi.servicehelper.ServiceFactory;
import kd.ai.chatbi.sqlengine.datamodel.DataModel;
import kd.ai.chatbi.sqlengine.datamodel.LogicalColumn;
import kd.ai.chatbi.sqlengine.datamodel.LogicalTable;
import kd.ai.chatbi.sqlengine.sql.QueryUtil;
import kd.ai.chatbi.sqlengine.sql.SqlFormatter;
import kd.ai.chatbi.sqlengine.sql.parser.SqlParser;
import kd.ai.chatbi.sqlengine.sql.tree.ComparisonExpression;
import kd.ai.chatbi.sqlengine.sql.tree.Expression;
import kd.ai.chatbi.sqlengine.sql.tree.Identifier;
import kd.ai.chatbi.sqlengine.sql.tree.LogicalExpression;
import kd.ai.chatbi.sqlengine.sql.tree.Query;
import kd.ai.chatbi.sqlengine.sql.tree.QuerySpecification;
import kd.ai.chatbi.sqlengine.sql.tree.Relation;
import kd.ai.chatbi.sqlengine.sql.tree.SampledRelation;
import kd.ai.chatbi.sqlengine.sql.tree.Select;
import kd.ai.chatbi.sqlengine.sql.tree.SelectItem;
import kd.ai.chatbi.sqlengine.sql.tree.SingleColumn;
import kd.ai.chatbi.sqlengine.sql.tree.Statement;
import kd.ai.chatbi.sqlengine.sql.tree.StringLiteral;
import kd.ai.chatbi.sqlengine.sql.tree.Table;
import kd.ai.chatbi.utils.math.DimensionChangeAnalyzer;
import kd.ai.chatbi.utils.math.JsDivergenceUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class AIndicatorAnalysisService extends AbstractAnalysisService {

    /**
     * Key in each extend-data entry that holds the entry's row position in the values list of the
     * stored search data.
     */
    private static final String ROW_INDEX = "rowIndex";

    /**
     * Key in each extend-data entry that holds a copy of the metric Field, with that row's value
     * set on it.
     */
    private static final String INDEX_Field = "field";

    /**
     * Key in each dimension's resultMap that holds the classified contribution rates.
     */
    private static final String Contribution_Rate = "contributionRate";

    /**
     * Key in each dimension's resultMap that holds the classified change rates.
     */
    private static final String Chanage_Rate = "changeRate";

    private static final Log log = LogFactory.getLog(AIndicatorAnalysisService.class);

    /**
     * Streams two charts and then the LLM answer. The compare card shows the metric total at the
     * source date against the compare date. The volatility chart breaks the change down by the top
     * dimensions. Per dimension, the source and compare SQL each get that dimension added. Item
     * values are aligned, then change rates, contribution rates and a JS divergence are computed.
     * The divergence ranks the dimensions. Only the first metric field and the first DATE field of
     * the source query are used throughout.
     */
    @Override
    protected void analysis(AiChatMessageVO aiChatMessageVo, PrintWriter printWriter, ChatDataModel chatDataModel, StringBuffer historyMsg) {
        log.info("Agent-AttributionAnalysisService-start");
        String userMsg = aiChatMessageVo.getContent();

        // Re-runs the source query at the first compare date. A null or row-less result ends the
        // run after a single message, before any chart is sent.
        SearchData dataMap = checkAnalysisCondition(chatDataModel, aiChatMessageVo);
        if (dataMap == null || dataMap.getValues().isEmpty()) {
            log.info("不满足归因条件！");
            sendMsg(aiChatMessageVo, printWriter, "-- 不满足归因条件 --", false);
            return;
        }

        log.info("dataMap:{}", JSONObject.toJSONString(dataMap.getValues()));

        // The topic id doubles as the agent id. A non-numeric topic id throws here, before
        // anything is streamed.
        Long agentId = Long.parseLong(aiChatMessageVo.getTopicId());

        // 获取源查询SQL
        String sourceSql = JSONObject.parseObject(chatDataModel.getOrmParamVO()).get("logicalSql").toString();
        AgentService agentService = (AgentService) ServiceFactory.getService("AgentService");
        // Runs the source SQL unchanged. Its row at attributionRowIndex is taken to be the same
        // row the user picked in the stored search data.
        SearchData sourceresult = agentService.executeQueryData(sourceSql, agentId.toString(), true, null, null, null);
        Object attributionIndex = aiChatMessageVo.getExtend().get("attributionIndex");
        ChatDataExtendModel attributionExtendModel = ChatDataExtendMapper.queryChatDataId(Long.parseLong(aiChatMessageVo.getExtend().get("attributionDataId").toString()));
        // The extend data is a JSON object keyed by the attribution index as a string. For
        // example, "2" -> {rowIndex: 1, field: {...}} gives attributionRowIndex 1.
        int attributionRowIndex = Integer.parseInt(((Map) JSONObject.parseObject(attributionExtendModel.getExtendData(), Map.class).get(attributionIndex.toString())).get(ROW_INDEX).toString());
        // Only metricFields.get(0) is used below. A source query with no metric field throws
        // IndexOutOfBoundsException at its first use.
        List<Field> metricFields = sourceresult.getFields().stream().filter(Field.class::isInstance).map(Field.class::cast).filter(field -> field.getMetric()).collect(Collectors.toList());
        List<Field> dataFields = sourceresult.getFields().stream().filter(Field.class::isInstance).map(Field.class::cast).filter(field -> "DATE".equals(field.getFieldType())).collect(Collectors.toList());
        // The source date is read from the stored search data row of the entry at attributionIndex, using the
        // first DATE field of the re-run source query. That query must therefore return at least
        // one DATE field.
        String sourceDataTime = JSONObject.parseObject(chatDataModel.getSearchData()).getJSONArray("values").getJSONObject(attributionRowIndex).get(dataFields.get(0).getFieldCode()).toString();
        List<Object> sourceDataTimeList = new ArrayList<>(16);
        sourceDataTimeList.add(sourceDataTime);
        List<Object> attributionCompareDate = (List<Object>) aiChatMessageVo.getExtend().get("attributionCompareDate");
        String timeDimensionName = dataFields.get(0).getFieldCode();
        // Both totals are cast straight to BigDecimal, so a row value of another numeric type
        // fails with ClassCastException.
        BigDecimal sourceResultData = (BigDecimal) sourceresult.getValues().get(attributionRowIndex).get(metricFields.get(0).getFieldCode());
        // The compare total is read from the first row of the compare-date result that
        // checkAnalysisCondition returned.
        BigDecimal compareResultData = (BigDecimal) dataMap.getValues().get(0).get(metricFields.get(0).getFieldCode());

        CompareCardData compareCardData = CompareCardHandler.buildChartData(sourceResultData,
                compareResultData, metricFields.get(0), sourceDataTimeList, attributionCompareDate);

        // The literal "</think>" is written before any chart, so it precedes all answer content in
        // the stream.
        sendMsg(aiChatMessageVo, printWriter, "</think>", false);
        // 开始发送答案
        chatDataModel.setAnswerBeginTime(new Date());
        String buildChart = CompareCardHandler.buildChart(compareCardData);
        sendMsg(aiChatMessageVo, printWriter, buildChart, false);
        historyMsg.append(buildChart);
        DataModel dataModel = agentService.getDataModel(agentId, "");
        // The compare SQL is the source SQL with each top-level date equality pointed at the first
        // compare date. Whitespace is collapsed so that the dimension rewrite below parses a
        // single-line statement.
        String compareSql = convertSql(attributionCompareDate.get(0).toString(), sourceSql, dataModel).replaceAll("\\s+", " ").trim();
        // 执行分析查询
        Map<String, Map<String, Map<String, Map<String, BigDecimal>>>> result = new ConcurrentHashMap<>(100);
        // result (just above) maps dimension name to changeRate/contributionRate, then to the
        // classifier's groups, then to item values. influenceDimensionMap maps dimension name to
        // its JS divergence. A dimension whose loop step fails appears in neither map.
        Map<String, BigDecimal> influenceDimensionMap = new ConcurrentHashMap<>();
        //影响度使用的计算精度
        MathContext mc = new MathContext(10, RoundingMode.HALF_UP);
        // Keyed by the dimension's alias, not its name, and then by item, holding the absolute
        // change. It covers every processed dimension, not only the top ones.
        Map<String, Map<String, BigDecimal>> allCountChanage = new HashMap<>();
        List<LogicalTable> logicalTables = dataModel.getLogicalTables();
        // Only the first logical table of the data model supplies candidate dimensions, and only
        // its STRING columns of kind DIMENSION.
        List<LogicalColumn> columns = logicalTables.get(0).getColumns();
        // 获取基础维度指标名
        List<String> dimensionStringNames = columns.stream()
                .filter(column -> "STRING".equals(column.getType()) && "DIMENSION".equals(column.getKind().name()))
                .map(LogicalColumn::getName)
                .collect(Collectors.toList());
        // 获取基础维度指标名和别名
        List<Map<String, String>> dimensionFilterList = columns.stream()
                .filter(column -> "STRING".equals(column.getType()) && "DIMENSION".equals(column.getKind().name()))
                .map(column -> {
                    Map<String, String> map = new HashMap<>();
                    map.put("name", column.getName());
                    map.put("alias", column.getAlias());
                    return map;  // 获取列别名
                })
                .collect(Collectors.toList());
        // Dimensions already tested in the source WHERE are dropped because they are pinned there.
        // For example, with WHERE region = 'East', breaking down by region would give a single
        // item.
        List<String> alreadyHaveDimensionName = getWhereFields(sourceSql);
        dimensionStringNames = dimensionStringNames.stream()
                .filter(name -> !alreadyHaveDimensionName.contains(name))
                .collect(Collectors.toList());
        dimensionFilterList = dimensionFilterList.stream()
                .filter(map -> !alreadyHaveDimensionName.contains(map.get("name")))
                .collect(Collectors.toList());
        log.info("dimensionStringNames:{}", JSONObject.toJSONString(dimensionStringNames));
        // Each dimension is handled on its own. Any exception is logged and only that dimension is
        // skipped, so one bad column does not stop the others.
        for (String dimensionName : dimensionStringNames) {
            try {
                // Both queries get the same rewrite: the time column is dropped from SELECT, the
                // dimension column is added, and rows whose dimension equals '合计' are excluded.
                String sourceSqlDimension = addDimensionToSql(sourceSql, dimensionName, timeDimensionName).replaceAll("\\s+", " ").trim();
                String compareSqlDimension = addDimensionToSql(compareSql, dimensionName, timeDimensionName).replaceAll("\\s+", " ").trim();
                SearchData source = agentService.executeQueryData(sourceSqlDimension, agentId.toString(), true, null, null, null);
                SearchData compare = agentService.executeQueryData(compareSqlDimension, agentId.toString(), true, null, null, null);
                List<Map<String, Object>> sourceValues = source.getValues();
                List<Map<String, Object>> compareValues = compare.getValues();
                if (sourceValues.isEmpty()) {
                    sourceValues = new ArrayList<>(2);
                }
                if (compareValues.isEmpty()) {
                    compareValues = new ArrayList<>(2);
                }
                log.info("sourceValues, compareValues:{},{}", sourceValues.toString(), compareValues.toString());
                Map<String, Map<String, Map<String, BigDecimal>>> resultMap = new HashMap<>(16);
                Map<String, BigDecimal> sourceValueList = new ConcurrentHashMap<>(16);
                Map<String, BigDecimal> compareValueList = new ConcurrentHashMap<>(16);
                String metricFieldCode = metricFields.get(0).getFieldCode();
                // Source rows need a non-null dimension and metric value, or the
                // NullPointerException drops this dimension. A repeated dimension value keeps the
                // last row's metric.
                for (int i = 0; i < sourceValues.size(); i++) {
                    Map<String, Object> stringObjectMap = sourceValues.get(i);
                    sourceValueList.put(stringObjectMap.get(dimensionName).toString(), new BigDecimal(stringObjectMap.get(metricFieldCode).toString()));
                }
                // Unlike the source loop, compare rows with a null dimension or metric are skipped
                // instead of failing. This loop reads compare.getValues() directly.
                for (int i = 0; i < compare.getValues().size(); i++) {
                    Map<String, Object> stringObjectMap = compare.getValues().get(i);
                    if (stringObjectMap.get(dimensionName) != null && stringObjectMap.get(metricFieldCode) != null) {
                        compareValueList.put(stringObjectMap.get(dimensionName).toString(), new BigDecimal(stringObjectMap.get(metricFieldCode).toString()));
                    }
                }
                // Both maps are padded only when their keys differ: each key missing on one side
                // is added there with 0 so the two hold the same keys. For example, source {A:10,
                // B:5} and compare {A:8, C:2} become {A:10, B:5, C:0} and {A:8, B:0, C:2}. When
                // the keys are equal, the maps are left as they are.
                if (!sourceValueList.keySet().equals(compareValueList.keySet())) {
                    for (String key : sourceValueList.keySet()) {
                        BigDecimal bigDecimal = compareValueList.get(key);
                        if (bigDecimal == null) {
                            compareValueList.put(key, new BigDecimal(0));
                        }
                    }
                    for (String key : compareValueList.keySet()) {
                        BigDecimal bigDecimal = sourceValueList.get(key);
                        if (bigDecimal == null) {
                            sourceValueList.put(key, new BigDecimal(0));
                        }
                    }
                }
                // The per-item result is read below only through its "change" and "changeRate"
                // keys.
                Map<String, Map<String, BigDecimal>> allCount = DimensionChangeAnalyzer.calculateChangeRates(sourceValueList, compareValueList);
                // 计算正增长率的维度项
                Map<String, BigDecimal> chanage = new HashMap<>();
                Map<String, BigDecimal> allCountChanageRate = new HashMap<>();
                // Splits the per-item result into two flat maps. Absolute changes go to the chart
                // data, and change rates go to classification.
                allCount.forEach((s, stringBigDecimalMap) -> {
                    chanage.put(s, stringBigDecimalMap.get("change"));
                    allCountChanageRate.put(s, stringBigDecimalMap.get("changeRate"));
                });
                // The classified change rates become this dimension's changeRate entry. The
                // contribution rates below go through the same classifier, with 5 in place of 50.
                Map<String, Map<String, BigDecimal>> positiveChangeRates = DimensionChangeAnalyzer.classifyChangeRates(allCountChanageRate, 50);
                resultMap.put(Chanage_Rate, positiveChangeRates);
                // The alias is the display name for allCountChanage. A dimension without a
                // matching entry falls back to its raw column name.
                String dimensionValueName = dimensionFilterList.stream()
                        .filter(map -> map.get("name").equals(dimensionName))  // 过滤name等于dimensionName的数据
                        .map(map -> map.get("alias"))  // 获取alias属性
                        .findFirst()  // 获取第一个符合条件的值
                        .orElse(dimensionName);  // 如果没有找到，返回name
                allCountChanage.put(dimensionValueName, chanage);
                // 计算贡献率
                Map<String, BigDecimal> allContributionRates = DimensionChangeAnalyzer.analyzeContributionRates(sourceValueList, compareValueList, sourceResultData, compareResultData);
                Map<String, Map<String, BigDecimal>> positiveContributionRates = DimensionChangeAnalyzer.classifyChangeRates(allContributionRates, 5);
                resultMap.put(Contribution_Rate, positiveContributionRates);
                result.put(dimensionName, resultMap);
                log.info("compareValues-pProb");
                // pProb and qProb are built from two maps that hold the same key set after the
                // padding above. The divergence between them is the dimension's influence score.
                List<BigDecimal> pProb = JsDivergenceUtils.mapValuesToProbabilityList(sourceValueList, mc);
                List<BigDecimal> qProb = JsDivergenceUtils.mapValuesToProbabilityList(compareValueList, mc);
                BigDecimal js = JsDivergenceUtils.jsDivergence(pProb, qProb);
                // 记录该维度的JS散度作为影响度
                influenceDimensionMap.put(dimensionName, js);
            } catch (Exception e) {
                log.error("DADataAnalysisService-error:", e);
            }
        }
        // The configured count defaults to "3". A non-numeric value throws NumberFormatException
        // outside the per-dimension try, which ends the whole analysis after the compare card.
        String topk = ChatBiConfig.getConfigValue("cbi_analysis_DA_topk_field_filter_num", "3");
        // Picks the given number of dimensions from the divergence map. Only these reach the
        // volatility chart.
        Map<String, BigDecimal> topFilter = DimensionChangeAnalyzer.getTopKChangeRates(influenceDimensionMap, Integer.parseInt(topk), true);
        // Maps each candidate dimension name to SearchFilter objects that carry its code and
        // alias. Where a name repeats, only the first filter is used below.
        Map<String, List<SearchFilter>> filterMap = dimensionFilterList.stream().map(map -> {
            // 创建 SearchFilter 实例
            SearchFilter searchFilter = new SearchFilter();

            // 使用 map 中的数据设置 SearchFilter 的属性
            searchFilter.setFieldCode(map.get("name"));  // "name" 为 fieldCode
            searchFilter.setShowName(map.get("alias"));  // "alias" 为显示名称

            // 返回 SearchFilter 实例
            return searchFilter;
        }).collect(Collectors.groupingBy(searchFilter -> searchFilter.getFieldCode()));
        sendMsg(aiChatMessageVo, printWriter, "\n" + "---" + "\n", false);
        // The chart input keyed by SearchFilter, so each top dimension carries both its code and
        // its display alias.
        Map<SearchFilter, Map<String, Map<String, Map<String, BigDecimal>>>> results = new HashMap<>();
        //供agent使用的数据
        Map<String, Map<String, Map<String, BigDecimal>>> datas = new HashMap<>();
        // A top dimension that has no filter entry is left out of the chart input.
        topFilter.forEach((key1, value) -> {
            List<SearchFilter> dimensionFilters = filterMap.get(key1);
            if (dimensionFilters != null && !dimensionFilters.isEmpty()) {
                SearchFilter searchFilter = dimensionFilters.get(0);
                results.put(searchFilter, result.get(key1));
            }
            if (result.containsKey(key1)) {
                datas.putAll(result.get(key1));
            }
        });
        // The chart gets the top dimensions' classified rates plus the absolute changes of every
        // processed dimension, keyed by alias.
        VolatilityAnalyzeData volatilityAnalyzeData = VolatilityAnalyzeHandler.buildChartData(results, metricFields.get(0), allCountChanage);
        String buildChart1 = VolatilityAnalyzeHandler.buildChart(volatilityAnalyzeData);
        log.info("VolatilityAnalyzeService buildChart:{}", buildChart1);
        // 输出并写入图片信息
        sendMsg(aiChatMessageVo, printWriter, buildChart1, false);
        historyMsg.append(buildChart1);
        // The compare card is stored in the message extend as JSON for the chat step that follows.
        aiChatMessageVo.getExtend().put("attribution_totality", JSONObject.toJSONString(compareCardData));
        // Flattens each chart tab into a tab name plus dataDetail keyed by item name. For example,
        // a row [A, 2, 0.4, 0.25] becomes "A" -> {变动量: 2, 贡献率: 0.4, 变动率: 0.25}. If a tab throws,
        // its map keeps only what was put before the failure.
        List<Map<String, Object>> datasMap = volatilityAnalyzeData.getTabs().stream().map(tabsData -> {
            Map<String, Object> map = new HashMap<>(3);
            try {
                map.put("所属模块", tabsData.getTab());
                Map<String, Map<String, String>> dataDetail = new HashMap<>(10);
                tabsData.getData().forEach(data -> {
                    if (data.size() > 0) {
                        data.forEach(data1 -> {
                            dataDetail.put(data1.get(0), MapUtils.of("变动量", data1.get(1), "贡献率", data1.get(2), "变动率", data1.get(3)));
                        });
                    }
                });
                map.put("dataDetail", dataDetail);
            } catch (Exception e1) {

            }
            return map;
        }).collect(Collectors.toList());
        aiChatMessageVo.getExtend().put("attribution_detail", JSONObject.toJSONString(datasMap));
        // This turn is flagged not to record history. Chart output is still appended to historyMsg
        // explicitly.
        aiChatMessageVo.setRecordHistory(Boolean.FALSE);

        // 需要传入原始的指令给LLM
        aiChatMessageVo.setContent(userMsg);
        AiChatService aiChatService = AiChatServiceFactory.getAiChatService(aiChatMessageVo);
        // The LLM step runs only when an auth config is present. Each run gets a fresh random
        // session id, and its history is appended after the two charts.
        if (aiChatMessageVo.getAuthConfig() != null) {
            aiChatMessageVo.setSessionId(UUID.randomUUID().toString());
            aiChatService.chat(aiChatMessageVo, printWriter);
            historyMsg.append(aiChatMessageVo.getHistory());
        }
    }

    /**
     * Turns a query into a per-item breakdown. Plain identifier select items equal to
     * timeFieldName are dropped. The dimension column is appended unless already selected, and
     * "dimension != '合计'" is ANDed onto WHERE. FROM, GROUP BY, HAVING, ORDER BY, OFFSET and LIMIT
     * are copied unchanged. Roughly, "SELECT month, sales FROM t WHERE region = 'East'" with
     * dimension product becomes "SELECT sales, product FROM t WHERE region = 'East' AND product <>
     * '合计'". A blank input, a parse failure or a non-query statement returns the SQL unchanged.
     */
    public static String addDimensionToSql(String sql, String dimensionName, String timeFieldName) {
        if (sql == null || sql.trim().isEmpty() || dimensionName == null || dimensionName.trim().isEmpty()) {
            return sql;
        }

        // 1. 生成SQL的AST语法树
        SqlParser parser = new SqlParser();
        Statement statement;
        try {
            statement = parser.createStatement(sql);
        } catch (Exception e) {
            // 解析失败返回原SQL
            return sql;
        }

        // 2. 检查语法树类型并获取查询体
        if (!(statement instanceof Query)) {
            return sql;
        }

        Query query = (Query) statement;
        // The cast assumes a plain SELECT body. A set operation here throws ClassCastException,
        // which analysis catches per dimension.
        QuerySpecification queryBody = (QuerySpecification) query.getQueryBody();

        // 3. 获取需要修改的SELECT部分
        Select select = queryBody.getSelect();
        List<SelectItem> selectItems = select.getSelectItems();

        // 4. 检查并删除SELECT中的日期字段
        List<SelectItem> newSelectItems = new ArrayList<>();
        for (SelectItem item : selectItems) {
            if (item instanceof SingleColumn) {
                SingleColumn singleColumn = (SingleColumn) item;
                Expression expr = singleColumn.getExpression();

                // 检查是否是标识符表达式
                if (expr instanceof Identifier) {
                    String fieldName = ((Identifier) expr).getValue();
                    // 如果不是时间字段，保留
                    if (!fieldName.equals(timeFieldName)) {
                        newSelectItems.add(item);
                    }
                    // 如果是时间字段，不添加到新列表（相当于删除）
                } else {
                    // 非标识符表达式（如函数、表达式等），默认保留
                    newSelectItems.add(item);
                }
            } else {
                // 非单列表达式（如*），默认保留
                newSelectItems.add(item);
            }
        }

        // 5. 检查新字段是否已经存在，如果不存在则添加
        boolean alreadyExists = newSelectItems.stream().anyMatch(item -> {
            if (item instanceof SingleColumn) {
                SingleColumn singleColumn = (SingleColumn) item;
                Expression expr = singleColumn.getExpression();
                return expr instanceof Identifier && ((Identifier) expr).getValue().equals(dimensionName);
            }
            return false;
        });

        if (!alreadyExists) {
            // The added column has no alias; analysis reads each result row by the bare dimension
            // name.
            newSelectItems.add(new SingleColumn(new Identifier(dimensionName)));
        }

        // 6. 修改WHERE子句，添加非合计过滤
        Optional<Expression> whereOptional = queryBody.getWhere();
        Expression where = whereOptional.orElse(null);

        // 创建新的WHERE条件：字段名 != '合计'
        Expression newWhereCondition = new ComparisonExpression(
                ComparisonExpression.Operator.NOT_EQUAL,
                new Identifier(dimensionName),
                new StringLiteral("合计")
        );

        Expression newWhere;
        // An existing WHERE is kept whole as the first AND term, so its own AND/OR structure is
        // unchanged.
        if (where == null) {
            // 如果之前没有WHERE子句，直接使用新条件
            newWhere = newWhereCondition;
        } else {
            // 如果已有WHERE子句，使用AND连接
            newWhere = new LogicalExpression(
                    LogicalExpression.Operator.AND,
                    Lists.newArrayList(where, newWhereCondition)
            );
        }

        // 7. 创建新的Select对象（distinct=false）
        Select newSelect = new Select(false, newSelectItems);

        // 8. 创建新的QuerySpecification
        QuerySpecification newQueryBody = new QuerySpecification(
                newSelect,
                Optional.ofNullable(queryBody.getFrom().orElse(null)),
                Optional.of(newWhere), // 使用新的WHERE条件
                queryBody.getGroupBy(),
                queryBody.getHaving(),
                queryBody.getOrderBy(),
                queryBody.getOffset(),
                queryBody.getLimit()
        );

        // 9. 创建新的Query对象
        Query newQuery = new Query(
                query.getWith(),
                newQueryBody,
                query.getOrderBy(),
                query.getOffset(),
                query.getLimit()
        );

        // 10. 将修改后的语法树转为SQL返回
        return SqlFormatter.formatSql(newQuery);
    }

    /**
     * Builds the compare query for the chosen entry and runs it. The source logicalSql gets its
     * top-level date equality set to the first attributionCompareDate and is executed under the
     * bizId from the ORM parameters. It returns null only when executeQueryData returns null. A
     * missing extend key, an unknown index or a non-numeric id throws instead.
     */
    public SearchData checkAnalysisCondition(ChatDataModel chatDataModel, AiChatMessageVO aiChatMessageVO) {
        log.info("Agent-AttributionAnalysisService-checkAnalysisCondition:{}", JSONObject.toJSONString(aiChatMessageVO));
        //1. 获取一个日期维度，一个指标维度； 日期和年月日匹配
        String index = aiChatMessageVO.getExtend().get("attributionIndex").toString();
        // 获取归因日期
        List<Object> compareDates = (List)aiChatMessageVO.getExtend().get("attributionCompareDate");
        ChatDataExtendModel chatDataExtendModel = ChatDataExtendMapper.queryChatDataId(Long.parseLong(aiChatMessageVO.getExtend().get("attributionDataId").toString()));
        Map<String, Object> dataMap = JSONObject.parseObject(chatDataExtendModel.getExtendData(), Map.class);
        Map<String, Object> extendMap = (Map<String, Object>)dataMap.get(index);
        JSONObject indexField = (JSONObject)extendMap.get("field");
        Field indicatorField = new Field();
        indicatorField.setFieldType(indexField.getString("fieldType"));
        indicatorField.setShowName(indexField.getString("fieldName"));
        indicatorField.setFieldCode(indexField.getString("fieldCode"));
        //查询归因的SQL并进行执行
        //先根据历史分析的ID，根据ID或代理知道OrmParamVO
        Long agentId = Long.parseLong(aiChatMessageVO.getTopicId());
        AgentService agentService = (AgentService) ServiceFactory.getService("AgentService");
        DataModel dataModel = agentService.getDataModel(agentId, "");
        List<Object> attributionCompareDate = (List) aiChatMessageVO.getExtend().get("attributionCompareDate");
        String compareTime = attributionCompareDate.get(0).toString();
        String ormParamVOSql = JSONObject.parseObject(chatDataModel.getOrmParamVO()).get("logicalSql").toString();
        // This query runs under bizId, while analysis runs its queries under the topic id.
        String bizId = JSONObject.parseObject(chatDataModel.getOrmParamVO()).get("bizId").toString();
        String convertSql = convertSql(compareTime, ormParamVOSql, dataModel).replaceAll("\\s+", " ").trim();
        SearchData result = agentService.executeQueryData(convertSql, bizId, true, null, null, null);
        if (result != null) {
            return result;
        }
        return null;
    }

    /**
     * Decides whether a stored result can be attributed and indexes its metric cells. It needs at
     * least one DATE and one metric, found in the fields or else in the filters, and otherwise
     * returns null. Fields are stably sorted so non-metrics come first. Each allowed metric cell
     * gets a running number, and each row gets a list holding null for skipped columns. For
     * example, fields [region, month(DATE), sales, cost] over 2 rows give [[null, null, 0, 1],
     * [null, null, 2, 3]], and extend entries "0" to "3" hold rowIndex and the valued field.
     */
    @Override
    public Map<String, Object> checkAnalysisCondition(ChatDataModel chatDataModel) {
        //1. 获取一个日期维度，一个指标维度； 日期和年月日匹配
        SearchData searchData = JSONObject.parseObject(chatDataModel.getSearchData(), SearchData.class);
        Boolean haveDate = false;
        Boolean haveIndicator = false;
        for (Object field : searchData.getFields()) {
            Field f = (Field) field;
            if (f.getFieldType().equals("DATE")) {
                haveDate = true;
            }
            if (f.getMetric()) {
                haveIndicator = true;
            }
        }
        // Filters are scanned only when the fields lack a date or a metric. Each filter string is
        // parsed back into a SearchFilter.
        if (!haveIndicator || !haveDate) {
            for (Object searchFilter : searchData.getFilters()) {
                SearchFilter f = JSONObject.parseObject(searchFilter.toString(), SearchFilter.class);
                if (f.getFieldType().equals("DATE")) {
                    haveDate = true;
                }
                if (f.getMetric()) {
                    haveIndicator = true;
                }
            }
        }
        if (!(haveDate && haveIndicator)) {
            return null;
        }

        //需支持对度量的筛选，调用归因则只分析度量对应的数据
        String usefulIndicator = getUsefulIndicator(Long.parseLong(JSONObject.parseObject(chatDataModel.getOrmParamVO()).get("bizId").toString()));
        if (usefulIndicator == null || usefulIndicator.trim().isEmpty()) {
            usefulIndicator = null;
        }

        List<Integer> indexs = new ArrayList<>();
        Map<String, Map<String, Object>> dataMap = new HashMap<>(16);
        List<List<Integer>> indexList = new ArrayList<>(16);
        // 根据指标，构造一个字段
        // 先处理指标，将指标排列在后
        List<Field> sortedFields = searchData.getFields().stream()
                .sorted(Comparator.comparing(f -> f.getMetric() ? 1 : 0))
                .collect(Collectors.toList()
                );
        for (int i = 0; i < searchData.getValues().size(); i++) {
            int index = i;
            List<Integer> indexs1 = new ArrayList<>();
            Map<String, Object> values = searchData.getValues().get(i);
            for (Field field : sortedFields) {
                String key = field.getFieldCode();
                if (field.getMetric()) {
                    // 增加对指标是否在usefulIndicator中的判断
                    if (!(StringUtils.isBlank(usefulIndicator) || usefulIndicator != null && usefulIndicator.contains(field.getFieldCode()))) {
                        // 不包含，则跳过
                        indexs1.add(null);
                        continue;
                    }
                    // indexs is only a counter. Its size before the add is the next entry number,
                    // so numbers run on across rows instead of restarting at zero.
                    indexs1.add(indexs.size());
                    Field newField = JSONObject.parseObject(JSONObject.toJSONString(field), Field.class);
                    newField.setValue(values.get(key));
                    // Entries are keyed by that number as a string; analysis and
                    // getAttributionData look them up the same way.
                    dataMap.put(String.valueOf(indexs.size()), new HashMap<String, Object>() {{
                        put(ROW_INDEX, index);
                        put(INDEX_Field, newField);
                    }});
                    indexs.add(indexs.size() + 1);
                    continue;
                }
                indexs1.add(null);
            }
            indexList.add(indexs1);
        }
        // The index record gets a new id and is linked to this chat data id. The id is returned as
        // a string, with the per-row index lists in sortedFields order.
        Long dataId = ID.genLongId();
        saveExtendData(dataId, dataMap, chatDataModel.getId());
        return MapUtils.of("attributionDataId", String.valueOf(dataId), "attributionIndexs", indexList);
    }

    /**
     * Prepares an attribution request for one indexed cell. It finds the date column and the
     * chosen row's date, and queries the dates on which the metric is not null. Compare options
     * are derived through getCompareDateList. It builds a question from the default compare date,
     * the row's dimension values and the metric's showName. It returns the date options plus an
     * extra map that carries the analysis type and ids.
     */
    public Map<String, Object> getAttributionData(Integer index, String dataId) {
        //先根据index和dataId， 把用哪个维度做多少条件查询出来
        // 获取扩展数据
        ChatDataExtendModel chatDataExtendModel = ChatDataExtendMapper.queryChatDataId(Long.parseLong(dataId));
        // 获取到原始查询数据
        ChatDataModel currentDataModel = ChatDataMapper.queryChatData(null, chatDataExtendModel.getDataId());
        SearchData searchData = JSONObject.parseObject(currentDataModel.getSearchData(), SearchData.class);
        // 新建一个SQL，查询多少种数据情况
        // 这里需要找到日期字段
        Field dateField = searchData.getFields().stream().filter(searchFilter -> {
            if ("DATE".equals(searchFilter.getFieldType())) {
                return true;
            }
            return false;
        }).findFirst().orElse(null);
        SearchFilter dateFilter = null;
        if (dateField == null) {
            dateFilter = searchData.getFilters().stream().filter(searchFilter -> {
                if ("DATE".equals(searchFilter.getFieldType())) {
                    return true;
                }
                return false;
            }).findFirst().orElse(null);
        }
        // 需要根据INDEX，找到指标和维度
        Map<Object, Map> extendData = JSONObject.parseObject(chatDataExtendModel.getExtendData(), Map.class);
        Object indexField = extendData.get(String.valueOf(index)).get(INDEX_Field);
        // 构造数据
        String dateFieldCode = dateField != null ? dateField.getFieldCode() : dateFilter.getFieldCode();
        String indexFielCode = ((JSONObject)indexField).getString("fieldCode");
        // The table name is written literally as it appears in the string, and only the date
        // column is selected.
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT ");
        sql.append(dateFieldCode);
        sql.append(" FROM tttt ");
        sql.append(" WHERE ");
        sql.append(indexFielCode).append(" IS NOT NULL ");
        QueryDataParamVo queryParamVo = JSONObject.parseObject(currentDataModel.getOrmParamVO(), QueryDataParamVo.class);
        AgentService agentService = (AgentService) ServiceFactory.getService("AgentService");
        // 执行查询
        SearchData result = agentService.executeQueryData(sql.toString(), queryParamVo.getBizId(), true, null, null, null);
        //维度选择切为日期，比较的时间范围＝p(当前维度选择的时间)
        List<Object> dateVals = null;
        // A date field yields the chosen row's single date value. A date filter yields the
        // filter's whole value list.
        if (dateField != null) {
            Map<String, Object> dataMap = (Map<String, Object>) JSONObject.parseObject(chatDataExtendModel.getExtendData(), Map.class).get(String.valueOf(index));
            Object value = searchData.getValues().get(Integer.parseInt(dataMap.get(ROW_INDEX).toString())).get(dateFieldCode);
            dateVals = Lists.newArrayList(value);
        } else {
            dateVals = dateFilter.getValue();
        }
        Map<String, Object> dateMap = getCompareDateList(dateVals, dateField, result.getValues());
        //默认归因维度的时间值
        List<String> compareDates = (List<String>)dateMap.get("compareDefaultDate");
        // Used in the question text when getCompareDateList gives no default compare date.
        String compareDateStr = "未知日期";
        if (compareDates != null && !compareDates.isEmpty()) {
            compareDateStr = compareDates.get(0);
        }
        //2. 将当前选择的文本在各个维度列取值值取出来并拼接成字符串
        Map<String, Object> dimensionMap = searchData.getValues().get(Integer.parseInt(extendData.get(String.valueOf(index)).get(ROW_INDEX).toString()));
        List<String> filteredFieldCodes = searchData.getFields().stream()
                .filter(field -> {
                    Field f = (Field) field;
                    return !f.getMetric() && !"DATE".equals(f.getFieldType());
                })
                .map(field -> ((Field) field).getFieldCode()) // 直接从过滤后的 Field 对象中获取 fieldCode
                .collect(Collectors.toList());
        List<Object> dimensionValues = filteredFieldCodes.stream()
                .filter(dimensionMap::containsKey) // 过滤出 data Map 中存在的 fieldCode
                .map(dimensionMap::get) // 获取对应 dimensionMap 中的值
                .collect(Collectors.toList());
        String dimensionNameStr =  String.join(", ", dimensionValues.stream()
                .map(Object::toString)
                .collect(Collectors.toList()));
        String questionstr = "请对" + compareDateStr +'的'+ dimensionNameStr + ((JSONObject)indexField).getString("showName") + "的月同比值波动做归因分析";
        //3. 构建归因的问题信息
        Map extra = MapUtils.of("analysisType", DataAnalysisServiceEnum.ADA.getType(),
                "attributionDataId", dataId,
                "attributionIndex", index,
                "analysisDataId", currentDataModel.getId(),
                "question", questionstr,
                "compareDefaultDate", dateMap.get("compareDefaultDate")
        );
        // extra carries attributionDataId and attributionIndex, the same keys that analysis and
        // the request-side checkAnalysisCondition read from the message extend.
        return MapUtils.of("dates", dateMap.get("dates"), "extra", extra);
    }
    /**
     * Persists the index map as JSON with type ADA. dataId links it back to the chat data row it
     * indexes.
     */
    private static void saveExtendData(Long id, Map<String, Map<String, Object>> data, Long dataId) {
        ChatDataExtendModel chatDataExtendModel = new ChatDataExtendModel();
        chatDataExtendModel.setId(id);
        chatDataExtendModel.setDataId(dataId);
        chatDataExtendModel.setExtendData(JSONObject.toJSONString(data));
        chatDataExtendModel.setType(DataAnalysisServiceEnum.ADA.getType());
        chatDataExtendModel.setCreatedDate(new Date());
        ChatDataExtendMapper.insert(chatDataExtendModel);
    }
    /**
     * 根据agentId，获取表t_cbi_advanced_settings中的flargeeffindicators_tag
     */
    private static String getUsefulIndicator(Long AgentId) {
        // Only the first matching settings row is read. No row gives null, which
        // checkAnalysisCondition treats the same as a blank tag.
        String sql = "SELECT flargeeffindicators_tag FROM t_cbi_advanced_settings WHERE fagentbaseid = ?";
        String res = DB.query(DBRoute.of("aidb"), sql, new Object[]{AgentId}, rs -> {
            if (rs.next()) {
                return rs.getString("flargeeffindicators_tag");
            }
            return null;
        });
        if (res == null) {
            return null;
        }
        return res;
    }

    /**
     * 根据数据模型ID获取所有指标编码
     * @param dataModelId 数据模型ID
     * @return 所有指标编码的list
     */
    private static List<String> getAllMetricCodeById(Long dataModelId) {
        // Two-step lookup that takes the first config row's fid and then reads every indicator key
        // under it. With no config row, fid is null and is still passed as the parameter.
        String sql = "SELECT fid FROM t_cbi_datamodel_semcnf WHERE fdatamodelid = ?";
        Long fid = DB.query(DBRoute.of("aidb"), sql, new Object[]{dataModelId}, rs -> {
            if (rs.next()) {
                return rs.getLong("fid");
            }
            return null;
        });

        String sql1 = "SELECT findicatorkey FROM t_cbi_datamodel_cnfd WHERE fid = ?";
        List<String> metricCodes = DB.query(DBRoute.of("aidb"), sql1, new Object[]{fid}, rs -> {
            List<String> list = new ArrayList<>(16);
            while (rs.next()) {
                String indicatorKey = rs.getString("findicatorkey");
                list.add(indicatorKey);
            }
            return list;
        });
        // Zero indicator keys give an immutable empty list instead of the mutable one built above.
        if (metricCodes.isEmpty()) {
            return Collections.emptyList();
        }
        return metricCodes;
    }

    /**
     * 根据agentId获取DataModelId
     */
    private static Long getDatamodelIdByAgent(Long agentId) {
        // Returns null when the agent has no row. Through JDBC getLong, a SQL NULL column becomes
        // 0.
        String sql = "SELECT fdatamodel FROM t_cbi_agent_base WHERE fid = ?";
        return DB.query(DBRoute.of("aidb"), sql, new Object[]{agentId}, rs -> {
            if (rs.next()) {
                return rs.getLong("fdatamodel");
            }
            return null;
        });
    }

    /**
     * Points a query at another date by rewriting only top-level WHERE terms of the form
     * identifier = value. The identifier must be a DATE column of the data-model table named in
     * FROM, and its value is replaced with a string literal of dates. For example, "month = 'X'
     * AND region = 'East'" becomes "month = '<dates>' AND region = 'East'". The SQL is returned
     * unchanged on blank dates, a parse failure, a non-query, a missing FROM, a FROM that is not a
     * table or sampled table, or a missing WHERE.
     */
    private String convertSql(String dates, String queryDataSql, DataModel dataModel) {
        // 1. 生成SQL的AST语法树
        if (dates == null || dates.trim().isEmpty()) {
            return queryDataSql;
        }
        SqlParser parser = new SqlParser();
        Statement statement;
        try {
            statement = parser.createStatement(queryDataSql);
        } catch (Exception e) {
            // 解析失败返回原SQL
            return queryDataSql;
        }

        // 2. 检查语法树类型并获取查询体
        if (!(statement instanceof Query)) {
            return queryDataSql;
        }

        Query query = (Query) statement;
        // Like addDimensionToSql, the cast assumes a plain SELECT body.
        QuerySpecification queryBody = (QuerySpecification) query.getQueryBody();

        // 3. 获取FROM子句中的表名
        Optional<Relation> fromOptional = queryBody.getFrom();
        if (!fromOptional.isPresent()) {
            return queryDataSql;
        }
        Relation from = fromOptional.get();
        String tableName;
        if (from instanceof Table) {
            tableName = ((Table) from).getName().toString();
        } else if (from instanceof SampledRelation) {
            Relation relation = ((SampledRelation) from).getRelation();
            if (!(relation instanceof Table)) {
                return queryDataSql;
            }
            tableName = ((Table) relation).getName().toString();
        } else {
            return queryDataSql;
        }

        // 4. 获取WHERE子句
        Optional<Expression> whereOptional = queryBody.getWhere();
        if (!whereOptional.isPresent()) {
            return queryDataSql;
        }
        Expression where = whereOptional.get();

        // 5. 提取WHERE条件的子表达式
        List<Expression> terms;
        LogicalExpression.Operator op;

        // Only direct terms of the top-level logical expression are examined. A date equality
        // nested inside an inner OR group keeps its old value. A single condition is treated as a
        // one-term AND.
        if (where instanceof LogicalExpression) {
            LogicalExpression logicalExpression = (LogicalExpression) where;
            terms = new ArrayList<>(logicalExpression.getTerms());
            op = logicalExpression.getOperator();
        } else {
            terms = new ArrayList<>();
            terms.add(where);
            op = LogicalExpression.Operator.AND;
        }

        // 6. 遍历WHERE子句中的每个条件，替换日期字段值（只处理精确匹配（=）的情况）
        List<Expression> newTerms = new ArrayList<>();
        // One literal is shared by every replaced term, so all date columns in the WHERE are set
        // to the same value.
        StringLiteral targetDateLiteral = new StringLiteral(dates); // 使用StringLiteral

        for (Expression child : terms) {
            if (child instanceof ComparisonExpression) {
                ComparisonExpression compExpr = (ComparisonExpression) child;
                Expression left = compExpr.getLeft();
                ComparisonExpression.Operator operator = compExpr.getOperator();

                // 检查是否是等号比较且左边是标识符
                if (operator == ComparisonExpression.Operator.EQUAL && left instanceof Identifier) {
                    String fieldName = ((Identifier) left).getValue();

                    // 在数据模型中查找对应的逻辑列
                    LogicalTable logicalTable = dataModel.getLogicalTable(tableName);
                    if (logicalTable != null) {
                        LogicalColumn column = logicalTable.getColumn(fieldName);

                        // 如果列存在且类型是DATE
                        if (column != null && "DATE".equals(column.getType())) {
                            // 创建新的比较表达式，将右值替换为目标日期
                            newTerms.add(new ComparisonExpression(
                                    ComparisonExpression.Operator.EQUAL,
                                    left,
                                    targetDateLiteral
                            ));
                            continue; // 跳过添加原表达式
                        }
                    }
                }
            }

            // 对于不需要修改的条件，直接添加
            newTerms.add(child);
        }

        // 7. 重新构建WHERE子句
        Expression newWhere = new LogicalExpression(
                where.getLocation().orElse(null),
                op,
                newTerms
        );

        // 8. 将修改后的QuerySpecification转换为SQL字符串
        // 构建新查询
        Query newQuery = QueryUtil.simpleQuery(
                queryBody.getSelect(),
                (Relation) queryBody.getFrom().orElse(null),
                Optional.of(newWhere),
                queryBody.getGroupBy(),
                queryBody.getHaving(),
                queryBody.getOrderBy(),
                queryBody.getOffset(),
                queryBody.getLimit()
        );

        // The new query is built from the query body only, so a WITH clause and any ORDER BY,
        // OFFSET or LIMIT on the outer Query are not carried into the result.
        return SqlFormatter.formatSql(newQuery);
    }

    /**
     * 从SQL查询中获取WHERE条件引用的所有字段名
     *
     * @param sql 要分析的SQL查询
     * @return 包含所有字段名的列表
     */
    public static List<String> getWhereFields(String sql) {
        // 0. 处理空输入
        if (sql == null || sql.trim().isEmpty()) {
            return Collections.emptyList();
        }

        // 1. 解析SQL为AST语法树
        SqlParser parser = new SqlParser();
        Statement statement;
        try {
            statement = parser.createStatement(sql);
        } catch (Exception e) {
            // 解析失败返回空列表
            return Collections.emptyList();
        }

        // 2. 检查语法树类型
        if (!(statement instanceof Query)) {
            return Collections.emptyList();
        }

        Query query = (Query) statement;
        QuerySpecification queryBody = (QuerySpecification) query.getQueryBody();

        // 3. 获取WHERE子句
        Optional<Expression> whereOptional = queryBody.getWhere();
        if (!whereOptional.isPresent()) {
            return Collections.emptyList();
        }
        Expression where = whereOptional.get();

        // 4. 递归提取WHERE条件中的所有字段名
        List<String> whereFields = new ArrayList<>(16);
        // Collects the left-hand identifier of every comparison anywhere in the AND/OR tree,
        // duplicates included. For example, "region = 'East' AND (month = 'X' OR region = 'West')"
        // gives [region, month, region].
        extractFieldsFromExpression(where, whereFields);

        return whereFields;
    }

    /**
     * 递归提取表达式中的所有字段名
     *
     * @param expression 要分析的表达式
     * @param fields 保存提取结果的列表
     */
    private static void extractFieldsFromExpression(Expression expression, List<String> fields) {
        // Only comparisons and logical groups are walked. Other expression kinds add nothing, as
        // do identifiers on the right side of a comparison.
        if (expression instanceof ComparisonExpression) {
            // 处理比较表达式 (=, <, >, 等)
            ComparisonExpression compExpr = (ComparisonExpression) expression;
            Expression left = compExpr.getLeft();
            // 检查左边是否是字段引用
            if (left instanceof Identifier) {
                fields.add(((Identifier) left).getValue());
            }
        } else if (expression instanceof LogicalExpression) {
            // 处理逻辑表达式 (AND, OR, 等)
            LogicalExpression logicalExpr = (LogicalExpression) expression;
            for (Expression term : logicalExpr.getTerms()) {
                extractFieldsFromExpression(term, fields);
            }
        }
    }

}
