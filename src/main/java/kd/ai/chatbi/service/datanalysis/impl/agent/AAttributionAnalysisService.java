package kd.ai.chatbi.service.datanalysis.impl.agent;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.io.PrintWriter;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.ai.chatbi.common.config.ChatBiConfig;
import kd.ai.chatbi.common.cons.CBIConstant;
import kd.ai.chatbi.common.entity.ChatDataExtendModel;
import kd.ai.chatbi.common.entity.ChatDataModel;
import kd.ai.chatbi.common.entity.ExpressionTreeNode;
import kd.ai.chatbi.common.entity.Field;
import kd.ai.chatbi.common.entity.IndicatorExpression;
import kd.ai.chatbi.common.entity.NodeRelationship;
import kd.ai.chatbi.common.entity.SearchData;
import kd.ai.chatbi.common.entity.SearchFilter;
import kd.ai.chatbi.common.enums.DataAnalysisServiceEnum;
import kd.ai.chatbi.common.utils.DataProcessUtils;
import kd.ai.chatbi.common.utils.MapUtils;
import kd.ai.chatbi.common.utils.StringUtils;
import kd.ai.chatbi.common.vo.AiChatMessageVO;
import kd.ai.chatbi.dao.ChatDataExtendMapper;
import kd.ai.chatbi.dao.ChatDataMapper;
import kd.ai.chatbi.sdk.dto.chart.in.AnalyzerTableData;
import kd.ai.chatbi.sdk.dto.chart.in.CompareCardData;
import kd.ai.chatbi.sdk.dto.chart.in.MeasureTreeData;
import kd.ai.chatbi.sdk.dto.chart.in.VolatilityAnalyzeData;
import kd.ai.chatbi.service.agent.AgentService;
import kd.ai.chatbi.service.agent.dao.AgentMapper;
import kd.ai.chatbi.service.datamodel.IndicatorTreeService;
import kd.ai.chatbi.service.datanalysis.AbstractAnalysisService;
import kd.ai.chatbi.service.datanalysis.handler.AnalyzeTableCardHandler;
import kd.ai.chatbi.service.datanalysis.handler.CompareCardHandler;
import kd.ai.chatbi.service.datanalysis.handler.MeasureTreeCardHandler;
import kd.ai.chatbi.service.datanalysis.handler.VolatilityAnalyzeHandler;
import kd.ai.chatbi.service.datanalysis.impl.AnalysisSummaryService;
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
import kd.ai.chatbi.sqlengine.sql.tree.NodeLocation;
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
import kd.ai.chatbi.utils.math.ShapleyCalculator;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.DateUtils;

public class AAttributionAnalysisService extends AbstractAnalysisService {

    /**
     * Keys of each extend-data entry written by checkAnalysisCondition(ChatDataModel): ROW_INDEX
     * holds the row of the original result, and INDEX_Field holds a copy of the metric Field
     * carrying the cell value. analysis reads the same keys as the literals "rowIndex" and
     * "field".
     */
    private static final String ROW_INDEX ="rowIndex";
    private static final String INDEX_Field="field";
    /**
     * Keys of the per-dimension resultMap: Contribution_Rate maps to the classified contribution
     * rates that feed the table cards, and Chanage_Rate maps to the classified change rates.
     */
    private static final String Contribution_Rate="contributionRate";
    private static final String Chanage_Rate="changeRate";
    private static final Log log = LogFactory.getLog(AAttributionAnalysisService.class);

    /**
     * Main attribution flow. The message extend map must carry attributionDataId, attributionIndex
     * and attributionCompareDate, plus compareDefaultDate for the helper queries, and the topic id
     * must be the numeric agent id. Output follows a fixed order: the think opening, the two
     * comparison cards, a yearly and a monthly node pair per dimension, the metric tree pair when
     * a tree exists, the summary nodes and the closing think tag. Each node is first sent as
     * loading and then re-sent under the same id with status success.
     */
    @Override
    protected void analysis(AiChatMessageVO aiChatMessageVo, PrintWriter printWriter, ChatDataModel chatDataModel, StringBuffer historyMsg) {
        log.info("Agent-AttributionAnalysisService-start");

        //问题
        String userMsg = aiChatMessageVo.getContent();
        //计算比较时间的模型
        SearchData dataMap = checkAnalysisCondition(chatDataModel, aiChatMessageVo);
        //这里查询的指标指标树下的的所有指标信息
        Map<String, Object> metricTreeDataMap = checkMetricTreeCondition(chatDataModel, aiChatMessageVo);
        log.info("dataMap:{}", JSONObject.toJSONString(dataMap));
        // The topic id doubles as the agent id, and the queries in this method run under it. The
        // helper comparison queries run under the bizId stored in the ORM params instead.
        Long agentId = Long.parseLong(aiChatMessageVo.getTopicId());
        // Stored logical SQL of the original question; every dimension, comparison and indicator
        // query below is derived from this text.
        String sourceSql = JSONObject.parseObject(chatDataModel.getOrmParamVO()).get("logicalSql").toString();
        // Used only to choose the aggregation granularity of the base and dimension queries.
        List<Object> compareDateValues = (List<Object>) aiChatMessageVo.getExtend().get("attributionCompareDate");
        String aggType = null;
        // isContainAggType is true when the SQL text lacks the word AGGREGATE. Only then is a
        // granularity passed, taken from the shape of the first compare date, so "2024-05" yields
        // MONTH and "2024" yields YEAR.
        if (isContainAggType(sourceSql)) {
            aggType = getAggType(compareDateValues);
        }


        // 获取所有维度的SQL语句等参数
        AgentService agentService = (AgentService) ServiceFactory.getService("AgentService");
        // Re-runs the original SQL to get current-period values and the field list; metricFields
        // keeps only the columns flagged as metrics.
        SearchData sourceresult = agentService.executeQueryData(sourceSql, agentId.toString(), true, null, null, aggType);
        List<Field> metricFields = sourceresult.getFields().stream().filter(Field.class::isInstance).map(Field.class::cast).filter(field -> field.getMetric()).collect(Collectors.toList());
        DataModel dataModel = agentService.getDataModel(agentId, "");
        List<LogicalTable> logicalTables = dataModel.getLogicalTables();
        // Only the first logical table of the agent's data model is searched for columns.
        List<LogicalColumn> columns = logicalTables.get(0).getColumns();
        // The column flagged as default date names the time key used to match rows in every result
        // set below.
        LogicalColumn logicalColumn = columns.stream().filter(LogicalColumn::isDefaultDate).findFirst().orElse(null);


        //获取指标对应的所有维度
        List<String> dimensionList = getDimensionNameByMetricName(agentId, metricFields.get(0).getFieldName());
        // Column names for those aliases; the size of this list also offsets the month-over-month
        // node ids in the dimension loop.
        List<String> dimensionCodeList = new ArrayList<>(16);
        //英文名称集合
        for (String dimension : dimensionList) {
            // Exact, case-sensitive alias match against the columns of the first logical table.
            Optional<LogicalColumn> matchedColumn =  columns.stream().filter(column -> column.getAlias().equals(dimension)).findFirst();
            if(matchedColumn.isPresent()){
                dimensionCodeList.add(matchedColumn.get().getName());
            }else{
                // A name with no matching column is logged and left out of dimensionCodeList, but
                // it stays in dimensionList.
                log.warn("未找到别名为 {} 的字段", dimension);
            }
        }
        // Name and alias of every STRING column of kind DIMENSION. The loop maps a dimension alias
        // to its column name through this list and builds each card's SearchFilter from it.
        List<Map<String, String>> dimensionFilterList = columns.stream().filter(column -> "STRING".equals(column.getType()) && "DIMENSION".equals(column.getKind().name())).map(column -> {
            Map<String, String> map = new HashMap<>();
            map.put("name", column.getName());
            map.put("alias", column.getAlias());
            return map;
        }).collect(Collectors.toList());
        // Field names already present in the original result. Dimensions found here are removed
        // below, so the breakdown does not split by a field the result already shows.
        List<String> alreadyHaveDimensionName = JSONObject.parseObject(chatDataModel.getSearchData()).getJSONArray("fields").stream().map(obj -> (JSONObject) obj).map(jsonObject -> jsonObject.getString("fieldName")).filter(Objects::nonNull).collect(Collectors.toList());

        // dimensionList entries and dimensionFilterList column names are each compared against the
        // same fieldName values.
        dimensionList = dimensionList.stream().filter(name -> !alreadyHaveDimensionName.contains(name)).collect(Collectors.toList());
        dimensionFilterList = dimensionFilterList.stream().filter(map -> !alreadyHaveDimensionName.contains(map.get("name"))).collect(Collectors.toList());


        // An empty list is only logged. The comparison cards and the metric tree still run, and
        // the dimension loop below is skipped by its own guard.
        if (dimensionList.isEmpty()) {
            log.info("不满足归因条件！");
        }
        // With three or more dimensions only the first two are joined, which is why the group
        // title adds a trailing "等".
        String dimensionStr = listToCommaSeparatedString(dimensionList);

        //数据对比结果
        ChatDataExtendModel chatDataExtendModel = ChatDataExtendMapper.queryChatDataId(Long.parseLong(aiChatMessageVo.getExtend().get("attributionDataId").toString()));
        // searchData is the stored result the chosen cell came from, as opposed to the freshly
        // re-run sourceresult.
        ChatDataModel currentDataModel = ChatDataMapper.queryChatData(null, chatDataExtendModel.getDataId());
        SearchData searchData = JSONObject.parseObject(currentDataModel.getSearchData(), SearchData.class);

        Object indexValue = aiChatMessageVo.getExtend().get("attributionIndex");
        // attributionIndex is the key of the chosen cell inside the extend data, not a row number;
        // the row number comes from that entry's rowIndex.
        int index = Integer.parseInt(indexValue.toString());
        //日期字段
        String dataTimeName = sourceresult.getFields().stream().filter(m -> "DATE".equals(m.getFieldType())).findFirst().orElseThrow(() -> new IllegalStateException("未找到日期字段")).getFieldName();
        //获取提问的指标fieldCode
        String fieldCodeString =  ((JSONObject) ((JSONObject) JSONObject.parseObject(chatDataExtendModel.getExtendData()).get(index)).get("field")).get("fieldCode").toString();
        //获取唯一数据的
        String rowIndexString = ((JSONObject) JSONObject.parseObject(chatDataExtendModel.getExtendData()).get(index)).get("rowIndex").toString();
        // Row of the original result that holds the chosen cell. The current period is read from
        // that row's default-date column, and fieldUsed is the metric whose fieldCode the entry
        // stored.
        Integer rowIndex = Integer.parseInt(rowIndexString);
        //获取归因当前日期
        String sourceDataTime = JSONObject.parseObject(chatDataModel.getSearchData()).getJSONArray("values").getJSONObject(rowIndex).get(logicalColumn.getName()).toString();
        //筛选出用到的指标
        Field fieldUsed =  metricFields.stream().filter(field -> field.getFieldCode().equals(fieldCodeString)).findFirst().orElse(null);


        // Month-over-month dataset: the base SQL re-run with the date moved one month back from
        // the current period, or one year back for a yyyy value.
        SearchData dataMOMMap = checkAnalysisConditionLast(chatDataModel, aiChatMessageVo, sourceDataTime);
        String timeDimensionName = logicalColumn.getName();
        // The date may appear as a result column or only as a filter; the filter is looked up only
        // when no DATE column exists.
        Field dateField = searchData.getFields().stream().filter(searchFilterItem -> "DATE".equals(searchFilterItem.getFieldType())).findFirst().orElse(null);
        SearchFilter dateFilter = null;
        if (dateField == null) {
            dateFilter = searchData.getFilters().stream().filter(searchFilterItem -> "DATE".equals(searchFilterItem.getFieldType())).findFirst().orElse(null);
        }
        aiChatMessageVo.getExtend().get("attributionIndex");
        List<Object> attributionCompareDate = (List<Object>) aiChatMessageVo.getExtend().get("attributionCompareDate");
        // Same shift as the query above: "2024-03" gives "2024-02", "2024-03-31" gives
        // "2024-02-29" and "2024" gives "2023". An unsupported format gives an empty list.
        List<Object> attributionMOMCompareDate = calculateMOMCompareDate(sourceDataTime);
        Map<Object, Map> extendData = JSONObject.parseObject(chatDataExtendModel.getExtendData(), Map.class);
        String dateFieldCode = dateField != null ? dateField.getFieldCode() : dateFilter.getFieldCode();
        // The chosen row; its non-metric, non-date values pin the comparison rows to the same
        // slice.
        Map<String, Object> dimensionMap = searchData.getValues().get(rowIndex);
        // Codes of the secondary dimensions of the original result, in field order.
        List<String> filteredFieldCodes = searchData.getFields().stream()
                .filter(field -> !field.getMetric() && !"DATE".equals(field.getFieldType()))
                .map(field -> field.getFieldCode())
                .collect(Collectors.toList());

        // Values of those dimensions in the chosen row. Codes missing from the row are dropped, so
        // positions can differ from filteredFieldCodes.
        List<Object> dimensionValues = filteredFieldCodes.stream()
                .filter(dimensionMap::containsKey)
                .map(dimensionMap::get)
                .collect(Collectors.toList());
        // Display text of the slice: values A and B become "A, B". The text is empty when the
        // result has no secondary dimension.
        String dimensionNameStr = String.join(", ", dimensionValues.stream().map(Object::toString).collect(Collectors.toList()));
        //指标排序
        String sort = null;
        // The metric's sort flag from the agent config. "1" becomes "0" and any other value
        // becomes "1"; the string is passed unchanged to the card builders.
        String sortResult =  AgentMapper.queryMetricSort(agentId,fieldUsed.getFieldCode());
        if(sortResult.equals("1")){
            sort="0";
        }else{
            sort="1";
        }
        // Current value: the first row of the re-run base result whose time key equals the current
        // period and whose secondary dimensions all equal the chosen row's. A missing row gives
        // null. A value that is not already BigDecimal goes through parseBigDecimalSafely, so
        // blank, "N/A" or unparsable text becomes zero.
        BigDecimal sourceResultData = sourceresult.getValues().stream().filter(m -> m.get(timeDimensionName).equals(sourceDataTime) && (filteredFieldCodes.isEmpty() || filteredFieldCodes.stream().allMatch(code -> dimensionMap.containsKey(code) && Objects.equals(m.get(code), dimensionMap.get(code))))).findFirst().map(m -> { Object metricValue = m.get(fieldUsed.getFieldCode()); if (metricValue == null) return null; if (metricValue instanceof BigDecimal) return (BigDecimal) metricValue; return parseBigDecimalSafely(metricValue.toString()); }).orElse(null);
        // Year-over-year value: the same match in the compare dataset, but at the first
        // attributionCompareDate value; dataMap itself was queried with compareDefaultDate.
        BigDecimal compareResultData = dataMap.getValues().stream().filter(m -> m.get(timeDimensionName).equals(attributionCompareDate.get(0)) && (filteredFieldCodes.isEmpty() || filteredFieldCodes.stream().allMatch(code -> dimensionMap.containsKey(code) && Objects.equals(m.get(code), dimensionMap.get(code))))).findFirst().map(m -> { Object metricValue = m.get(fieldUsed.getFieldCode()); if (metricValue == null) return null; if (metricValue instanceof BigDecimal) return (BigDecimal) metricValue; return parseBigDecimalSafely(metricValue.toString()); }).orElse(null);
        // Month-over-month value, matched at the shifted date computed above.
        BigDecimal compareMOMResultData = dataMOMMap.getValues().stream().filter(m -> m.get(timeDimensionName).equals(attributionMOMCompareDate.get(0)) && (filteredFieldCodes.isEmpty() || filteredFieldCodes.stream().allMatch(code -> dimensionMap.containsKey(code) && Objects.equals(m.get(code), dimensionMap.get(code))))).findFirst().map(m -> { Object metricValue = m.get(fieldUsed.getFieldCode()); if (metricValue == null) return null; if (metricValue instanceof BigDecimal) return (BigDecimal) metricValue; return parseBigDecimalSafely(metricValue.toString()); }).orElse(null);
        // Collected result for the summary: "compare" holds both comparison cards,
        // "dimension_attribution" the per-dimension tables and "metric_attribution" the indicator
        // tree cards.
        Map<String, Object> result = new HashMap<>(16);
        List<Map<String, Object>> resultCompare = new ArrayList<>(16);
        Map<String, Object> resultCompareData = new HashMap<>(16);
        Map<String, Object> resultCompareMOMData = new HashMap<>(16);

        // Opens think block 1. Every thinkNode below names thinkId 1, and the block is closed by
        // the finished tag sent after the summary.
        String thinks = "<cosmic-think id=\"1\" status=\"thinking\" sql=\"\" startTitle=\"正在结合不同维度、指标拆解分析「" + fieldUsed.getFieldName() + "」波动变化\" endTitle=\"已完成「" + fieldUsed.getFieldName() + "」的波动变化分析\" type=\"analyze\" />";
        // Most markup is both sent and appended to historyMsg in the same order, so the stored
        // history holds the same fragments the stream carried.
        sendMsg(aiChatMessageVo, printWriter, thinks, false);
        historyMsg.append(thinks);
        String actionCompare = "同比波动分析";
        String actionMOMCompare = "环比波动分析";
        // Start and end nodes of a comparison share id and groupId, so compareCard and
        // compareMOMCard each appear first as loading and later as success.
        String groupCompareId = "compare";
        //卡片id
        String indexId = "compareCard";
        String indexIdI = "compareMOMCard";

        // Query text: current period, compare period, slice text and metric name, followed by the
        // analysis label.
        String queryCompare = sourceDataTime + "对比" + attributionCompareDate.get(0) + dimensionNameStr + fieldUsed.getFieldName() + "的同比波动分析";
        String queryMOMCompare = sourceDataTime + "对比" + attributionMOMCompareDate.get(0) + dimensionNameStr + fieldUsed.getFieldName() + "的环比波动分析";
        String groupCompareGroupTitle = "正在从「" + dataTimeName + "」维度分析「" + fieldUsed.getFieldName() + "」波动变化";

        String thinkNodeCompareCardStart = "<cosmic-thinkNode thinkId=\"1\" id=\"" + indexId + "\" groupId=\"" + groupCompareId + "\" groupTitle=\"" + groupCompareGroupTitle + "\" action=\"" + actionCompare + "\" query=\"" + queryCompare + "\" status=\"loading\"></cosmic-thinkNode>";
        String thinkNodeCompareMOMCardStart = "<cosmic-thinkNode thinkId=\"1\" id=\"" + indexIdI + "\" groupId=\"" + groupCompareId + "\" groupTitle=\"" + groupCompareGroupTitle + "\" action=\"" + actionMOMCompare + "\" query=\"" + queryMOMCompare + "\" status=\"loading\"></cosmic-thinkNode>";
        sendMsg(aiChatMessageVo, printWriter, thinkNodeCompareCardStart, false);
        historyMsg.append(thinkNodeCompareCardStart);
        sendMsg(aiChatMessageVo, printWriter, thinkNodeCompareMOMCardStart, false);
        historyMsg.append(thinkNodeCompareMOMCardStart);
        // Single-element list with the current period, because the card builder takes lists for
        // both sides.
        List<Object> sourceDataTimeList = new ArrayList<>(16);
        sourceDataTimeList.add(sourceDataTime);
        // 构建对比图表数据
        String liftingTypeYoy;
        // Direction of the yearly move, with nulls read as zero. Equal values count as positive;
        // for example, 100 against 100 gives "positive".
        if((sourceResultData == null ? BigDecimal.ZERO : sourceResultData)
                .compareTo(compareResultData == null ?BigDecimal.ZERO:compareResultData) >= 0){
            liftingTypeYoy = "positive";
        }else{
            liftingTypeYoy = "negative";
        }

        String liftingTypeMom;
        // The monthly test is strict, so equal values count as negative here, unlike the yearly
        // test.
        if((sourceResultData == null ? BigDecimal.ZERO : sourceResultData)
                .compareTo(compareMOMResultData==null ? BigDecimal.ZERO : compareMOMResultData) > 0){
            liftingTypeMom = "positive";
        }else{
            liftingTypeMom = "negative";
        }

        // Card data holds the raw values, possibly null; the "yoy" tag and the sort flag are
        // passed to the card builder.
        CompareCardData compareCardData = CompareCardHandler.buildChartDataNew(sourceResultData, compareResultData, fieldUsed, sourceDataTimeList, attributionCompareDate,"yoy",sort);
        String buildChart = CompareCardHandler.buildChart(compareCardData);
        // The end node repeats the start node's attributes with status success and embeds the
        // chart markup as its content.
        String thinkNodeCompareCardEnd =
                "<cosmic-thinkNode thinkId=\"1\" " +
                        "id=\"" + indexId + "\" " +
                        "groupId=\"" + groupCompareId + "\" " +
                        "groupTitle=\"" + groupCompareGroupTitle + "\" " +
                        "action=\"" + actionCompare + "\" " +
                        "query=\"" + queryCompare + "\" " +
                        "status=\"success\">" +
                        buildChart + "</cosmic-thinkNode>";
        sendMsg(aiChatMessageVo, printWriter, thinkNodeCompareCardEnd, false);
        historyMsg.append(thinkNodeCompareCardEnd);
        //同比
        resultCompareData.put("query", queryCompare);
        // The card data, not its markup, is kept for the summary.
        resultCompareData.put("data", compareCardData);
        resultCompare.add(resultCompareData);

        // Monthly card, built the same way and placed second in the compare list.
        CompareCardData compareMOMCardData = CompareCardHandler.buildChartDataNew(sourceResultData, compareMOMResultData, fieldUsed, sourceDataTimeList, attributionMOMCompareDate,"mom",sort);
        String buildMOMChart = CompareCardHandler.buildChart(compareMOMCardData);
        String thinkNodeCompareMOMCardEnd =
                "<cosmic-thinkNode thinkId=\"1\" " +
                        "id=\"" + indexIdI + "\" " +
                        "groupId=\"" + groupCompareId + "\" " +
                        "groupTitle=\"" + groupCompareGroupTitle + "\" " +
                        "action=\"" + actionMOMCompare + "\" " +
                        "query=\"" + queryMOMCompare + "\" " +
                        "status=\"success\">" +
                        buildMOMChart + "</cosmic-thinkNode>";

        //环比
        resultCompareMOMData.put("query", queryMOMCompare);
        resultCompareMOMData.put("data", compareMOMCardData);
        resultCompare.add(resultCompareMOMData);
        // The compare list is ordered yearly first, then monthly.
        result.put("compare", resultCompare);
        // The monthly success node is sent only after both entries are in the result map.
        sendMsg(aiChatMessageVo, printWriter, thinkNodeCompareMOMCardEnd, false);
        historyMsg.append(thinkNodeCompareMOMCardEnd);

        /**************************---------归因分析-------------****************************/
        Map<String, Object> resultDimensionDataSingle = new HashMap<>(16);

        // One pass per remaining dimension. Each pass issues three queries split by that
        // dimension: current, year-over-year and month-over-month.
        if (!dimensionList.isEmpty()) {
            for (int i = 0; i < dimensionList.size(); i++) {
                Map<String, Object> resultDimensionData = new HashMap<>(16);
                Map<String, Object> resultDimensionMOMData = new HashMap<>(16);
                Map<String, Object> resultDimension = new HashMap<>(16);
                // Members present on only one side of the yearly or the monthly comparison, marked
                // "compare" or "now". They are pruned below to members that reach a card.
                Map<String,Object> noDataDimensionName  = new HashMap<>(16);
                Map<String,Object> noMoMDataDimensionName  = new HashMap<>(16);
                int indexI = i ;
                // Node ids: the yearly node uses the loop index and the monthly node adds the size
                // of dimensionCodeList. With three codes, i=1 gives ids 1 and 4.
                int indexII = i + dimensionCodeList.size();
                String dimensionName = dimensionList.get(i);
                String groupTitle;
                // More than two dimensions adds "等", because dimensionStr shows only the first
                // two.
                if(dimensionList.size() > 2){
                    groupTitle =  "正在从「" + dimensionStr + "」等维度分析「" + fieldUsed.getFieldName() + "」波动变化";
                }else{
                    groupTitle = "正在从「" + dimensionStr + "」维度分析「" + fieldUsed.getFieldName() + "」波动变化";
                }
                String action = "维度波动分析";
                String status = "loading";
                String groupId = "dimension";
                // Query text for each node: current period, slice, dimension name and metric name.
                String query = sourceDataTime + dimensionNameStr + "不同" + dimensionName + "对" + fieldUsed.getFieldName() + "的同比波动分析";
                String queryMOM = sourceDataTime + dimensionNameStr + "不同" + dimensionName + "对" + fieldUsed.getFieldName() + "的环比波动分析";

                // Both start nodes of this dimension are sent before any of its queries run.
                String thinkNodeStart = "<cosmic-thinkNode thinkId=\"1\" id=\"" + indexI + "\" groupId=\"" + groupId + "\" groupTitle=\"" + groupTitle + "\" action=\"" + action + "\" query=\"" + query + "\" status=\"" + status + "\"></cosmic-thinkNode>";
                String thinkNodeMoMStart = "<cosmic-thinkNode thinkId=\"1\" id=\"" + indexII + "\" groupId=\"" + groupId + "\" groupTitle=\"" + groupTitle + "\" action=\"" + action + "\" query=\"" + queryMOM + "\" status=\"" + status + "\"></cosmic-thinkNode>";
                sendMsg(aiChatMessageVo, printWriter, thinkNodeStart, false);
                sendMsg(aiChatMessageVo, printWriter, thinkNodeMoMStart, false);
                historyMsg.append(thinkNodeStart);
                historyMsg.append(thinkNodeMoMStart);
                // These maps are created per dimension, so each card sees only the current
                // dimension's change values.
                Map<String,Map<String,BigDecimal>> allCountChange  = new HashMap<>();
                Map<String,Map<String,BigDecimal>> allCountChangeMOM  = new HashMap<>();
                //维度name筛选表格字段
                String dimensionCode = dimensionFilterList.stream().filter(dim -> dim.get("alias").equals(dimensionName)).map(map -> map.get("name")).findFirst().orElse(null);

                // Adds the dimension column, drops the time column from SELECT and excludes the
                // EVERY member, so each row becomes one member's value for the current period.
                String sourceSqlDimension = addDimensionToSql(sourceSql, dimensionCode, timeDimensionName);
                String sourceSqlDimensionLastTemp =  sourceSqlDimension;
                // Only the first secondary dimension is pinned, e.g. region = 'East', keeping the
                // breakdown inside the chosen slice.
                if (!filteredFieldCodes.isEmpty()) {
                    sourceSqlDimensionLastTemp = addDimensionToSqlAnd(sourceSqlDimension,filteredFieldCodes.get(0),dimensionValues.get(0).toString());
                }
                // Collapses whitespace runs to single spaces before execution.
                String sourceSqlDimensionLast = sourceSqlDimensionLastTemp != null  ? sourceSqlDimensionLastTemp.replaceAll("\\s+", " ").trim() : sourceSqlDimension;

                //同期
                String compareSql = convertSql(attributionCompareDate, sourceSql, dataModel).replaceAll("\\s+", " ").trim();
                // Yearly SQL: the base SQL with its date conditions rewritten to the compare date,
                // then given the same dimension column as the current query.
                String compareSqlDimensionTemp = addDimensionToSql(compareSql, dimensionCode, timeDimensionName);
                String compareSqlDimension = compareSqlDimensionTemp != null  ? compareSqlDimensionTemp.replaceAll("\\s+", " ").trim() : compareSql;

                // The slice filter is added to the yearly query in the same way, so both sides
                // cover the same slice.
                String compareSelDimensionLastTemp = compareSqlDimension;
                if (!filteredFieldCodes.isEmpty()) {
                    compareSelDimensionLastTemp = addDimensionToSqlAnd(compareSqlDimension,filteredFieldCodes.get(0),dimensionValues.get(0).toString());
                }
                String compareSqlDimensionLast = compareSelDimensionLastTemp != null  ? compareSelDimensionLastTemp.replaceAll("\\s+", " ").trim() : compareSqlDimension;



                // Both queries run under the agent id with the same granularity as the base query.
                SearchData source = agentService.executeQueryData(sourceSqlDimensionLast, agentId.toString(), true, null, null, aggType);
                SearchData compare = agentService.executeQueryData(compareSqlDimensionLast, agentId.toString(), true, null, null, aggType);
                List<Map<String, Object>> sourceValues = source.getValues();
                List<Map<String, Object>> compareValues = compare.getValues();
                // Empty results are replaced with fresh lists; the compare loop below reads
                // compare.getValues() directly.
                if (sourceValues.isEmpty()) {
                    sourceValues = new ArrayList<>(2);
                }
                if (compareValues.isEmpty()) {
                    compareValues = new ArrayList<>(2);
                }
                log.info("sourceValues, compareValues:{},{}", sourceValues.toString(), compareValues.toString());
                Map<String,Map<String,Map<String,BigDecimal>>> resultMap  = new HashMap<>(16);

                // Member value maps keyed by member text; ConcurrentHashMap rejects null keys and
                // values, and "N/A" is stored as zero.
                Map<String,BigDecimal> sourceValueList = new ConcurrentHashMap<>(16);
                Map<String,BigDecimal> compareValueList = new ConcurrentHashMap<>(16);
                String metricFieldCode =  fieldUsed.getFieldCode();
                for (int j = 0; j < sourceValues.size(); j++) {
                    Map<String, Object> stringObjectMap = sourceValues.get(j);
                    String valueStr = stringObjectMap.get(metricFieldCode).toString();
                    BigDecimal value = "N/A".equals(valueStr) ? BigDecimal.ZERO : new BigDecimal(valueStr);
                    // Two rows whose dimension values have the same text collapse into one key,
                    // and the later row wins.
                    sourceValueList.put(stringObjectMap.get(dimensionCode).toString(), value);
                }
                // Compare rows with a null metric value are skipped, so that member counts as
                // missing from the compare side.
                for (int j = 0; j < compare.getValues().size(); j++) {
                    Map<String, Object> stringObjectMap = compare.getValues().get(j);
                    if (stringObjectMap.get(metricFieldCode) != null) {
                        String valueStr = stringObjectMap.get(metricFieldCode).toString();
                        BigDecimal value = "N/A".equals(valueStr) ? BigDecimal.ZERO : new BigDecimal(valueStr);
                        compareValueList.put(stringObjectMap.get(dimensionCode).toString(), value);
                    }
                }

                // Members present on only one side get a zero on the other side. They are recorded
                // in noDataDimensionName as "compare" (no comparison value) or "now" (no current
                // value). This filling runs only when the two member sets differ.
                if(!sourceValueList.keySet().equals(compareValueList.keySet())){
                    for (String key : sourceValueList.keySet()) {
                        BigDecimal  bigDecimal =  compareValueList.get(key);
                        if(bigDecimal == null){
                            compareValueList.put(key,new BigDecimal(0) );
                            noDataDimensionName.put(key,"compare");
                        }
                    }
                    // This pass also sees the members the pass above added to compareValueList.
                    // Those already exist in sourceValueList, so only members missing from the
                    // current side are marked "now".
                    for (String key : compareValueList.keySet()) {
                        BigDecimal  bigDecimal =  sourceValueList.get(key);
                        if(bigDecimal == null){
                            sourceValueList.put(key,new BigDecimal(0) );
                            noDataDimensionName.put(key,"now");
                        }
                    }
                }


                // calculateChangeRates returns, per member, a map whose "change" and "changeRate"
                // entries are split into two flat maps here.
                Map<String, Map<String, BigDecimal>> allCount = DimensionChangeAnalyzer.calculateChangeRates(sourceValueList, compareValueList);
                Map<String, BigDecimal> chanage = new HashMap<>();
                Map<String, BigDecimal> allCountChanageRate = new HashMap<>();
                allCount.forEach((s, changeInfo) -> {
                    chanage.put(s, changeInfo.get("change"));
                    allCountChanageRate.put(s, changeInfo.get("changeRate"));
                });
                // Change rates are grouped into classes with the argument 50; the result is only
                // stored under Chanage_Rate.
                Map<String, Map<String, BigDecimal>> positiveChangeRates = DimensionChangeAnalyzer.classifyChangeRates(allCountChanageRate,50);
                resultMap.put(Chanage_Rate,positiveChangeRates);
                allCountChange.put(dimensionName, chanage);
                // Null comparison totals become zero here. The reassignment persists, so later
                // dimensions, the monthly pass and the metric tree see zero rather than null.
                if(compareResultData == null){
                    compareResultData = BigDecimal.ZERO;
                }
                if(compareMOMResultData ==null){
                    compareMOMResultData = BigDecimal.ZERO;
                }
                // Contribution of each member to the overall move from compareResultData to
                // sourceResultData.
                Map<String, BigDecimal> allContributionRates = DimensionChangeAnalyzer.analyzeContributionRates(sourceValueList, compareValueList,sourceResultData,compareResultData);
                // Contribution rates are grouped with the argument 5 into classes that are read
                // back as "positive", "negative" and "neutral".
                Map<String, Map<String, BigDecimal>> positiveContributionRates = DimensionChangeAnalyzer.classifyChangeRates(allContributionRates,5);
                resultMap.put(Contribution_Rate,positiveContributionRates);
                // Members in any class except "neutral"; only their missing-side markers are kept.
                List<String> noDataDimensionNameList = positiveContributionRates.entrySet().stream()
                        .filter(entry -> !"neutral".equals(entry.getKey()))
                        .flatMap(entry -> entry.getValue().keySet().stream())
                        .distinct()
                        .collect(Collectors.toList());

                // Removal goes through the iterator because the map is edited while it is walked.
                Iterator<String> iterator = noDataDimensionName.keySet().iterator();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    if (!noDataDimensionNameList.contains(key)) {
                        iterator.remove();
                    }
                }
                log.info("resultMap:{}", noDataDimensionName);

                // One table row per positively contributing member, carrying both values, the
                // change, the change rate and the contribution rate.
                List<Map<String, Object>> positiveData = new ArrayList<>();
                // Null when no member falls in the positive class; the positive table is then
                // built from an empty list.
                Map<String, BigDecimal> contributionRatePositive = resultMap.get(Contribution_Rate).get("positive");
                if (contributionRatePositive != null) {
                    contributionRatePositive.forEach((s, rate) -> {
                        Map<String, Object> dataItem = new HashMap<>(16);
                        dataItem.put("dimensionName", s);
                        dataItem.put("currentData", sourceValueList.get(s));
                        dataItem.put("periodData", compareValueList.get(s));
                        dataItem.put("change", chanage.get(s));
                        dataItem.put("changeRate", allCountChanageRate.get(s));
                        dataItem.put("contributionRate", rate);
                        positiveData.add(dataItem);
                    });
                }

                if (contributionRatePositive != null) {
                    log.info("contributionRatePositive:{}", contributionRatePositive.toString());
                } else {
                    log.info("contributionRatePositive is null");
                }


                // A single SearchFilter for this dimension, keyed by its column name, with the
                // alias as display name.
                Map<String, List<SearchFilter>> fileterMap = dimensionFilterList.stream().filter(map -> map.get("alias").equals(dimensionName)).map(map -> {
                    SearchFilter dimensionFilter = new SearchFilter();
                    dimensionFilter.setFieldCode(map.get("name"));
                    dimensionFilter.setShowName(map.get("alias"));  // 使用 alias 作为 showName
                    return dimensionFilter;
                }).collect(Collectors.groupingBy(dimensionFilter -> dimensionFilter.getFieldCode()));
                Map<SearchFilter, List<Map<String, Object>>> resultPositiveData = new HashMap<>(16);

                // No filter is found when dimensionCode is null or no alias matched, and the card
                // then gets an empty map.
                List<SearchFilter> currentDimensionFilters = fileterMap.get(dimensionCode); // 获取当前维度的筛选器列表
                if (currentDimensionFilters != null && !currentDimensionFilters.isEmpty()) {
                    SearchFilter searchFilter = currentDimensionFilters.get(0);
                    // 获取当前维度的数据列表 positiveData
                    resultPositiveData.put(searchFilter, positiveData);
                }
                log.info("resultPositiveData:{}", resultPositiveData.toString());
                // Positive table card for the yearly comparison, titled as the top five
                // same-direction factors.
                AnalyzerTableData analyzerTableData = AnalyzeTableCardHandler.buildChartData(resultPositiveData, fieldUsed, allCountChange, attributionCompareDate.get(0).toString(), sourceDataTime, sort, "同向贡献因素 TOP5","yoy",liftingTypeYoy);
                String  positiveDataChart = AnalyzeTableCardHandler.buildChart(analyzerTableData);
                // The end node reuses the start node's id; the negative table below is sent under
                // that same id as a second success node.
                String thinkNodeEnd = "<cosmic-thinkNode " + "thinkId=\"1\" " + "id=\"" + indexI + "\" " + "groupId=\"" + groupId + "\" " + "groupTitle=\"" + groupTitle + "\" " + "action=\"" + action + "\" " + "query=\"" + query + "\" " + "status=\"success\">" + positiveDataChart + "</cosmic-thinkNode>";
                resultDimensionData.put("positive", analyzerTableData);
                resultDimensionData.put("query", query);
                // Members lacking a value on one side of the yearly comparison that still reach a
                // card.
                resultDimensionData.put("nodata",noDataDimensionName);

                //拼接结果
                sendMsg(aiChatMessageVo, printWriter, thinkNodeEnd, false);
                historyMsg.append(thinkNodeEnd);


                log.info("positiveDataChart:{}", positiveDataChart);

                // Negative rows for the yearly comparison.
                List<Map<String, Object>> negativeData = new ArrayList<>();
                Map<String, BigDecimal> contributionRateNegative = resultMap.get(Contribution_Rate).get("negative");
                if (contributionRateNegative != null ){
                    contributionRateNegative.forEach((s, rate) -> {
                        Map<String, Object> dataItem = new HashMap<>(16);
                        dataItem.put("dimensionName", s);
                        dataItem.put("currentData", sourceValueList.get(s));
                        dataItem.put("periodData", compareValueList.get(s));
                        dataItem.put("change", chanage.get(s));
                        dataItem.put("changeRate", allCountChanageRate.get(s));
                        dataItem.put("contributionRate", rate);
                        negativeData.add(dataItem);
                    });
                }else {
                    // With no negative class, one row with an empty name and null values is used,
                    // so the card is not built from an empty list; the monthly branch adds no such
                    // row.
                    Map<String, Object> dataItemNull = new HashMap<>(16);
                    dataItemNull.put("dimensionName", "");
                    dataItemNull.put("currentData", null);
                    dataItemNull.put("periodData", null);
                    dataItemNull.put("change", null);
                    dataItemNull.put("changeRate", null);
                    dataItemNull.put("contributionRate", null);
                    negativeData.add(dataItemNull);
                }

                // Rebuilt the same way as fileterMap above.
                Map<String, List<SearchFilter>> fileterMap2 = dimensionFilterList.stream().filter(map -> map.get("alias").equals(dimensionName)).map(map -> {
                    SearchFilter dimensionFilter = new SearchFilter();
                    dimensionFilter.setFieldCode(map.get("name"));
                    dimensionFilter.setShowName(map.get("alias"));  // 使用 alias 作为 showName
                    return dimensionFilter;
                }).collect(Collectors.groupingBy(dimensionFilter -> dimensionFilter.getFieldCode()));

                List<SearchFilter> currentDimensionFilters2 = fileterMap2.get(dimensionCode); // 获取当前维度的筛选器列表
                Map<SearchFilter, List<Map<String, Object>>> resultNegativeDataData = new HashMap<>(16);

                if (currentDimensionFilters2 != null && !currentDimensionFilters2.isEmpty()) {
                    SearchFilter searchFilter = currentDimensionFilters2.get(0);
                    // 获取当前维度的数据列表 negativeData
                    resultNegativeDataData.put(searchFilter, negativeData);
                }
                log.info("resultPositiveData:{}", resultNegativeDataData.toString());
                // Negative table card for the yearly comparison, titled as the top five
                // opposite-direction factors.
                AnalyzerTableData analyzerTableData2 = AnalyzeTableCardHandler.buildChartData(resultNegativeDataData, fieldUsed, allCountChange, attributionCompareDate.get(0).toString(), sourceDataTime, sort, "反向贡献因素 TOP5","yoy",liftingTypeYoy);
                String  negativeDataChart =  AnalyzeTableCardHandler.buildChart(analyzerTableData2);
                String thinkNodeEnd2 = "<cosmic-thinkNode " + "thinkId=\"1\" " + "id=\"" + indexI + "\" " + "groupId=\"" + groupId + "\" " + "groupTitle=\"" + groupTitle + "\" " + "action=\"" + action + "\" " + "query=\"" + query + "\" " + "status=\"success\">" + negativeDataChart + "</cosmic-thinkNode>";
                resultDimensionData.put("negative", analyzerTableData2);
                // The yoy entry of this dimension holds the positive and negative cards, the query
                // and the missing-side markers.
                resultDimension.put("yoy",resultDimensionData);
                sendMsg(aiChatMessageVo, printWriter, thinkNodeEnd2, false);
                historyMsg.append(thinkNodeEnd2);
                log.info("negativeDataChart:{}", negativeDataChart);

                // 环比
                Map<String,Map<String,Map<String,BigDecimal>>> resultMOMMap  = new HashMap<>(16);

                // Monthly SQL uses the shifted date; the dimension column and slice filter are
                // added as for the yearly query.
                String compareMOMSql = convertSql(attributionMOMCompareDate, sourceSql, dataModel).replaceAll("\\s+", " ").trim();
                String compareMOMSqlDimension = addDimensionToSql(compareMOMSql, dimensionCode, timeDimensionName).replaceAll("\\s+", " ").trim();
                String compareMOMSqlDimensionLastTemp = compareMOMSqlDimension;
                if (!filteredFieldCodes.isEmpty()) {
                    compareMOMSqlDimensionLastTemp = addDimensionToSqlAnd(compareMOMSqlDimension,filteredFieldCodes.get(0),dimensionValues.get(0).toString());
                }
                String  compareMOMSqlDimensionLast = compareMOMSqlDimensionLastTemp != null  ? compareMOMSqlDimensionLastTemp.replaceAll("\\s+", " ").trim() : compareMOMSqlDimensionLastTemp;
                // Only the compare side is queried again; the current member values are reused
                // from sourceValueList.
                SearchData compareMOM = agentService.executeQueryData(compareMOMSqlDimensionLast, agentId.toString(), true, null, null, aggType);
                List<Map<String, Object>> compareMOMValues = compareMOM.getValues();
                if (compareMOMValues.isEmpty()) {
                    compareMOMValues = new ArrayList<>(2);
                }
                log.info("compareMOMValues:{}", compareMOMValues.toString());
                // Parsed the same way as the yearly compare loop, skipping null metric values.
                Map<String, BigDecimal> compareMOMValueList = new ConcurrentHashMap<>(16);
                for (int j = 0; j < compareMOMValues.size(); j++) {
                    Map<String, Object> stringObjectMap = compareMOMValues.get(j);
                    if (stringObjectMap.get(metricFieldCode) != null) {
                        String valueStr = stringObjectMap.get(metricFieldCode).toString();
                        BigDecimal value = "N/A".equals(valueStr) ? BigDecimal.ZERO : new BigDecimal(valueStr);
                        compareMOMValueList.put(stringObjectMap.get(dimensionCode).toString(), value);
                    }
                }


                // sourceValueList may already hold zeros added in the yearly pass, so members seen
                // on any of the three sides take part here.
                if(!sourceValueList.keySet().equals(compareMOMValueList.keySet())){
                    for (String key : sourceValueList.keySet()) {
                        BigDecimal  bigDecimal =  compareMOMValueList.get(key);
                        if(bigDecimal == null){
                            compareMOMValueList.put(key,new BigDecimal(0) );
                            noMoMDataDimensionName.put(key,"compare");
                        }
                    }
                    for (String key : compareMOMValueList.keySet()) {
                        BigDecimal  bigDecimal =  sourceValueList.get(key);
                        if(bigDecimal == null){
                            sourceValueList.put(key,new BigDecimal(0) );
                            // Members found only on the monthly compare side are zero-filled in
                            // sourceValueList, which is shared across both passes.
                            noMoMDataDimensionName.put(key,"now");
                        }
                    }
                }
                // Same change and class steps as the yearly pass, run against the monthly values.
                Map<String,Map<String,BigDecimal>>  allMOMCount = DimensionChangeAnalyzer.calculateChangeRates(sourceValueList, compareMOMValueList);
                Map<String,BigDecimal> MOMChange = new HashMap<>(16);
                Map<String,BigDecimal> allCountMOMChanageRate = new HashMap<>();
                allMOMCount.forEach((s, changeInfo) -> {
                    MOMChange.put(s, changeInfo.get("change"));
                    allCountMOMChanageRate.put(s, changeInfo.get("changeRate"));
                });


                Map<String,Map<String,BigDecimal>> positiveMOMChangeRates = DimensionChangeAnalyzer.classifyChangeRates(allCountMOMChanageRate,50);
                resultMOMMap.put(Chanage_Rate,positiveMOMChangeRates);

                // allCountChangeMOM holds only this dimension's monthly change values.
                allCountChangeMOM.put(dimensionName,MOMChange);
                //所有的贡献率
                Map<String,BigDecimal> allMOMContributionRates = DimensionChangeAnalyzer.analyzeContributionRates(sourceValueList, compareMOMValueList,sourceResultData,compareMOMResultData);
                Map<String,Map<String,BigDecimal>> positiveMoMContributionRates = DimensionChangeAnalyzer.classifyChangeRates(allMOMContributionRates,5);
                resultMOMMap.put(Contribution_Rate,positiveMoMContributionRates);

                // Keeps monthly missing-side markers only for members that reach a card.
                List<String> noMoMDataDimensionNameList = positiveMoMContributionRates.entrySet().stream()
                        .filter(entry -> !"neutral".equals(entry.getKey()))
                        .flatMap(entry -> entry.getValue().keySet().stream())
                        .distinct()
                        .collect(Collectors.toList());
                Iterator<String> iteratorMOM = noMoMDataDimensionName.keySet().iterator();
                while (iteratorMOM.hasNext()) {
                    String key = iteratorMOM.next();
                    if (!noMoMDataDimensionNameList.contains(key)) {
                        iteratorMOM.remove();
                    }
                }

                // Positive rows for the monthly comparison.
                List<Map<String, Object>> positiveMOMData = new ArrayList<>(16);
                Map<String, BigDecimal> contributionRateMOMPositive = resultMOMMap.get(Contribution_Rate).get("positive");
                if (contributionRateMOMPositive != null) {
                    contributionRateMOMPositive.forEach((s, rate) -> {
                        Map<String, Object> dataItem = new HashMap<>(16);
                        dataItem.put("dimensionName", s);
                        dataItem.put("currentData", sourceValueList.get(s));
                        dataItem.put("periodData", compareMOMValueList.get(s));
                        dataItem.put("change", MOMChange.get(s));
                        dataItem.put("changeRate", allCountMOMChanageRate.get(s));
                        dataItem.put("contributionRate", rate);
                        positiveMOMData.add(dataItem);
                    });
                }

                if (contributionRateMOMPositive != null) {
                    log.info("contributionRateMOMPositive:{}", contributionRateMOMPositive.toString());
                } else {
                    log.info("contributionRateMOMPositive is null");
                }
                Map<SearchFilter, List<Map<String, Object>>> resultMOMPositiveData = new HashMap<>(16);

                // Reuses the filter found for the yearly cards.
                if (currentDimensionFilters != null && !currentDimensionFilters.isEmpty()) {
                    SearchFilter searchFilter = currentDimensionFilters.get(0);
                    resultMOMPositiveData.put(searchFilter, positiveMOMData);
                }
                log.info("resultMOMPositiveData:{}", resultMOMPositiveData.toString());

                //图表
                AnalyzerTableData analyzerTableDataMOM = AnalyzeTableCardHandler.buildChartData(resultMOMPositiveData, fieldUsed, allCountChangeMOM, attributionMOMCompareDate.get(0).toString(), sourceDataTime, sort, "同向贡献因素 TOP5","mom",liftingTypeMom);
                String  positiveMOMChartData = AnalyzeTableCardHandler.buildChart(analyzerTableDataMOM);

                // Monthly end nodes use indexII, shared by the positive and negative tables.
                String thinkNodeMoMEnd = "<cosmic-thinkNode " + "thinkId=\"1\" " + "id=\"" + indexII + "\" " + "groupId=\"" + groupId + "\" " + "groupTitle=\"" + groupTitle + "\" " + "action=\"" + action + "\" " + "query=\"" + queryMOM + "\" " + "status=\"success\">" + positiveMOMChartData + "</cosmic-thinkNode>";
                resultDimensionMOMData.put("positive", analyzerTableDataMOM);
                //拼接等待结果
                sendMsg(aiChatMessageVo, printWriter, thinkNodeMoMEnd, false);
                historyMsg.append(thinkNodeMoMEnd);
                // 反向贡献
                List<Map<String, Object>> negativeMOMData  = new ArrayList<>(16);
                // Negative monthly rows; an absent class leaves the list empty.
                Map<String, BigDecimal> contributionRateMOMNegative = resultMOMMap.get(Contribution_Rate).get("negative");
                if (contributionRateMOMNegative != null) {
                    contributionRateMOMNegative.forEach((s, rate) -> {
                        Map<String, Object> dataItem = new HashMap<>(16);
                        dataItem.put("dimensionName", s);
                        dataItem.put("currentData", sourceValueList.get(s));
                        dataItem.put("periodData", compareMOMValueList.get(s));
                        dataItem.put("change", MOMChange.get(s));
                        dataItem.put("changeRate", allCountMOMChanageRate.get(s));
                        dataItem.put("contributionRate", rate);
                        negativeMOMData.add(dataItem);
                    });
                }

                Map<SearchFilter, List<Map<String, Object>>> resultMOMNegativeDataData = new HashMap<>(16);
                if (currentDimensionFilters != null && !currentDimensionFilters.isEmpty()) {
                    SearchFilter searchFilter = currentDimensionFilters.get(0);
                    resultMOMNegativeDataData.put(searchFilter, negativeMOMData);
                }
                log.info("resultMOMNegativeDataData:{}", resultMOMNegativeDataData.toString());


                // Negative monthly table card.
                AnalyzerTableData analyzerTableDataMOMNegative = AnalyzeTableCardHandler.buildChartData(resultMOMNegativeDataData, fieldUsed, allCountChangeMOM, attributionMOMCompareDate.get(0).toString(), sourceDataTime, sort, "反向贡献因素 TOP5","mom",liftingTypeMom);
                String  negativeMOMChartData = AnalyzeTableCardHandler.buildChart(analyzerTableDataMOMNegative);
                String thinkNodeMoMEnd2 = "<cosmic-thinkNode " + "thinkId=\"1\" " + "id=\"" + indexII + "\" " + "groupId=\"" + groupId + "\" " + "groupTitle=\"" + groupTitle + "\" " + "action=\"" + action + "\" " + "query=\"" + queryMOM + "\" " + "status=\"success\">" + negativeMOMChartData + "</cosmic-thinkNode>";
                resultDimensionMOMData.put("negative", analyzerTableDataMOMNegative);
                resultDimensionMOMData.put("query", queryMOM);
                resultDimensionMOMData.put("nodata",noMoMDataDimensionName);
                // The mom entry mirrors the yoy entry; the query and markers are added after both
                // cards.
                resultDimension.put("mom",resultDimensionMOMData);

                sendMsg(aiChatMessageVo, printWriter, thinkNodeMoMEnd2, false);
                historyMsg.append(thinkNodeMoMEnd2);
                // A later dimension with the same name replaces the earlier entry.
                resultDimensionDataSingle.put(dimensionName,resultDimension);
            }
        }

        // Always present, and empty when no dimension was analysed.
        result.put("dimension_attribution",resultDimensionDataSingle);

        /**************************---------指标树信息-------------****************************/
        Map<String, Object> metricResult = new HashMap<>(16);
        // Indicator tree cards per comparison, together with the names of indicators that had no
        // compare value.
        Map<String, Object> metricYOYResult = new HashMap<>(16);
        Map<String, Object> metricMOMResult = new HashMap<>(16);
        List<String> noData = new ArrayList<>(16);
        List<String> noMOMData = new ArrayList<>(16);

        // metricTreeDataMap is null when the metric has no indicator tree and empty when the tree
        // has no child indicators; then only the comparison and dimension results reach the
        // summary.
        if(metricTreeDataMap != null && !metricTreeDataMap.isEmpty()){

            // Child indicator names and codes, paired by position; both are built in
            // checkMetricTreeCondition from two walks in the same order.
            List<String> indicatorNameList = (List<String>) metricTreeDataMap.get("name");
            String metricTreeStr = listToCommaSeparatedString(indicatorNameList);
            List<String> indicatorCodeList = (List<String>) metricTreeDataMap.get("code");

            // Fixed node ids metric and metricMOM pair the loading nodes with the success nodes
            // below.
            String indexMetricI = "metric";
            String indexMetricII = "metricMOM";
            String queryMetricTree;
            String queryMOMMetricTree;
            String groupMetricTreeTitle;
            // Same rule as the dimension title: more than two names adds "等".
            if(indicatorNameList.size() > 2){
                groupMetricTreeTitle = "正在从「" + metricTreeStr + "」等指标分析「" + fieldUsed.getFieldName() + "」波动变化";
                queryMetricTree = sourceDataTime + dimensionNameStr + metricTreeStr + "等指标对" + fieldUsed.getFieldName() + "的同比波动分析";
                queryMOMMetricTree = sourceDataTime + dimensionNameStr + metricTreeStr + "等指标对" + fieldUsed.getFieldName() + "的环比波动分析";
            }else{
                groupMetricTreeTitle = "正在从「" + metricTreeStr + "」指标分析「" + fieldUsed.getFieldName() + "」波动变化";
                queryMetricTree = sourceDataTime + dimensionNameStr + metricTreeStr + "指标对" + fieldUsed.getFieldName() + "的同比波动分析";
                queryMOMMetricTree = sourceDataTime + dimensionNameStr + metricTreeStr + "指标对" + fieldUsed.getFieldName() + "的环比波动分析";
            }
            String actionMetricTree = "指标波动分析";
            String groupMetricTreeId = "metric";
            String thinkNodeMetricTreeStart = "<cosmic-thinkNode thinkId=\"1\" id=\"metric\" groupId=\"" + groupMetricTreeId + "\" groupTitle=\"" + groupMetricTreeTitle + "\" action=\"" + actionMetricTree + "\" query=\"" + queryMetricTree + "\" status=\"loading\"></cosmic-thinkNode>";
            String thinkNodeMetricTreeMoMStart = "<cosmic-thinkNode thinkId=\"1\" id=\"metricMOM\" groupId=\"" + groupMetricTreeId + "\" groupTitle=\"" + groupMetricTreeTitle + "\" action=\"" + actionMetricTree + "\" query=\"" + queryMOMMetricTree + "\" status=\"loading\"></cosmic-thinkNode>";
            sendMsg(aiChatMessageVo, printWriter, thinkNodeMetricTreeStart, false);
            sendMsg(aiChatMessageVo, printWriter, thinkNodeMetricTreeMoMStart, false);
            historyMsg.append(thinkNodeMetricTreeStart);
            historyMsg.append(thinkNodeMetricTreeMoMStart);
            // Three result lists aligned with indicatorNameList: current, year-over-year and
            // month-over-month.
            List<SearchData> nowDataAll = (List<SearchData>) metricTreeDataMap.get("data");
            List<SearchData> compareDataAll = (List<SearchData>) metricTreeDataMap.get("dataCompare");
            List<SearchData> compareMOMDataAll = (List<SearchData>) metricTreeDataMap.get("dataMOMCompare");

            // Per indicator name: now, compare, compareMOM, both changes and rates, and a sort
            // flag. Names parsed from the formulas are looked up here, and the root metric is
            // added under its own name.
            Map<String,Map<String, BigDecimal>> userDataMap  = new HashMap<>(16);
            // Field list the tree card uses for formatting: indicator fields first, root field
            // last.
            List<Field> formatterField = new ArrayList<>(16);
            for (int i = 0; i < indicatorNameList.size(); i++) {
                String metricCode = indicatorCodeList.get(i);
                Map<String, BigDecimal> userData  = new HashMap<>(16);
                // The same position i in all three lists refers to the same indicator.
                SearchData nowDataItem = nowDataAll.get(i);
                // The Field of the indicator in its own result; get() throws
                // NoSuchElementException when no field has that code.
                Field metricField = nowDataItem.getFields().stream().filter(Field.class::isInstance).filter(field -> field.getFieldCode().equals(metricCode)).findFirst().get();
                formatterField.add(metricField);
                SearchData compareDataItem = compareDataAll.get(i);
                SearchData compareMOMDataItem = compareMOMDataAll.get(i);
                // Current value of the indicator, matched on the current period. When secondary
                // dimensions exist, the first one's value must also equal dimensionNameStr, the
                // joined text of all slice values, which equals that value when there is only one.
                BigDecimal nowDataResult = nowDataItem.getValues().stream().filter(m -> m.get(timeDimensionName).equals(sourceDataTime) && (filteredFieldCodes.isEmpty() || Objects.equals(m.get(filteredFieldCodes.get(0)), dimensionNameStr))).findFirst() .map(m -> {
                    Object metricValue = m.get(metricCode); return metricValue != null ? (metricValue instanceof BigDecimal ? (BigDecimal) metricValue : new BigDecimal(metricValue.toString())) : null;
                }).orElse(null);

                // Yearly value matched on the first attributionCompareDate, while the query itself
                // used compareDefaultDate.
                BigDecimal compareDataResult = compareDataItem.getValues().stream().filter(m -> m.get(timeDimensionName).equals(attributionCompareDate.get(0)) && (filteredFieldCodes.isEmpty() || Objects.equals(m.get(filteredFieldCodes.get(0)), dimensionNameStr))).findFirst().map(m -> {
                    Object metricValue = m.get(metricCode);
                    return metricValue != null ? (metricValue instanceof BigDecimal ? (BigDecimal) metricValue : new BigDecimal(metricValue.toString())) : null;
                }).orElse(null);
                // Indicators with no yearly compare row are listed in noData.
                if(compareDataResult == null){
                    noData.add(indicatorNameList.get(i));
                }

                // Monthly value matched on the date shifted back from the current period.
                BigDecimal compareMOMDataResult = compareMOMDataItem.getValues().stream().filter(m -> m.get(timeDimensionName).equals(attributionMOMCompareDate.get(0)) && (filteredFieldCodes.isEmpty() || Objects.equals(m.get(filteredFieldCodes.get(0)), dimensionNameStr))).findFirst().map(m -> {
                    Object metricValue = m.get(metricCode);
                    return metricValue != null ? (metricValue instanceof BigDecimal ? (BigDecimal) metricValue : new BigDecimal(metricValue.toString())) : null;
                }).orElse(null);
                if(compareMOMDataResult == null){
                    noMOMData.add(indicatorNameList.get(i));
                }
                userData.put("now",nowDataResult);
                userData.put("compare",compareDataResult);
                userData.put("compareMOM",compareMOMDataResult);
                BigDecimal yoyChange;
                BigDecimal yoyChangeRate;
                BigDecimal momChange;
                BigDecimal momChangeRate;
                // Nulls are read as zero only for the change calculations; the stored now and
                // compare values keep null.
                BigDecimal nowValue = nowDataResult != null ? nowDataResult : BigDecimal.ZERO;
                BigDecimal compareValue = compareDataResult != null ? compareDataResult : BigDecimal.ZERO;
                BigDecimal compareMOMValue = compareMOMDataResult != null ? compareMOMDataResult : BigDecimal.ZERO;


                // Rate as a percent of the compare value, rounded HALF_UP to two places: now 120
                // against compare 100 gives change 20 and rate 20.00.
                yoyChange = nowValue.subtract(compareValue);
                if (compareValue.compareTo(BigDecimal.ZERO) != 0) {
                    yoyChangeRate = yoyChange.multiply(BigDecimal.valueOf(100)).divide(compareValue, 2, RoundingMode.HALF_UP);
                } else {
                    // With a zero compare value the rate is 0 when both values are zero, otherwise
                    // 100; now 5 against 0 gives 100.
                    yoyChangeRate = (compareValue.compareTo(BigDecimal.ZERO) == 0 && nowValue.compareTo(BigDecimal.ZERO) == 0) ? BigDecimal.ZERO : BigDecimal.valueOf(100);
                }
                // Same rules for the monthly change and rate.
                momChange = nowValue.subtract(compareMOMValue);
                if (compareMOMValue.compareTo(BigDecimal.ZERO) != 0) {
                    momChangeRate = momChange.multiply(BigDecimal.valueOf(100)).divide(compareMOMValue, 2, RoundingMode.HALF_UP);
                } else {
                    momChangeRate = (compareMOMValue.compareTo(BigDecimal.ZERO) == 0 && nowValue.compareTo(BigDecimal.ZERO) == 0) ? BigDecimal.ZERO : BigDecimal.valueOf(100);
                }
                // Same mapping as the root sort flag, stored as 0 for "1" and 1 otherwise.
                String sortMetricResult = AgentMapper.queryMetricSort(agentId, indicatorCodeList.get(i));
                BigDecimal sortMetric;
                if(sortMetricResult.equals("1")){
                    sortMetric = BigDecimal.ZERO;
                }else{
                    sortMetric = BigDecimal.ONE;
                }
                userData.put("sort",sortMetric);
                userData.put("yoyChange",yoyChange);
                userData.put("yoyChangeRate",yoyChangeRate);
                userData.put("momChange",momChange);
                userData.put("momChangeRate",momChangeRate);

                // Keyed by indicator name, so two indicators with the same name share one entry.
                userDataMap.put(indicatorNameList.get(i),userData);
            }


            // Tree objects built in checkMetricTreeCondition.
            IndicatorExpression indicatorTree = (IndicatorExpression) metricTreeDataMap.get("metricTree");
            ExpressionTreeNode expressionTreeNode = (ExpressionTreeNode) metricTreeDataMap.get("expressionTreeNode");


            // 树解析
            parseIndicatorTree(indicatorTree);
            // Formula text per non-leaf node title of the expression tree; each entry yields one
            // contribution map per comparison.
            Map<String,String> metricFormulaTextMap = new HashMap<>(16);
            parseExpressionTreeNode(expressionTreeNode,metricFormulaTextMap);
            log.info("metricFormulaTextMap:{}", metricFormulaTextMap.toString());
            Map<String, Map<String, BigDecimal>> metricTreeContribMap = new HashMap<>(16);
            Map<String, Map<String, BigDecimal>> metricTreeMOMContribMap = new HashMap<>(16);
            for (Map.Entry<String, String> entry : metricFormulaTextMap.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                // Indicator names in the formula, split on arithmetic signs and parentheses; each
                // name is looked up in userDataMap.
                List<String> metricNameList = extractMetricNamesFromExpressionBySplit(value);
                System.out.println(key + " = " + value);
                // oldVals holds the current values, while newVals and newMOMVals hold the yearly
                // and monthly compare values; missing values count as zero.
                Map<String,BigDecimal>  oldVals = new HashMap<>(16);
                Map<String,BigDecimal> newVals = new HashMap<>(16);
                Map<String,BigDecimal> newMOMVals = new HashMap<>(16);
                for(String metricName : metricNameList){
                    Map<String, BigDecimal> stringBigDecimalMap = userDataMap.get(metricName);
                    //指标的值
                    oldVals.put(metricName,stringBigDecimalMap.get("now") == null ? BigDecimal.ZERO:stringBigDecimalMap.get("now"));
                    newVals.put(metricName,stringBigDecimalMap.get("compare") == null ? BigDecimal.ZERO:stringBigDecimalMap.get("compare") );
                    newMOMVals.put(metricName,stringBigDecimalMap.get("compareMOM") == null ? BigDecimal.ZERO:stringBigDecimalMap.get("compareMOM"));
                }
                // Ratios from ShapleyCalculator for each indicator of the formula between the
                // current and compare values, with 5000 passed as the last argument; one call per
                // comparison.
                Map<String, BigDecimal> contrib = ShapleyCalculator.calculateShapleyRatio(value, oldVals, newVals, 5000);
                Map<String, BigDecimal> momContrib = ShapleyCalculator.calculateShapleyRatio(value, oldVals, newMOMVals, 5000);
                log.info("contrib:{}, momContrib:{}", contrib.toString(),momContrib.toString());
                // Contribution maps keyed by the formula node title.
                metricTreeContribMap.put(key,contrib);
                metricTreeMOMContribMap.put(key,momContrib);
            }
            BigDecimal yoyRootChangeRate;
            BigDecimal momRootChangeRate;
            Map<String, BigDecimal> userRootData = new HashMap<>(16);
            // compare 或 compareMOM 为 null 时，变化值直接取 now
            userRootData.put("now",sourceResultData);
            userRootData.put("compare",compareResultData);
            userRootData.put("compareMOM",compareMOMResultData);
            // compareResultData is null here only when the dimension loop did not run, because the
            // loop turns nulls into zero.
            if (compareResultData == null) {
                userRootData.put("yoyChange",sourceResultData);
            } else {
                userRootData.put("yoyChange",sourceResultData.subtract(compareResultData));
            }
            if (compareMOMResultData == null) {
                userRootData.put("momChange",sourceResultData);
            }else{
                userRootData.put("momChange",sourceResultData.subtract(compareMOMResultData));
            }
            // Root rates follow the indicator rule, and a null compare value gives 0; current 80
            // against 100 gives -20.00.
            if (compareResultData != null && compareResultData.compareTo(BigDecimal.ZERO) != 0) {
                yoyRootChangeRate = sourceResultData.subtract(compareResultData).multiply(BigDecimal.valueOf(100)).divide(compareResultData, 2, RoundingMode.HALF_UP);
            } else if (compareResultData != null && compareResultData.compareTo(BigDecimal.ZERO) == 0) {
                yoyRootChangeRate = (compareResultData.compareTo(BigDecimal.ZERO) == 0 && sourceResultData.compareTo(BigDecimal.ZERO) == 0)
                        ? BigDecimal.ZERO
                        : BigDecimal.valueOf(100);
            }else{
                yoyRootChangeRate = BigDecimal.ZERO;
            }

            if (compareMOMResultData != null && compareMOMResultData.compareTo(BigDecimal.ZERO) != 0) {
                momRootChangeRate = sourceResultData.subtract(compareMOMResultData).multiply(BigDecimal.valueOf(100)).divide(compareMOMResultData, 2, RoundingMode.HALF_UP);
            } else if (compareMOMResultData != null && compareMOMResultData.compareTo(BigDecimal.ZERO) == 0) {
                momRootChangeRate = (compareMOMResultData.compareTo(BigDecimal.ZERO) == 0 && sourceResultData.compareTo(BigDecimal.ZERO) == 0)
                        ? BigDecimal.ZERO
                        : BigDecimal.valueOf(100);
            }else{
                momRootChangeRate = BigDecimal.ZERO;
            }
            userRootData.put("yoyChangeRate",yoyRootChangeRate);
            userRootData.put("momChangeRate",momRootChangeRate);
            // Reads the same sort flag as sort above and stores it as 0 or 1.
            String sorted =  AgentMapper.queryMetricSort(agentId,fieldUsed.getFieldCode());
            BigDecimal rootSort;
            if(sorted.equals("1")){
                rootSort = BigDecimal.ZERO;
            }else{
                rootSort = BigDecimal.ONE;
            }
            userRootData.put("sort",rootSort);
            // The root joins userDataMap under the metric's display name.
            userDataMap.put(fieldUsed.getFieldName(),userRootData);
            log.info("metricTreeContribMap:{}", metricTreeContribMap.toString());
            Field rootName = fieldUsed;
            // The root field is appended after every indicator field.
            formatterField.add(rootName);
            //yoy图表

            Map<String,Map<String,String>>  userDataStringMap = convertUserDataToStringMap(userDataMap);
            // Values reach the card as plain strings, with null as an empty string; the "yoy" tag
            // selects the yearly values.
            MeasureTreeData measureTreeCardData = MeasureTreeCardHandler.buildChartData(metricTreeContribMap,userDataStringMap,formatterField, rootName,"yoy",indicatorTree);
            // Markup for the yearly tree card, embedded in its success node.
            String measureTreeCard = MeasureTreeCardHandler.buildChart(measureTreeCardData);

            String thinkNodeMetricTreeEnd =
                    "<cosmic-thinkNode thinkId=\"1\" " +
                            "id=\"metric\" " +
                            "groupId=\"" + groupMetricTreeId + "\" " +
                            "groupTitle=\"" + groupMetricTreeTitle + "\" " +
                            "action=\"" + actionMetricTree + "\" query=\"" + queryMetricTree + "\" " + "status=\"success\">" + measureTreeCard + "</cosmic-thinkNode>";
            metricYOYResult.put("query",queryMetricTree);
            metricYOYResult.put("data",measureTreeCardData);
            // noData lists indicator names without a yearly compare value.
            metricYOYResult.put("noData",noData);
            metricResult.put("yoy",metricYOYResult);
            sendMsg(aiChatMessageVo, printWriter, thinkNodeMetricTreeEnd, false);
            historyMsg.append(thinkNodeMetricTreeEnd);
            // Monthly tree card from the monthly contribution maps and the same string data.
            MeasureTreeData measureTreeMOMCardData = MeasureTreeCardHandler.buildChartData(metricTreeMOMContribMap,userDataStringMap,formatterField,rootName,"mom",indicatorTree);
            String measureTreeMOMCard = MeasureTreeCardHandler.buildChart(measureTreeMOMCardData);
            String thinkNodeMetricTreeMOMEnd =
                    "<cosmic-thinkNode thinkId=\"1\" " +
                            "id=\"metricMOM\" " +
                            "groupId=\"" + groupMetricTreeId + "\" " +
                            "groupTitle=\"" + groupMetricTreeTitle + "\" " +
                            "action=\"" + actionMetricTree + "\" " +
                            "query=\"" + queryMOMMetricTree + "\" " +
                            "status=\"success\">" +
                            measureTreeMOMCard + "</cosmic-thinkNode>";
            metricMOMResult.put("query",queryMOMMetricTree);
            metricMOMResult.put("data",measureTreeMOMCardData);
            metricMOMResult.put("noData",noMOMData);
            metricResult.put("mom",metricMOMResult);
            // metric_attribution exists only when a tree with child indicators was found.
            result.put("metric_attribution",metricResult);
            //拼接等待结果
            sendMsg(aiChatMessageVo, printWriter, thinkNodeMetricTreeMOMEnd, false);
            historyMsg.append(thinkNodeMetricTreeMOMEnd);
        }

        /*******总结*******/
        String aiSummaryStart = "<cosmic-thinkNode thinkId=\"1\" id=\"summary\" groupTitle=\"已完成数据查询，正在进行波动归因分析\" groupId=\"4\"  query=\"总结分析\" action=\"AI正在基于查询结果做总结分析\" status=\"loading\" ></cosmic-thinkNode>\n";
        // The summary markers are sent but not appended to historyMsg.
        sendMsg(aiChatMessageVo, printWriter, aiSummaryStart, false);
        // The summary service receives the question, the history built so far and the result map.
        AnalysisSummaryService.summarizeFluctuation(aiChatMessageVo, printWriter, userMsg, historyMsg, result);
        String aiSummaryEnd = "<cosmic-thinkNode thinkId=\"1\" id=\"summary\" groupTitle=\"已完成数据查询，正在进行波动归因分析\" groupId=\"4\"  query=\"总结分析\" action=\"已对查询结果完成总结分析\" status=\"success\" ></cosmic-thinkNode>";
        sendMsg(aiChatMessageVo, printWriter, aiSummaryEnd, false);
        // Closes think block 1 with status finished, repeating the titles of the opening tag.
        String thinksEnd = "<cosmic-think id=\"1\" status=\"finished\" sql=\"\" startTitle=\"正在结合不同维度、指标拆解分析「" + fieldUsed.getFieldName() + "」波动变化\" endTitle=\"已完成「" + fieldUsed.getFieldName() + "」的波动变化分析\" type=\"analyze\" />";
        sendMsg(aiChatMessageVo, printWriter, thinksEnd, false);
    }

    /**
     * 将用户数据Map中的BigDecimal转换为字符串
     */
    private Map<String, Map<String, String>> convertUserDataToStringMap(Map<String, Map<String, BigDecimal>> userDataMap) {
        // Each inner value is converted with toPlainString, so 1E+3 becomes "1000". Null values
        // become an empty string, and a null inner map yields an empty inner map.
        Map<String, Map<String, String>> userDataStringMap = new HashMap<>(16);
        if (userDataMap != null) {
            for (Map.Entry<String, Map<String, BigDecimal>> entry : userDataMap.entrySet()) {
                String key = entry.getKey();
                Map<String, BigDecimal> innerMap = entry.getValue();
                Map<String, String> convertedInnerMap = new HashMap<>(16);
                if (innerMap != null) {
                    for (Map.Entry<String, BigDecimal> innerEntry : innerMap.entrySet()) {
                        String innerKey = innerEntry.getKey();
                        BigDecimal value = innerEntry.getValue();
                        convertedInnerMap.put(innerKey, value != null ? value.toPlainString() : "");
                    }
                }
                userDataStringMap.put(key, convertedInnerMap);
            }
        }
        return userDataStringMap;
    }
    /**
     * Current period derived from a yearly compare date by adding one year in the same format:
     * "2023-06" gives "2024-06". Blank input, an unsupported format or a parse failure gives an
     * immutable empty list.
     */
    private List<Object> calculateCurrentDateFromYearOnYear(String yearOnYearTime) {
        List<Object> currentDateList = new ArrayList<>();
        if (yearOnYearTime == null || yearOnYearTime.trim().isEmpty()) {
            return Collections.emptyList();
        }

        try {
            Date sourceDate = null;
            String outputFormat = null;

            // 检测日期格式
            if (yearOnYearTime.matches("\\d{4}-\\d{2}-\\d{2}")) {
                // yyyy-MM-dd 格式
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                // SimpleDateFormat is lenient by default, so a value that matches the pattern but
                // is out of range, such as "2023-13", rolls into the next year.
                sourceDate = sdf.parse(yearOnYearTime);
                outputFormat = "yyyy-MM-dd";
            } else if (yearOnYearTime.matches("\\d{4}-\\d{2}")) {
                // yyyy-MM 格式
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
                sourceDate = sdf.parse(yearOnYearTime);
                outputFormat = "yyyy-MM";
            } else if (yearOnYearTime.matches("\\d{4}")) {
                // yyyy 格式
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
                sourceDate = sdf.parse(yearOnYearTime);
                outputFormat = "yyyy";
            } else {
                log.warn("不支持的日期格式: {}", yearOnYearTime);
                return Collections.emptyList();
            }

            // 计算当前日期（同比时间 + 1年）
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(sourceDate);
            // Calendar.add keeps the day within the target month, so "2024-02-29" gives
            // "2025-02-28".
            calendar.add(Calendar.YEAR, 1);

            // 按原始格式返回当前日期
            SimpleDateFormat resultSdf = new SimpleDateFormat(outputFormat);
            String currentDate = resultSdf.format(calendar.getTime());

            currentDateList.add(currentDate);

            return currentDateList;

        } catch (ParseException e) {
            log.error("解析时间格式失败: {}", yearOnYearTime, e);
            return Collections.emptyList();
        }
    }

    /**
     * Previous period for month-over-month: one month back for yyyy-MM and yyyy-MM-dd values and
     * one year back for yyyy values, returned in the input format inside a one-element list.
     */
    private List<Object> calculateMOMCompareDate(String sourceDataTime) {
        List<Object> attributionMOMCompareDate = new ArrayList<>();
        if (sourceDataTime == null || sourceDataTime.trim().isEmpty()) {
            return Collections.emptyList();
        }

        try {
            Date sourceDate = null;
            String outputFormat = null;

            // 检测日期格式
            if (sourceDataTime.matches("\\d{4}-\\d{2}-\\d{2}")) {
                // yyyy-MM-dd 格式
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                sourceDate = sdf.parse(sourceDataTime);
                outputFormat = "yyyy-MM-dd";
            } else if (sourceDataTime.matches("\\d{4}-\\d{2}")) {
                // yyyy-MM 格式
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
                sourceDate = sdf.parse(sourceDataTime);
                outputFormat = "yyyy-MM";
            } else if (sourceDataTime.matches("\\d{4}")) {
                // yyyy 格式
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
                sourceDate = sdf.parse(sourceDataTime);
                outputFormat = "yyyy";
            } else {
                log.warn("不支持的日期格式: {}", sourceDataTime);
                // Quarter or half-year values such as "2024-Q2" end here and yield an empty list.
                return Collections.emptyList();
            }

            // 计算环比日期（年格式减1年，其他格式减1月）
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(sourceDate);
            if(outputFormat.equals("yyyy")){
                calendar.add(Calendar.YEAR, -1);
            }else {
                // "2024-03-31" gives "2024-02-29", and "2024-01" gives "2023-12".
                calendar.add(Calendar.MONTH, -1);
            }

            // 按原始格式返回环比日期
            SimpleDateFormat resultSdf = new SimpleDateFormat(outputFormat);
            // Output uses the input's pattern, so the shifted period keeps the input's
            // granularity.
            String momDate = resultSdf.format(calendar.getTime());
            attributionMOMCompareDate.add(momDate);
            return attributionMOMCompareDate;

        } catch (ParseException e) {
            log.error("解析时间格式失败: {}", sourceDataTime, e);
            return Collections.emptyList();
        }

    }

    /**
     * Parses a yyyy-MM-dd value, passes -1 years to addYears for compareType "YEAR" and 0
     * otherwise, and returns toString of the result.
     */
    private String getCompareDate(String dataTime, String compareType) throws ParseException {
        return DateUtils.addYears(DateUtils.parseDate(dataTime, new String[]{"yyyy-MM-dd"}), compareType.equals("YEAR") ? -1 : 0).toString();
    }

    /**
     * Alternative attribution flow that covers only the yearly comparison. It sends nodes with
     * fixed text, closes the think section and sends one comparison card. It then ranks dimensions
     * by the divergence JsDivergenceUtils computes between their current and compare member
     * distributions, and sends a volatility card for the top-ranked dimensions followed by a
     * summary.
     */
    protected void analysisSecond(AiChatMessageVO aiChatMessageVo, PrintWriter printWriter, ChatDataModel chatDataModel, StringBuffer historyMsg) {
        log.info("Agent-AttributionAnalysisService-start");

        //问题
        String userMsg = aiChatMessageVo.getContent();
        //计算比较时间的模型
        SearchData dataMap = checkAnalysisCondition(chatDataModel, aiChatMessageVo);
        // Stops without further output when the yearly compare query returns nothing.
        if (dataMap == null || dataMap.getValues().isEmpty()) {
            log.info("不满足归因条件！");
            return;
        }
        log.info("dataMap:{}", JSONObject.toJSONString(dataMap.getValues()));


        Long agentId = Long.parseLong(aiChatMessageVo.getTopicId());
        String sourceSql = JSONObject.parseObject(chatDataModel.getOrmParamVO()).get("logicalSql").toString();
        // 获取所有维度的SQL语句等参数
        AgentService agentService = (AgentService) ServiceFactory.getService("AgentService");
        // Unlike analysis, no granularity is passed to any query in this flow.
        SearchData sourceresult = agentService.executeQueryData(sourceSql, agentId.toString(), true, null, null, null);
        Object attributionIndex = aiChatMessageVo.getExtend().get("attributionIndex");
        List<Field> metricFields = sourceresult.getFields().stream().filter(Field.class::isInstance).map(Field.class::cast).filter(field -> field.getMetric()).collect(Collectors.toList());
        List<Field> dataFields = sourceresult.getFields().stream().filter(Field.class::isInstance).map(Field.class::cast).filter(field -> "DATE".equals(field.getFieldType())).collect(Collectors.toList());
        // Current period read from the row of the original values at attributionIndex, using the
        // first DATE field of the re-run result; here attributionIndex is used as a row number.
        String sourceDataTime = JSONObject.parseObject(chatDataModel.getSearchData()).getJSONArray("values").getJSONObject(Integer.parseInt(aiChatMessageVo.getExtend().get("attributionIndex").toString())).get(dataFields.get(0).getFieldCode()).toString();
        String thinks = "<cosmic-think id=\"1\" status=\"thinking\" sql=\"\" startTitle=\"正在结合不同维度、指标拆解分析「" + metricFields.get(0).getFieldName() + "」波动变化\" endTitle=\"已完成" + metricFields.get(0).getFieldName() + "的波动变化分析\" type=\"analyze\" />";
        sendMsg(aiChatMessageVo, printWriter, thinks, false);

        // Nodes 2 and 3 carry fixed titles and query text rather than values from this request.
        String thinkNodes = "<cosmic-thinkNode thinkId=\"1\" id=\"2\" groupId='aaa' groupTitle=\"正在从「销量、单价」等指标分析「销售额」波动变化\" action=\"指标波动分析\" query=\"2025年6月云云家电销量、单价、退款量对销售额指标的同比波动分析\" status=\"loading\"></cosmic-thinkNode>";
        sendMsg(aiChatMessageVo, printWriter, thinkNodes, false);

        String thinkNodes3 = "<cosmic-thinkNode thinkId=\"1\" id=\"2\" groupId='aaa' groupTitle=\"正在从「销量、单价」等指标分析「销售额」波动变化\" action=\"指标波动分析\" query=\"2025年6月云云家电销量、单价、退款量对销售额指标的同比波动分析\" status=\"success\">节点中内容</cosmic-thinkNode>";
        sendMsg(aiChatMessageVo, printWriter, thinkNodes3, false);

        String thinkNode2 = "<cosmic-thinkNode thinkId=\"1\" id=\"3\" action=\"指标波动分析\" query=\"2025年6月云云家电销量、单价、退款量对销售额指标的同比波动分析\" status=\"loading\" groupId='bbb' groupTitle=\"正在从「销量、单价」等指标分析「销售额」波动变化\"></cosmic-thinkNode>";
        sendMsg(aiChatMessageVo, printWriter, thinkNode2, false);

        //获取到指标对应的维度
        List<String> dimensionNameByMetricName = getDimensionNameByMetricName(agentId, metricFields.get(0).getFieldName());

        List<Object> sourceDataTimeList = new ArrayList<>(16);
        sourceDataTimeList.add(sourceDataTime);
        List<Object> attributionCompareDate = (List<Object>) aiChatMessageVo.getExtend().get("attributionCompareDate");
        String timeDimensionName = dataFields.get(0).getFieldCode();
        // Current value from the re-run result at the same row index, and compare value from the
        // first compare row; both must already be BigDecimal or the cast fails.
        BigDecimal sourceResultData = (BigDecimal) sourceresult.getValues().get(Integer.parseInt(attributionIndex.toString())).get(metricFields.get(0).getFieldCode());
        BigDecimal compareResultData = (BigDecimal) dataMap.getValues().get(0).get(metricFields.get(0).getFieldCode());
        // Uses buildChartData, not buildChartDataNew, so no comparison tag or sort flag is passed.
        CompareCardData compareCardData = CompareCardHandler.buildChartData(sourceResultData, compareResultData, metricFields.get(0), sourceDataTimeList, attributionCompareDate);
        // Closes the thinking section before the answer, and the answer start time is stamped on
        // the chat data model.
        sendMsg(aiChatMessageVo, printWriter, "</think>", false);
        chatDataModel.setAnswerBeginTime(new Date());
        String buildChart = CompareCardHandler.buildChart(compareCardData);
        sendMsg(aiChatMessageVo, printWriter, buildChart, false);
        historyMsg.append(buildChart);

        DataModel dataModel = agentService.getDataModel(agentId, "");
        // Yearly compare SQL, rewritten once and reused for every dimension.
        String compareSql = convertSql(attributionCompareDate, sourceSql, dataModel).replaceAll("\\s+", " ").trim();
        // Per dimension column: Chanage_Rate and Contribution_Rate, each mapping a class name to
        // member values.
        Map<String,Map<String,Map<String,Map<String,BigDecimal>>>>  result  = new ConcurrentHashMap<>(100);
        Map<String, BigDecimal> influenceDimensionMap = new ConcurrentHashMap<>();
        // Ten significant digits with HALF_UP rounding for the probability lists.
        MathContext mc = new MathContext(10, RoundingMode.HALF_UP);
        // Change values per dimension alias, collected across all dimensions for the volatility
        // card.
        Map<String,Map<String,BigDecimal>> allCountChanage  = new HashMap<>();
        List<LogicalTable> logicalTables = dataModel.getLogicalTables();
        List<LogicalColumn> columns = logicalTables.get(0).getColumns();
        // STRING dimension columns whose alias is among the metric's allowed dimensions.
        List<String> dimensionStringNames = columns.stream()
                .filter(column -> "STRING".equals(column.getType())
                        && "DIMENSION".equals(column.getKind().name())
                        && dimensionNameByMetricName.contains(column.getAlias()))
                .map(LogicalColumn::getName)
                .collect(Collectors.toList());
        List<Map<String, String>> dimensionFilterList = columns.stream().filter(column -> "STRING".equals(column.getType()) && "DIMENSION".equals(column.getKind().name()) &&
                dimensionNameByMetricName.contains(column.getAlias())).map(column -> {
            Map<String, String> map = new HashMap<>();
            map.put("name", column.getName());
            map.put("alias", column.getAlias());
            return map;
        }).collect(Collectors.toList());
        // Columns that appear on the left of any WHERE comparison are dropped from both lists.
        List<String> alreadyHaveDimensionName = getWhereFields(sourceSql);
        dimensionStringNames = dimensionStringNames.stream()
                .filter(name -> !alreadyHaveDimensionName.contains(name))
                .collect(Collectors.toList());
        dimensionFilterList = dimensionFilterList.stream().filter(map -> !alreadyHaveDimensionName.contains(map.get("name"))).collect(Collectors.toList());

        log.info("dimensionStringNames:{}", JSONObject.toJSONString(dimensionStringNames));

        for (String dimensionName : dimensionStringNames) {
            // A failure for one dimension is logged and that dimension is skipped; the others
            // still run.
            try {
                // Same add-dimension rewrite on both sides; no slice filter is applied in this
                // flow.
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
                Map<String,Map<String,Map<String,BigDecimal>>> resultMap  = new HashMap<>(16);
                Map<String,BigDecimal> sourceValueList = new ConcurrentHashMap<>(16);
                Map<String,BigDecimal> compareValueList = new ConcurrentHashMap<>(16);
                String metricFieldCode =  metricFields.get(0).getFieldCode();
                for (int i = 0; i < sourceValues.size(); i++) {
                    Map<String, Object> stringObjectMap = sourceValues.get(i);
                    // Metric text that is not a number, such as "N/A", throws here, and the catch
                    // below skips the dimension.
                    sourceValueList.put(stringObjectMap.get(dimensionName).toString(), new BigDecimal(stringObjectMap.get(metricFieldCode).toString()));
                }
                for (int i = 0; i < compare.getValues().size(); i++) {
                    Map<String, Object> stringObjectMap = compare.getValues().get(i);
                    if (stringObjectMap.get(metricFieldCode) != null) {
                        compareValueList.put(stringObjectMap.get(dimensionName).toString(), new BigDecimal(stringObjectMap.get(metricFieldCode).toString()));
                    }
                }

                // Same zero filling of one-sided members as in analysis, without recording which
                // side was missing.
                if(!sourceValueList.keySet().equals(compareValueList.keySet())){
                    for (String key : sourceValueList.keySet()) {
                        BigDecimal  bigDecimal =  compareValueList.get(key);
                        if(bigDecimal == null){
                            compareValueList.put(key,new BigDecimal(0) );
                        }
                    }
                    for (String key : compareValueList.keySet()) {
                        BigDecimal  bigDecimal =  sourceValueList.get(key);
                        if(bigDecimal == null){
                            sourceValueList.put(key,new BigDecimal(0) );
                        }
                    }
                }
                Map<String, Map<String, BigDecimal>> allCount = DimensionChangeAnalyzer.calculateChangeRates(sourceValueList, compareValueList);
                Map<String, BigDecimal> chanage = new HashMap<>();
                Map<String, BigDecimal> allCountChanageRate = new HashMap<>();
                allCount.forEach((s, stringBigDecimalMap) -> {
                    chanage.put(s, stringBigDecimalMap.get("change"));
                    allCountChanageRate.put(s, stringBigDecimalMap.get("changeRate"));
                });
                Map<String, Map<String, BigDecimal>> positiveChangeRates = DimensionChangeAnalyzer.classifyChangeRates(allCountChanageRate,50);
                resultMap.put(Chanage_Rate,positiveChangeRates);
                //过滤字段抽出字段别名
                String  dimensionValueName =  dimensionFilterList.stream().filter(map -> map.get("name").equals(dimensionName)).map(map -> map.get("alias")).findFirst().orElse(dimensionName);
                allCountChanage.put(dimensionValueName,chanage);
                // Contribution measured against the overall yearly totals.
                Map<String, BigDecimal> allContributionRates = DimensionChangeAnalyzer.analyzeContributionRates(sourceValueList, compareValueList,sourceResultData,compareResultData);
                Map<String, Map<String, BigDecimal>> positiveContributionRates = DimensionChangeAnalyzer.classifyChangeRates(allContributionRates,5);
                resultMap.put(Contribution_Rate,positiveContributionRates);
                // Keyed by column name, which is also the key used by topFilter and filterMap.
                result.put(dimensionName,resultMap);
                log.info("compareValues-pProb");
                // Each side's values become a probability list; the divergence between the two
                // lists is the dimension's ranking score.
                List<BigDecimal> pProb = JsDivergenceUtils.mapValuesToProbabilityList(sourceValueList, mc);
                List<BigDecimal> qProb = JsDivergenceUtils.mapValuesToProbabilityList(compareValueList, mc);
                BigDecimal js = JsDivergenceUtils.jsDivergence(pProb, qProb);
                influenceDimensionMap.put(dimensionName, js);
            } catch (Exception e) {
                log.error("DADataAnalysisService-error:", e);
            }

        }

        // Number of dimensions kept, read from config with "3" passed as the default.
        String topk = ChatBiConfig.getConfigValue("cbi_analysis_DA_topk_field_filter_num", "3");
        // Top entries of the divergence map, with true passed as the third argument.
        Map<String, BigDecimal> topFilter = DimensionChangeAnalyzer.getTopKChangeRates(influenceDimensionMap, Integer.parseInt(topk), true);

        // Filters keyed by column name, matching the keys of result and topFilter.
        Map<String, List<SearchFilter>> filterMap = dimensionFilterList.stream().map(map -> {
            SearchFilter searchFilter = new SearchFilter();
            searchFilter.setFieldCode(map.get("name"));
            searchFilter.setShowName(map.get("alias"));
            return searchFilter;
        }).collect(Collectors.groupingBy(searchFilter -> searchFilter.getFieldCode())); // 使用 name 进行分组
        // Separator line in the answer between the comparison card and the volatility card.
        sendMsg(aiChatMessageVo, printWriter, "\n---\n", false);
        //通过键值拿表字段
        Map<SearchFilter, Map<String,Map<String,Map<String,BigDecimal>>>> results = new HashMap<>();
        Map<String, Map<String, Map<String, BigDecimal>>> datas = new HashMap<>();
        // A dimension with no filter is left out of the card, while its rate maps are still merged
        // into datas.
        topFilter.forEach((key1, value) -> {
            List<SearchFilter> dimensionFilters = filterMap.get(key1); // 获取当前维度的筛选器列表
            if (dimensionFilters != null && !dimensionFilters.isEmpty()) {
                SearchFilter searchFilter = dimensionFilters.get(0);
                // 获取当前维度的归因结果
                results.put(searchFilter, result.get(key1));
            }
            if(result.containsKey(key1)){
                datas.putAll(result.get(key1));
            }
        });


        // Volatility card built from the top dimensions, the metric and the change values keyed by
        // alias.
        VolatilityAnalyzeData volatilityAnalyzeData = VolatilityAnalyzeHandler.buildChartData(results, metricFields.get(0), allCountChanage);
        String buildChart1 = VolatilityAnalyzeHandler.buildChart(volatilityAnalyzeData);
        log.info("VolatilityAnalyzeService buildChart:{}", buildChart1);
        sendMsg(aiChatMessageVo, printWriter, buildChart1, false);
        historyMsg.append(buildChart1);

        // 总结分析
        AnalysisSummaryService.attributionAnalysisSummary(aiChatMessageVo, printWriter, userMsg, historyMsg, volatilityAnalyzeData, compareCardData);
    }

    /**
     * 给 SQL 的 SELECT 后添加指定维度字段（如果不存在），移除时间字段，并在 WHERE 中追加该维度不等于 'EVERY' 的条件
     *
     * @param sql           原始 SQL
     * @param dimensionName 要添加到 SELECT 中的维度字段名
     * @param timeFieldName 要从 SELECT 中移除的时间字段名
     * @return 修改后的 SQL
     */
    public static String addDimensionToSql(String sql, String dimensionName, String timeFieldName) {
        // A null or blank SQL or dimension returns the input unchanged, as do a parse failure and
        // a non-query statement. The rebuilt query keeps FROM, GROUP BY, HAVING, ORDER BY, OFFSET,
        // LIMIT and WITH, but its SELECT is created with the distinct flag set to false.
        if (sql == null || sql.trim().isEmpty() || dimensionName == null || dimensionName.trim().isEmpty()) {
            return sql;
        }

        SqlParser parser = new SqlParser();
        Statement statement;
        try {
            statement = parser.createStatement(sql);
        } catch (Exception e) {
            // A parse failure is not logged; the input is returned as is.
            return sql; // 解析失败返回原SQL
        }
        // 仅处理 SELECT 查询语句
        if (!(statement instanceof Query)) {
            return sql;
        }

        Query query = (Query) statement;
        QuerySpecification queryBody = (QuerySpecification) query.getQueryBody();
        // 获取原 Select 子句并创建新的 Select Items 列表
        Select select = queryBody.getSelect();
        List<SelectItem> selectItems = select.getSelectItems();
        List<SelectItem> newSelectItems = new ArrayList<>();
        // Only plain identifiers equal to timeFieldName are dropped, so a computed date expression
        // stays. For example, SELECT dt, sales becomes SELECT sales, region.
        for (SelectItem item : selectItems) {
            if (item instanceof SingleColumn) {
                Expression expr = ((SingleColumn) item).getExpression();
                if (expr instanceof Identifier) {
                    // 检查当前字段是否匹配时间字段名，如果是则跳过不添加
                    String fieldName = ((Identifier) expr).getValue();
                    if (!fieldName.equals(timeFieldName)) {
                        newSelectItems.add(item); // 非时间字段，保留
                    }
                    // 时间字段：直接跳过，不添加到新列表中
                } else {
                    newSelectItems.add(item); // 非标识符字段（如聚合函数），保留
                }
            } else {
                newSelectItems.add(item); // 非 SingleColumn 项，保留
            }
        }


        // The dimension is added only when no plain column of that name is selected, so it is
        // never selected twice.
        boolean alreadyExists = newSelectItems.stream().anyMatch(selectItem -> {
            if (selectItem instanceof SingleColumn) {
                Expression expr = ((SingleColumn) selectItem).getExpression();
                return expr instanceof Identifier && ((Identifier) expr).getValue().equals(dimensionName);
            }
            return false;
        });
        if (!alreadyExists) {
            newSelectItems.add(new SingleColumn(new Identifier(dimensionName)));
        }


        // 新增非EVERY 条件
        Optional<Expression> whereOptional = queryBody.getWhere();
        Expression where = whereOptional.orElse(null);

        // Excludes the EVERY member; with an existing WHERE w, the result is w AND region <>
        // 'EVERY'.
        Expression newWhereCondition = new kd.ai.chatbi.sqlengine.sql.tree.ComparisonExpression(
                kd.ai.chatbi.sqlengine.sql.tree.ComparisonExpression.Operator.NOT_EQUAL,
                new Identifier(dimensionName),
                new StringLiteral("EVERY")
        );
        // 构建新的 WHERE 条件：用 AND 连接新条件和原有条件
        Expression newWhere;
        if (where == null) {
            newWhere = newWhereCondition;
        } else {
            newWhere = new kd.ai.chatbi.sqlengine.sql.tree.LogicalExpression(
                    kd.ai.chatbi.sqlengine.sql.tree.LogicalExpression.Operator.AND,
                    com.google.common.collect.Lists.newArrayList(where, newWhereCondition)
            );
        }

        // 创建新的 QuerySpecification（包含修改后的 Select 和原有其他部分）
        QuerySpecification newQueryBody = new QuerySpecification(
                new Select(false, newSelectItems), // 新的 Select 子句
                Optional.ofNullable(queryBody.getFrom().orElse(null)), // 原 FROM
                Optional.of(newWhere), // 新的 WHERE
                queryBody.getGroupBy(), // 原 GROUP BY（保持不变）
                queryBody.getHaving(), // 原 HAVING
                queryBody.getOrderBy(), // 原 ORDER BY
                queryBody.getOffset(), // 原 OFFSET
                queryBody.getLimit() // 原 LIMIT
        );

        // 创建新的 Query 节点（包含原有所有其他部分）
        Query newQuery = new Query(
                query.getWith(), // 原 WITH 子句
                newQueryBody, // 新的 QuerySpecification
                query.getOrderBy(), // 原 ORDER BY
                query.getOffset(), // 原 OFFSET
                query.getLimit() // 原 LIMIT
        );

        // 返回格式化后的SQL
        return SqlFormatter.formatSql(newQuery);
    }
    /**
     * 查询指标树指标数据
     *
     * @param chatDataModel  chatDataModel
     * @param aiChatMessageVO aiChatMessageVO
     * @return Map<String, Object>
     */
    public Map<String, Object> checkMetricTreeCondition(ChatDataModel chatDataModel, AiChatMessageVO aiChatMessageVO) {
        log.info("Agent-AttributionAnalysisService-checkMetricTreeCondition:{}", JSONObject.toJSONString(aiChatMessageVO));
        // attributionIndex keys the saved extend entry whose "field" holds the chosen metric.
        String index = aiChatMessageVO.getExtend().get("attributionIndex").toString();
        ChatDataExtendModel chatDataExtendModel = ChatDataExtendMapper.queryChatDataId(Long.parseLong(aiChatMessageVO.getExtend().get("attributionDataId").toString()));
        Map<Integer, Object> dataMap = JSONObject.parseObject(chatDataExtendModel.getExtendData(), Map.class);
        Map<String, Object> extendMap = (Map<String, Object>) dataMap.get(Integer.parseInt(index));
        JSONObject indexField = (JSONObject) extendMap.get("field");
        Long agentId = Long.parseLong(aiChatMessageVO.getTopicId());
        //数据模型id
        Long datamodelId = AgentMapper.getDatamodelIdByAgent(agentId);

        //获取指标维度id
        Long entryId = AgentMapper.getJoinDimensionByMetricCode(agentId, indexField.getString("fieldCode"));
        // Tree of the metric's indicator entry in the data model; null means no tree and makes
        // this method return null.
        IndicatorExpression indicatorTree = IndicatorTreeService.getIndicatorTree(datamodelId, entryId);
        if (indicatorTree == null) {
            return null;
        }
        // The expression tree of the same entry supplies the formula texts analysis passes to the
        // Shapley step.
        ExpressionTreeNode expressionTreeNode  = IndicatorTreeService.queryNode(datamodelId, entryId.toString());
        List<String> indicatorIdList = new ArrayList<>(16);
        List<String> indicatorNameList = new ArrayList<>(16);
        // The root is cast to a Variable and only the expression below it is walked, so the root
        // metric itself is not in the lists.
        IndicatorExpression children = ((IndicatorExpression.Variable) indicatorTree).getChildren();
        // Both walks visit nodes in the same order and skip repeats, and later code pairs ids with
        // names by position.
        extractIndicatorCodesFromExpression(children, indicatorIdList);
        extractIndicatorNameFromExpression(children, indicatorNameList);

        // Maps each indicator entry id to its metric code in the data model.
        List<String> indicatorCodeList = indicatorIdList.stream().map(id -> AgentMapper.getMetricCodeByEntryId(datamodelId, Long.parseLong(id))).collect(Collectors.toList());
        Map<String,String> indicatorCodeMap = new HashMap<>(16);
        // Code-to-name map for the child indicators, paired by position.
        for(int i=0;i<indicatorCodeList.size();i++) {
            indicatorCodeMap.put(indicatorCodeList.get(i), indicatorNameList.get(i));
        }


        // An empty map signals a tree without child indicators; analysis treats it like null and
        // skips the metric tree section.
        if (indicatorCodeList.isEmpty()) {
            return Collections.emptyMap();
        }

        List<String> chatDSLList = new ArrayList<>(16);
        List<String> chatDSLCompareList = new ArrayList<>(16);
        List<String> chatDSLMOMCompareList = new ArrayList<>(16);
        String ormParamVOSql = JSONObject.parseObject(chatDataModel.getOrmParamVO()).get("logicalSql").toString();
        // compareDefaultDate is the yearly compare period. The current period is one year later
        // and the monthly period one month before that: "2023-06" gives "2024-06" and "2024-05".
        List<Object> attributionCompareDate = (List<Object>) aiChatMessageVO.getExtend().get("compareDefaultDate");
        List<Object> nowTime = calculateCurrentDateFromYearOnYear(attributionCompareDate.get(0).toString());
        List<Object> attributionMOMCompareDate = calculateMOMCompareDate(nowTime.get(0).toString());
        AgentService agentService = (AgentService) ServiceFactory.getService("AgentService");
        DataModel dataModel = agentService.getDataModel(agentId, "");

        // Per child indicator: the base SQL with the metric column replaced, plus its yearly and
        // monthly variants, all kept in indicator order.
        for (String indicatorCode : indicatorCodeList) {
            String newSql = convertMetricName(ormParamVOSql, indexField.getString("fieldCode"), indicatorCode);
            chatDSLList.add(newSql);
            chatDSLCompareList.add(convertSql(attributionCompareDate, newSql, dataModel));
            chatDSLMOMCompareList.add(convertSql(attributionMOMCompareDate,newSql,dataModel));
        }
        List<SearchData>  searchDataList = new ArrayList<>(16);
        List<SearchData>  searchDataListCompare = new ArrayList<>(16);
        List<SearchData>  searchDataListMOMCompare = new ArrayList<>(16);

        // All three variants take their granularity from the yearly compare date, whose format the
        // other two periods share.
        for (String sql : chatDSLList) {
            String aggNowType = null;
            if (isContainAggType(sql)) {
                aggNowType = getAggType(attributionCompareDate);
            }
            searchDataList.add(agentService.executeQueryData(sql, agentId.toString(), true, null, null, aggNowType));
        }
        for (String sql : chatDSLCompareList) {
            String aggYOYType = null;
            if (isContainAggType(sql)) {
                aggYOYType = getAggType(attributionCompareDate);
            }
            searchDataListCompare.add(agentService.executeQueryData(sql, agentId.toString(), true, null, null, aggYOYType));
        }
        for (String sql : chatDSLMOMCompareList) {
            String aggMOMType = null;
            if (isContainAggType(sql)) {
                aggMOMType = getAggType(attributionCompareDate);
            }
            searchDataListMOMCompare.add(agentService.executeQueryData(sql, agentId.toString(), true, null, null, aggMOMType));
        }

        // analysis reads data, dataCompare, dataMOMCompare, name, code, metricTree and
        // expressionTreeNode from this map; indicatorCodeMap is supplied as well.
        Map<String, Object> resultMap = new HashMap<>(16);
        resultMap.put("data", searchDataList);
        resultMap.put("dataCompare", searchDataListCompare);
        resultMap.put("dataMOMCompare",searchDataListMOMCompare);
        resultMap.put("name", indicatorNameList);
        resultMap.put("code", indicatorCodeList);
        resultMap.put("indicatorCodeMap",indicatorCodeMap);
        resultMap.put("metricTree", indicatorTree);
        resultMap.put("expressionTreeNode",expressionTreeNode);

        return resultMap;
    }

    /**
     * 查询归因数据以及基础数据
     *
     * @param chatDataModel  chatDataModel
     * @param aiChatMessageVO aiChatMessageVO
     * @return SearchData 同比对比数据
     */
    public SearchData checkAnalysisCondition(ChatDataModel chatDataModel, AiChatMessageVO aiChatMessageVO) {
        // Yearly dataset for analysis: the base SQL rewritten to the compareDefaultDate period and
        // run under the bizId from the ORM params.
        log.info("Agent-AttributionAnalysisService-checkAnalysisCondition:{}", JSONObject.toJSONString(aiChatMessageVO));
        String index = aiChatMessageVO.getExtend().get("attributionIndex").toString();
        List<Object> compareDates = (List<Object>) aiChatMessageVO.getExtend().get("attributionCompareDate");
        ChatDataExtendModel chatDataExtendModel = ChatDataExtendMapper.queryChatDataId(Long.parseLong(aiChatMessageVO.getExtend().get("attributionDataId").toString()));
        Map<Integer, Object> dataMap = JSONObject.parseObject(chatDataExtendModel.getExtendData(), Map.class);
        Map<String, Object> extendMap = (Map<String, Object>) dataMap.get(Integer.parseInt(index));
        JSONObject indexField = (JSONObject) extendMap.get("field");
        Field indicatorField = new Field();
        indicatorField.setFieldType(indexField.getString("fieldType"));
        indicatorField.setShowName(indexField.getString("fieldName"));
        indicatorField.setFieldCode(indexField.getString("fieldCode"));
        Long agentId = Long.parseLong(aiChatMessageVO.getTopicId());
        AgentService agentService = (AgentService) ServiceFactory.getService("AgentService");
        DataModel dataModel = agentService.getDataModel(agentId, "");
        List<Object> attributionCompareDate = (List<Object>) aiChatMessageVO.getExtend().get("compareDefaultDate");
        String aggType = null;
        String ormParamVOSql = JSONObject.parseObject(chatDataModel.getOrmParamVO()).get("logicalSql").toString();
        String bizId = JSONObject.parseObject(chatDataModel.getOrmParamVO()).get("bizId").toString();
        // convertSql returns the SQL unchanged when it finds no date condition to rewrite.
        String sql = convertSql(attributionCompareDate, ormParamVOSql, dataModel);

        if (isContainAggType(sql)) {
            aggType = getAggType(attributionCompareDate);
        }
        // Collapses whitespace runs before execution; a null SQL stays null.
        String convertSql = sql != null ? sql.replaceAll("\\s+", " ").trim() : null;
        SearchData result = agentService.executeQueryData(convertSql, bizId, true, null, null, aggType);

        if (result != null) {
            return result;
        }
        return null;
    }

    /**
     * True when the SQL text lacks the exact, case-sensitive word AGGREGATE; callers pass a
     * granularity to executeQueryData only in that case.
     */
    public boolean isContainAggType(String sql) {
        return !sql.contains("AGGREGATE");
    }

    /**
     * Granularity from the shape of the first date value: "2024" gives YEAR, "2024-05" MONTH,
     * "2024-05-01" DAY, "2024-Q2" QUARTER and "2024-H1" HALF_YEAR. A missing value or any other
     * shape gives null, and surrounding spaces are trimmed first.
     */
    public String getAggType(List<Object> dataTime) {
        if (dataTime == null || dataTime.isEmpty() || dataTime.get(0) == null) {
            return null;
        }
        String timeStr = dataTime.get(0).toString().trim();
        if (timeStr.matches("\\d{4}")) {
            return "YEAR";
        }
        if (timeStr.matches("\\d{4}-\\d{2}")) {
            return "MONTH";
        }
        if (timeStr.matches("\\d{4}-\\d{2}-\\d{2}")) {
            return "DAY";
        }
        if (timeStr.matches("\\d{4}-Q[1-4]")) {
            return "QUARTER";
        }
        if (timeStr.matches("\\d{4}-H[1-2]")) {
            return "HALF_YEAR";
        }
        return null;
    }

    /**
     * Monthly dataset: compareTime is the current period, shifted back one month, or one year for
     * yyyy, before the base SQL is rewritten and run under bizId. The granularity follows the
     * shifted date.
     */
    public  SearchData checkAnalysisConditionLast(ChatDataModel chatDataModel, AiChatMessageVO aiChatMessageVO,String compareTime) {
        log.info("Agent-AttributionAnalysisService-checkAnalysisCondition:{}", JSONObject.toJSONString(aiChatMessageVO));
        String index = aiChatMessageVO.getExtend().get("attributionIndex").toString();
        List<Object> compareDates = new ArrayList<>();
        compareDates.add(compareTime);
        ChatDataExtendModel chatDataExtendModel = ChatDataExtendMapper.queryChatDataId(Long.parseLong(aiChatMessageVO.getExtend().get("attributionDataId").toString()));
        Map<Integer, Object> dataMap = JSONObject.parseObject(chatDataExtendModel.getExtendData(), Map.class);
        Map<String, Object> extendMap = (Map<String, Object>) dataMap.get(Integer.parseInt(index));
        JSONObject indexField = (JSONObject) extendMap.get("field");
        Field indicatorField = new Field();
        indicatorField.setFieldType(indexField.getString("fieldType"));
        indicatorField.setShowName(indexField.getString("fieldName"));
        indicatorField.setFieldCode(indexField.getString("fieldCode"));
        Long agentId = Long.parseLong(aiChatMessageVO.getTopicId());
        AgentService agentService = (AgentService) ServiceFactory.getService("AgentService");
        DataModel dataModel = agentService.getDataModel(agentId, "");
        // An empty list from the shift makes convertSql return the SQL unchanged.
        List<Object> attributionCompareDate = calculateMOMCompareDate(compareDates.get(0).toString());
        String aggType = null;
        String ormParamVOSql = JSONObject.parseObject(chatDataModel.getOrmParamVO()).get("logicalSql").toString();
        String bizId = JSONObject.parseObject(chatDataModel.getOrmParamVO()).get("bizId").toString();
        String sql = convertSql(attributionCompareDate, ormParamVOSql, dataModel);
        if (isContainAggType(sql)) {
            aggType = getAggType(attributionCompareDate);
        }
        String convertSql = sql != null ? sql.replaceAll("\\s+", " ").trim() : null;
        SearchData result = agentService.executeQueryData(convertSql, bizId, true, null, null, aggType);

        if (result != null) {
            return result;
        }
        return null;
    }
    /**
     * 判断是否满足归因条件
     *
     * @param chatDataModel chatDataModel
     * @return Map<String, Object>
     */
    @Override
    public Map<String, Object> checkAnalysisCondition(ChatDataModel chatDataModel) {
        // Attribution needs a DATE field and a metric. Result fields are checked first, then
        // filters, each filter parsed from its toString JSON.
        SearchData searchData = JSONObject.parseObject(chatDataModel.getSearchData(), SearchData.class);
        boolean haveDate = false;
        boolean haveIndicator = false;
        for (Object field : searchData.getFields()) {
            Field f = (Field) field;
            if (f.getFieldType().equals("DATE")) {
                haveDate = true;
            }
            if (f.getMetric()) {
                haveIndicator = true;
            }
        }
        // Filters are checked only when the fields lacked a date or a metric.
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
        if (haveDate && haveIndicator) {
            // Optional list of effective indicator codes from config; a blank or missing value
            // means every metric qualifies.
            String usefulIndicator = getUsefulIndicator(Long.parseLong(JSONObject.parseObject(chatDataModel.getOrmParamVO()).get("bizId").toString()));
            if (usefulIndicator == null || usefulIndicator.trim().isEmpty()) {
                usefulIndicator = null;
            }
            // indexs counts eligible cells, dataMap maps each cell's key to its row and field
            // copy, and indexList holds one list per row with a key or null per field.
            List<Integer> indexs = new ArrayList<>();
            Map<Integer, Map<String, Object>> dataMap = new HashMap<>(16);
            List<List<Integer>> indexList = new ArrayList<>(16);

            //排序调整显示的字段
            List<Field> sortedFields = searchData.getFields().stream()
                    .filter(dataField->DataProcessUtils.checkShowField(dataField,searchData.getValues()))
                    .sorted(Comparator.comparing(dataField -> dataField.getMetric() ? 1 : 0))
                    .collect(Collectors.toList());
            // One pass per result row; indexs1 receives one slot per field of sortedFields.
            for (int i = 0; i < searchData.getValues().size(); i++) {
                int index = i;
                List<Integer> indexs1 = new ArrayList<>();
                Map<String, Object> values = searchData.getValues().get(i);
                for (Field field : sortedFields) {
                    String key = field.getFieldCode();
                    // For each metric cell, the dimension and tree lookups are repeated on every
                    // row.
                    if (field.getMetric()) {
                        //获取指标对应的维度
                        List<String> dimensionNameByMetricName = getDimensionNameByMetricName(Long.parseLong(JSONObject.parseObject(chatDataModel.getOrmParamVO()).get("bizId").toString()), field.getFieldName());
                        long dataModelId = AgentMapper.getDatamodelIdByAgent(Long.parseLong(JSONObject.parseObject(chatDataModel.getOrmParamVO()).get("bizId").toString()));
                        Long entryId = AgentMapper.getJoinDimensionByMetricCode(Long.parseLong(JSONObject.parseObject(chatDataModel.getOrmParamVO()).get("bizId").toString()), field.getFieldCode());
                        boolean indicatorTreeExist = IndicatorTreeService.isIndicatorTreeExist(dataModelId, entryId);
                        // A metric with no allowed dimension and no indicator tree adds nothing to
                        // indexs1, so that row's list is shorter than sortedFields.
                        if (dimensionNameByMetricName.isEmpty() && !indicatorTreeExist) {
                            continue;
                        }
                        // The code is matched as a substring of the configured tag text.
                        if (usefulIndicator != null && !usefulIndicator.contains(field.getFieldCode())) {
                            indexs1.add(null);
                            continue;
                        }
                        // The key of the new cell is the current size of indexs: 0 for the first
                        // eligible cell, 1 for the next.
                        indexs1.add(indexs.size());
                        // 深复制字段
                        Field newField = JSONObject.parseObject(JSONObject.toJSONString(field), Field.class);
                        // newField is a JSON round-trip copy, so setting the value leaves the
                        // Field in sortedFields untouched.
                        newField.setValue(values.get(key));
                        // 将 rowIndex 和 newField 存储在 Map 中
                        dataMap.put(indexs.size(), new HashMap<String, Object>() {{
                            // index is the captured row number, written through the anonymous
                            // map's initializer.
                            put(ROW_INDEX, index);
                            put(INDEX_Field, newField);
                        }});
                        // Only the size of indexs matters; it grows by one per eligible cell.
                        indexs.add(indexs.size() + 1);
                    } else {
                        // Non-metric fields always get a null slot.
                        indexs1.add(null);
                    }
                }
                indexList.add(indexs1);
            }
            // The extend record gets a new id and points at this chat data; the returned map gives
            // the caller that id and the key grid.
            Long dataId = ID.genLongId();
            saveExtendData(dataId, dataMap, chatDataModel.getId());

            return MapUtils.of("attributionDataId", String.valueOf(dataId), "attributionIndexs", indexList);
        }
        // null when the result lacks a date or a metric.
        return null;
    }

    /**
     * 获取归因分析数据
     *
     * @param index 索引
     * @param dataId 扩展数据ID
     * @return Map<String, Object>
     */
    public Map<String, Object> getAttributionData(Integer index, String dataId) {
        // Builds the follow-up request for one saved cell. It finds the date column or filter,
        // derives the compare dates and writes the question text, then returns the dates with an
        // extra map that analysis reads back.
        ChatDataExtendModel chatDataExtendModel = ChatDataExtendMapper.queryChatDataId(Long.parseLong(dataId));
        ChatDataModel currentDataModel = ChatDataMapper.queryChatData(null, chatDataExtendModel.getDataId());
        SearchData searchData = JSONObject.parseObject(currentDataModel.getSearchData(), SearchData.class);
        Field dateField = searchData.getFields().stream().filter(searchFilter -> "DATE".equals(searchFilter.getFieldType())).findFirst().orElse(null);
        SearchFilter dateFilter = null;
        if (dateField == null) {
            dateFilter = searchData.getFilters().stream().filter(searchFilter -> "DATE".equals(searchFilter.getFieldType())).findFirst().orElse(null);
        }
        Map<Object, Map> extendData = JSONObject.parseObject(chatDataExtendModel.getExtendData(), Map.class);
        Object indexField = extendData.get(index).get(INDEX_Field);
        String dateFieldCode = dateField != null ? dateField.getFieldCode() : dateFilter.getFieldCode();
        String rowIndexString = ((JSONObject) JSONObject.parseObject(chatDataExtendModel.getExtendData()).get(index)).get(ROW_INDEX).toString();
        Integer rowIndex = Integer.parseInt(rowIndexString);
        List<Object> dateVals = null;
        // With a DATE column the date is the chosen row's value; otherwise the date filter's
        // values are used.
        if (dateField != null) {
            Map<String, Object> dataMap = (Map<String, Object>) JSONObject.parseObject(chatDataExtendModel.getExtendData(), Map.class).get(index);
            Object value = searchData.getValues().get(Integer.parseInt(dataMap.get(ROW_INDEX).toString())).get(dateFieldCode);
            dateVals = Lists.newArrayList(value);
        } else {
            dateVals = dateFilter.getValue();
        }
        // getCompareDateList yields "dates" and "compareDefaultDate"; the latter is forwarded
        // unchanged in the extra map.
        Map<String, Object> dateMap = getCompareDateList(dateVals, dateField, null);
        List<String> compareDates = (List<String>) dateMap.get("compareDefaultDate");
        String compareDateStr = compareDates != null && !compareDates.isEmpty() ? compareDates.get(0) : "未知日期";
        // Row values that make up the slice text of the question.
        Map<String, Object> dimensionMap = searchData.getValues().get(rowIndex);
        // 获取所有二级维度（不是指标，也不是日期字段）
        List<String> filteredFieldCodes = searchData.getFields().stream()
                .filter(field -> !field.getMetric() && !"DATE".equals(field.getFieldType()))
                .map(field -> field.getFieldCode())
                .collect(Collectors.toList());

        List<Object> dimensionValues = filteredFieldCodes.stream()
                .filter(dimensionMap::containsKey)
                .map(dimensionMap::get)
                .collect(Collectors.toList());

        String dimensionNameStr = String.join(", ", dimensionValues.stream()
                .map(Object::toString)
                .collect(Collectors.toList()));
        // Question text: the first date value, the slice values, the metric's showName and the
        // analysis label.
        String questionstr = dateVals.get(0) + dimensionNameStr +"的" + ((JSONObject) indexField).getString("showName") + "波动分析";
        // attributionIndex stays the extend-data key, which analysis and its helpers use to find
        // the cell; analysisType marks the request as ADA.
        Map extra = MapUtils.of(
                "analysisType", DataAnalysisServiceEnum.ADA.getType(),
                "attributionDataId", dataId,
                "attributionIndex", index,
                "analysisDataId", currentDataModel.getId(),
                "question", questionstr,
                "compareDefaultDate", dateMap.get("compareDefaultDate")
        );
        // "dates" for choosing a period and "extra" for the request that follows.
        return MapUtils.of("dates", dateMap.get("dates"), "extra", extra);
    }

    /**
     * 保存扩展数据ID
     *
     * @param id id
     * @param data data
     * @param dataId data Id
     */
    private static void saveExtendData(Long id, Map<Integer, Map<String, Object>> data, Long dataId) {
        // Stores the cell map as JSON under the new id, tagged with the ADA type and linked to the
        // chat data id; the Integer keys become JSON object keys.
        ChatDataExtendModel chatDataExtendModel = new ChatDataExtendModel();
        chatDataExtendModel.setId(id);
        chatDataExtendModel.setDataId(dataId);
        chatDataExtendModel.setExtendData(JSONObject.toJSONString(data));
        chatDataExtendModel.setType(DataAnalysisServiceEnum.ADA.getType());
        chatDataExtendModel.setCreatedDate(new Date());
        ChatDataExtendMapper.insert(chatDataExtendModel);
    }


    public static String getUsefulIndicator(Long agentId) {
        // Reads the effective indicator tag of the agent's data model from the aidb route; only
        // the first row counts, and null means no config row.
        Long dataModelId = AgentMapper.getDatamodelIdByAgent(agentId);
        String sql = "SELECT flargeeffindicators_tag FROM t_cbi_dm_dim_attr_config WHERE fdatamodelid = ?";
        return DB.query(DBRoute.of("aidb"), sql, new Object[]{dataModelId}, rs -> {
            if (rs.next()) {
                return rs.getString("flargeeffindicators_tag");
            }
            return null; // 如果没有找到，返回null
        });
    }


    private static Long getDatamodelIdByAgent(Long agentId) {
        // Data model id of the agent; null when no agent row exists.
        String sql = "SELECT fdatamodel FROM t_cbi_agent_base WHERE fid = ?";
        return DB.query(DBRoute.of("aidb"), sql, new Object[]{agentId}, rs -> rs.next() ? rs.getLong("fdatamodel") : null);
    }

    private static List<String> getAllMetricCodeById(Long dataModelId) {
        // Metric keys of a data model: the semantic config id is read first, then every indicator
        // key under it, in result order.
        String sql = "SELECT fid FROM t_cbi_datamodel_semcnf WHERE fdatamodelid = ?";
        Long fid = DB.query(DBRoute.of("aidb"), sql, new Object[]{dataModelId}, rs -> rs.next() ? rs.getLong("fid") : null);

        String sql1 = "SELECT findicatorkey FROM t_cbi_datamodel_cnfd WHERE fid = ?";
        List<String> metricCodes = DB.query(DBRoute.of("aidb"), sql1, new Object[]{fid}, rs -> {
            List<String> list = new ArrayList<>(16);
            while (rs.next()) {
                String indicatorKey = rs.getString("findicatorkey");
                list.add(indicatorKey);
            }
            return list;
        });

        if (metricCodes.isEmpty()) {
            return Collections.emptyList();
        }
        return metricCodes;
    }

    /**
     * 将 SQL 的 SELECT 中指定的指标字段替换为新的指标字段（保留原别名）
     *
     * @param queryDataSql 原始 SQL
     * @param metricNameOld 要替换的指标字段名
     * @param metricNameNew 新的指标字段名
     * @return 替换后的 SQL（解析失败或非查询语句时返回原 SQL）
     */
    private static String convertMetricName(String queryDataSql, String metricNameOld, String metricNameNew) {
        // Blank SQL or names return the SQL unchanged, as do a parse failure, which is logged as a
        // warning, and a non-query statement.
        if (queryDataSql == null || queryDataSql.trim().isEmpty() || metricNameOld == null || metricNameOld.trim().isEmpty() || metricNameNew == null || metricNameNew.trim().isEmpty()) {
            return queryDataSql;
        }

        SqlParser parser = new SqlParser();
        Statement statement;
        try {
            statement = parser.createStatement(queryDataSql);
        } catch (Exception e) {
            log.warn("Failed to parse SQL: " + queryDataSql, e);
            return queryDataSql;
        }

        if (!(statement instanceof Query)) {
            return queryDataSql;
        }

        Query query = (Query) statement;
        QuerySpecification queryBody = (QuerySpecification) query.getQueryBody();
        Select select = queryBody.getSelect();
        List<SelectItem> selectItems = select.getSelectItems();

        List<SelectItem> newSelectItems = new ArrayList<>();
        for (SelectItem item : selectItems) {
            if (item instanceof SingleColumn) {
                SingleColumn singleColumn = (SingleColumn) item;
                Expression expr = singleColumn.getExpression();

                if (expr instanceof Identifier) {
                    Identifier identifier = (Identifier) expr;
                    // Only a SELECT item that is a plain identifier equal to metricNameOld is
                    // replaced, and its alias is kept: SELECT sales AS v becomes SELECT price AS
                    // v.
                    if (identifier.getValue().equals(metricNameOld)) {
                        newSelectItems.add(new SingleColumn(new Identifier(metricNameNew), singleColumn.getAlias()));
                    } else {
                        newSelectItems.add(item);
                    }
                } else {
                    newSelectItems.add(item);
                }
            } else {
                newSelectItems.add(item);
            }
        }

        // Unlike addDimensionToSql, the DISTINCT flag of the original SELECT is kept.
        QuerySpecification newQueryBody = new QuerySpecification(new Select(select.isDistinct(), newSelectItems), queryBody.getFrom(), queryBody.getWhere(), queryBody.getGroupBy(), queryBody.getHaving(), queryBody.getOrderBy(), queryBody.getOffset(), queryBody.getLimit());

        Query newQuery = new Query(query.getWith(), newQueryBody, query.getOrderBy(), query.getOffset(), query.getLimit());

        return SqlFormatter.formatSql(newQuery);

    }

    /**
     * 将日期列表中的日期转换为SQL格式的日期字符串，并将其应用到SQL中
     * @param dates 日期列表（支持String、Date、LocalDate、Long类型，其他类型转为字符串）
     * @param queryDataSql 原始SQL
     * @return 修改后的SQL
     */
    private String convertSql(List<Object> dates, String queryDataSql, DataModel dataModel) {
        // Each date becomes text before convertSql1. Date values and Long epoch millis are
        // formatted yyyy-MM-dd in the default time zone, LocalDate uses its ISO text, and anything
        // else uses toString.
        if (dates == null || dates.isEmpty() || queryDataSql == null || queryDataSql.trim().isEmpty()) {
            return queryDataSql;
        }


        // 将Object类型的dates转换为String类型
        List<String> dateStrings = new ArrayList<>();
        for (Object dateObj : dates) {
            if (dateObj instanceof String) {
                dateStrings.add((String) dateObj);
            } else if (dateObj instanceof Date) {
                dateStrings.add(new SimpleDateFormat("yyyy-MM-dd").format(dateObj));
            } else if (dateObj instanceof LocalDate) {
                dateStrings.add(dateObj.toString());
            } else if (dateObj instanceof Long) {
                // 时间戳格式
                Date date = new Date((Long) dateObj);
                dateStrings.add(new SimpleDateFormat("yyyy-MM-dd").format(date));
            } else {
                // 其他类型简单转为字符串
                dateStrings.add(dateObj.toString());
            }
        }
        return convertSql1(dateStrings, queryDataSql, dataModel);
    }

    /**
     * 动态增减SQL中日期条件
     * @param dates 时间维度值
     * @param queryDataSql 数据SQL
     * @param dataModel 数据模型（用于解析日期字段）
     * @return 修改后的SQL（无法处理时返回原SQL）
     */
    private  String convertSql1(List<String> dates, String queryDataSql, DataModel dataModel) {
        // Replaces the date conditions of the top-level WHERE. It needs a FROM that names a table,
        // possibly sampled, a WHERE clause and a top-level comparison on a DATE column of that
        // table; otherwise the input comes back unchanged.
        if (dates == null || dates.isEmpty() || queryDataSql == null || queryDataSql.trim().isEmpty()) {
            return queryDataSql;
        }

        SqlParser parser = new SqlParser();
        Statement statement;
        try {
            statement = parser.createStatement(queryDataSql);
        } catch (Exception e) {
            log.error("SQL解析失败", e);
            return queryDataSql;
        }

        if (!(statement instanceof Query)) {
            return queryDataSql;
        }

        Query query = (Query) statement;
        QuerySpecification queryBody = (QuerySpecification) query.getQueryBody();

        // 提取表名
        Optional<Relation> fromOptional = queryBody.getFrom();
        if (!fromOptional.isPresent()) {
            return queryDataSql;
        }
        Relation from = fromOptional.get();
        String tableName;
        if (from instanceof Table) {
            // The table name is used to find the logical table whose column types identify the
            // date field.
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


        Optional<Expression> whereOptional = queryBody.getWhere();
        if (!whereOptional.isPresent()) {
            return queryDataSql;
        }
        Expression where = whereOptional.get();

        // 提取WHERE子条件
        List<Expression> terms;
        LogicalExpression.Operator op;
        // A WHERE that is not a logical expression is treated as a single AND term. An existing OR
        // keeps its operator, so the new terms are joined with OR as well.
        if (where instanceof LogicalExpression) {
            LogicalExpression logicalExpression = (LogicalExpression) where;
            terms = new ArrayList<>(logicalExpression.getTerms());
            op = logicalExpression.getOperator();
        } else {
            terms = new ArrayList<>();
            terms.add(where);
            op = LogicalExpression.Operator.AND;
        }

        // 处理WHERE条件
        List<Expression> newTerms = new ArrayList<>();
        StringLiteral startLiteral = null;
        StringLiteral endLiteral = null;

        // 找到日期字段
        String dateField = findDateFieldInWhere(terms, dataModel, tableName);        if (dateField == null) {
            return queryDataSql;
        }

        // One date becomes two identical equality terms, e.g. dt = '2023-06'. Two dates become dt
        // >= first AND dt <= second. With three or more dates the old date terms are dropped and
        // none are added.
        if (dates.size() == 1) {
            startLiteral = new StringLiteral(dates.get(0));
            newTerms.add(new ComparisonExpression(
                    ComparisonExpression.Operator.EQUAL,
                    new Identifier(dateField),
                    startLiteral));
            newTerms.add(new ComparisonExpression(
                    ComparisonExpression.Operator.EQUAL,
                    new Identifier(dateField),
                    startLiteral));
        } else if (dates.size() == 2) {
            startLiteral = new StringLiteral(dates.get(0));
            endLiteral = new StringLiteral(dates.get(1));
            newTerms.add(new ComparisonExpression(
                    ComparisonExpression.Operator.GREATER_THAN_OR_EQUAL,
                    new Identifier(dateField),
                    startLiteral));
            newTerms.add(new ComparisonExpression(
                    ComparisonExpression.Operator.LESS_THAN_OR_EQUAL,
                    new Identifier(dateField),
                    endLiteral));
        }

        // 添加其他条件
        for (Expression child : terms) {
            // Every comparison on the date field is dropped, whatever its operator, and the
            // remaining terms follow the new date terms in their original order.
            if (!isDateExpression(child, dateField)) {
                if(child != null){
                    newTerms.add(child);
                }
            }
        }
        // The original WHERE location is carried over to the new logical expression.
        Expression newWhere = new LogicalExpression((NodeLocation) where.getLocation().orElse(null), op, newTerms);

        // 构造新SQL
        Query newQuery = QueryUtil.simpleQuery(queryBody.getSelect(), (Relation) queryBody.getFrom().orElse(null), Optional.of(newWhere), queryBody.getGroupBy(), queryBody.getHaving(), queryBody.getOrderBy(), queryBody.getOffset(), queryBody.getLimit());
        return SqlFormatter.formatSql(newQuery);
    }

    /**
     * 在WHERE条件列表中查找日期字段
     */
    private String findDateFieldInWhere(List<Expression> terms, DataModel dataModel, String tableName) {
        // Only top-level comparisons are searched, and the first one whose left side is a DATE
        // column of the table wins.
        for (Expression expression : terms) {
            if (expression instanceof ComparisonExpression) {
                ComparisonExpression compExpr = (ComparisonExpression) expression;
                Expression left = compExpr.getLeft();
                if (left instanceof Identifier) {
                    String fieldName = ((Identifier) left).getValue();
                    LogicalTable logicalTable = dataModel.getLogicalTable(tableName);
                    if (logicalTable != null) {
                        LogicalColumn column = logicalTable.getColumn(fieldName);
                        if (column != null && "DATE".equals(column.getType())) {
                            return fieldName;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * 检查表达式是否为日期字段的比较表达式
     */
    private boolean isDateExpression(Expression expression, String dateField) {
        // Matches any comparison operator, so a range such as dt >= '2024-01' also counts.
        if (expression instanceof ComparisonExpression) {
            ComparisonExpression compExpr = (ComparisonExpression) expression;
            Expression left = compExpr.getLeft();
            if (left instanceof Identifier) {
                return ((Identifier) left).getValue().equals(dateField);
            }
        }
        return false;
    }

    /**
     * 将 SQL 中日期字段的等值比较值替换为新的日期
     *
     * @param dates 新的日期值
     * @param queryDataSql 原始 SQL
     * @param dataModel 数据模型（用于判断字段是否为日期类型）
     * @return 替换后的 SQL（日期为空或无法替换时返回原 SQL）
     */
    private String convertSql(String dates, String queryDataSql, DataModel dataModel) {
        // Only equality comparisons on a DATE column get the new value: dt = '2024-06' becomes dt
        // = '2023-06', while ranges and other terms stay. The same table and WHERE requirements as
        // in convertSql1 apply.
        if (dates == null || dates.trim().isEmpty()) {
            return queryDataSql;
        }



        SqlParser parser = new SqlParser();
        Statement statement;
        try {
            statement = parser.createStatement(queryDataSql);
        } catch (Exception e) {
            return queryDataSql;
        }

        if (!(statement instanceof Query)) {
            return queryDataSql;
        }

        Query query = (Query) statement;
        QuerySpecification queryBody = (QuerySpecification) query.getQueryBody();

        // 获取 FROM 所属的表名
        Optional<Relation> fromOptional = queryBody.getFrom();
        if (!fromOptional.isPresent()) {
            return queryDataSql; // 无 FROM 子句，直接返回原 SQL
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


        // 提取 WHERE 子句
        Optional<Expression> whereOptional = queryBody.getWhere();
        if (!whereOptional.isPresent()) {
            return queryDataSql;
        }
        Expression where = whereOptional.get();

        // 处理 WHERE 条件中的所有表达式（替换日期字段的比较值）
        List<Expression> terms;
        LogicalExpression.Operator op;
        if (where instanceof LogicalExpression) {
            LogicalExpression logicalExpression = (LogicalExpression) where;
            terms = new ArrayList<>(logicalExpression.getTerms());
            op = logicalExpression.getOperator();
        } else {
            terms = new ArrayList<>();
            terms.add(where);
            op = LogicalExpression.Operator.AND;
        }

        List<Expression> newTerms = new ArrayList<>();
        // One literal instance is shared by every replaced term.
        StringLiteral targetDateLiteral = new StringLiteral(dates);
        for (Expression child : terms) {
            if (child instanceof ComparisonExpression) {
                ComparisonExpression compExpr = (ComparisonExpression) child;
                Expression left = compExpr.getLeft();
                ComparisonExpression.Operator operator = compExpr.getOperator();

                // 检查是否是等于比较，且左侧是标识符
                if (operator == ComparisonExpression.Operator.EQUAL && left instanceof Identifier) {
                    String fieldName = ((Identifier) left).getValue();
                    // 检查当前表中是否存在该字段，且类型是 DATE
                    LogicalTable logicalTable = dataModel.getLogicalTable(tableName);
                    if (logicalTable != null) {
                        LogicalColumn column = logicalTable.getColumn(fieldName);
                        if (column != null && "DATE".equals(column.getType())) {
                            // 替换当前表达式的右侧值
                            newTerms.add(new ComparisonExpression(
                                    ComparisonExpression.Operator.EQUAL,
                                    left,
                                    targetDateLiteral
                            ));
                            continue;
                        }
                    }
                }
            }
            // Terms that are not replaced are kept in their original order.
            newTerms.add(child);
        }

        // 构造新的 WHERE 表达式
        Expression newWhere = new kd.ai.chatbi.sqlengine.sql.tree.LogicalExpression((NodeLocation) where.getLocation().orElse(null), op, newTerms);

        // 构造新的查询
        Query newQuery = QueryUtil.simpleQuery(queryBody.getSelect(), (Relation) queryBody.getFrom().orElse(null), Optional.of(newWhere), queryBody.getGroupBy(), queryBody.getHaving(), queryBody.getOrderBy(), queryBody.getOffset(), queryBody.getLimit());

        // 格式化并返回新的 SQL
        return SqlFormatter.formatSql(newQuery);
    }

    /**
     * 从 SQL 中提取 WHERE 条件后的所有字段
     *
     * @param sql 输入的 SQL 查询语句
     * @return 包含 WHERE 条件中比较表达式左侧字段的列表
     */
    public static List<String> getWhereFields(String sql) {
        // Blank SQL, a parse failure, a non-query statement and a missing WHERE all yield an empty
        // immutable list.
        if (sql == null || sql.trim().isEmpty()) {
            return Collections.emptyList(); // 空 SQL 返回空列表
        }

        SqlParser parser = new SqlParser();
        Statement statement;
        try {
            statement = parser.createStatement(sql);
        } catch (Exception e) {
            return Collections.emptyList(); // 解析失败返回空列表
        }

        if (!(statement instanceof Query)) {
            return Collections.emptyList(); // 非查询语句返回空列表
        }

        Query query = (Query) statement;
        QuerySpecification queryBody = (QuerySpecification) query.getQueryBody();

        // 提取 WHERE 子句
        Optional<Expression> whereOptional = queryBody.getWhere();
        if (!whereOptional.isPresent()) {
            return Collections.emptyList(); // 无 WHERE 条件返回空列表
        }

        Expression where = whereOptional.get();
        List<String> whereFields = new ArrayList<>(16);

        // 递归解析表达式，提取字段
        extractFieldsFromExpression(where, whereFields);

        return whereFields;
    }

    /**
     * 递归解析表达式，提取 WHERE 条件中的字段
     *
     * @param expression 表达式节点（如 ComparisonExpression、LogicalExpression 等）
     * @param fields 输出参数：存储提取的字段名
     */
    private static void extractFieldsFromExpression(Expression expression, List<String> fields) {
        // Collects the left-hand identifiers of comparisons at any depth of logical nesting;
        // duplicates are kept and other expression kinds are ignored.
        if (expression instanceof ComparisonExpression) {
            ComparisonExpression compExpr = (ComparisonExpression) expression;
            // 提取左侧字段
            Expression left = compExpr.getLeft();
            if (left instanceof Identifier) {
                String fieldName = ((Identifier) left).getValue();
                fields.add(fieldName);
            }
        } else if (expression instanceof LogicalExpression) {
            LogicalExpression logicalExpr = (LogicalExpression) expression;
            // 递归处理子条件
            for (Expression term : logicalExpr.getTerms()) {
                extractFieldsFromExpression(term, fields);
            }
        }
        // 其他类型表达式（如函数、常量）暂不处理
    }

    /**
     * Allowed dimension names of a metric. Names from each data source linked to the metric are
     * collected without repeats and kept only when their count is within the agent's dimension
     * limit. Names of the dimensions excluded in the data model config are then removed, and an
     * empty source list returns an empty immutable list.
     */
    public static List<String> getDimensionNameByMetricName(Long agentId, String metricName) {
        List<Long> datasourceIdList = AgentMapper.getMetricConDimensionName(agentId, metricName);
        if (datasourceIdList == null || datasourceIdList.isEmpty()) {
            return Collections.emptyList();
        }
        List<String> dimensionJoinNamelist = new ArrayList<>(16);
        //获取智能体限制的最大可用维度数
        Integer dimensionLimit = AgentMapper.getDimensionSion(agentId);
        // Sources are processed in the order returned, so names keep first-seen order.
        for (Long datasourceId : datasourceIdList) {
            List<String> nameList = AgentMapper.getDimensionNameStrByDatasourceId(datasourceId);
            for(String name : nameList){
                if(!dimensionJoinNamelist.contains(name)){
                    Integer dimensionCount = AgentMapper.getDimensionCountByName(agentId,name);
                    // Both counts are Integer objects, unboxed for the comparison.
                    if(dimensionCount <= dimensionLimit){
                        dimensionJoinNamelist.add(name);
                    }
                }
            }
        }
        //获取数据模型id
        Long dataModelId = AgentMapper.getDatamodelIdByAgent(agentId);
        //获取指标无用维度
        String sql = "SELECT fexcludeddimension_tag FROM t_cbi_dm_dim_attr_config WHERE fdatamodelid=?";
        String dimensionCodeStr = DB.query(CBIConstant.DB_ROUTE,sql, new Object[]{dataModelId}, rs -> {
            if (rs.next()) {
                return rs.getString("fexcludeddimension_tag");
            }
            return null;
        });
        //过滤无用维度
        if(dimensionCodeStr == null || dimensionCodeStr.isEmpty()){
            return dimensionJoinNamelist;
        }
        if (StringUtils.isNotBlank(dimensionCodeStr)) {
            List<Long> entryIdList = splitCommaString(dimensionCodeStr);
            List<String> flagDimensionName = new ArrayList<>(16);
            List<String> dimensionList = new ArrayList<>(16);
            for (Long entryId : entryIdList) {
                //获取维度名称(平铺字段名)
                String dimensionName = AgentMapper.getFlatDimensionName(entryId);
                if (!flagDimensionName.contains(dimensionName)) {
                    flagDimensionName.add(dimensionName);
                }
            }
            for (String dimensionJoinName : dimensionJoinNamelist) {
                if (!flagDimensionName.contains(dimensionJoinName)) {
                    dimensionList.add(dimensionJoinName);
                }
            }
            return dimensionList;
        }
        return Collections.emptyList();
    }

    /**
     * 将英文逗号分隔的字符串拆成 Long 类型列表（忽略空项）
     *
     * @param text 英文逗号分隔的字符串，如 "10339398959192064,10339398959192064"
     * @return 拆分后的 Long 类型列表
     */
    public static List<Long> splitCommaString(String text) {
        // Empty items are skipped, so "1,,2" gives [1, 2]. Items are trimmed only for that test,
        // so " 3" throws NumberFormatException.
        if (text == null || text.isEmpty()) {
            return Collections.emptyList();
        }
        // 拆分、过滤空值、转换为 Long
        return Arrays.stream(text.split(","))
                .filter(s -> !s.trim().isEmpty())
                .map(Long::valueOf)
                .collect(Collectors.toList());
    }
    public static String listToCommaSeparatedString(List<String> list) {
        // Joins with "、" and keeps only the first two items when there are three or more, so [A,
        // B, C] gives "A、B"; null or empty gives "".
        if (list == null || list.isEmpty()) {
            return "";
        }
        if (list.size() >= 3) {
            return String.join("、", list.subList(0, 2));
        }
        return String.join("、", list);
    }

    /**
     * 给 SQL 的 WHERE 子句中添加维度等值条件（使用 AND 连接原有条件）
     *
     * @param sql                       原始 SQL
     * @param dimensionCode            要添加到 WHERE 子句中的维度字段名
     * @param dimensionValue          维度值
     * @return 修改后的 SQL
     */
    public static String addDimensionToSqlAnd(String sql, String dimensionCode, String dimensionValue) {
        // Appends dimensionCode = 'value' with AND to any existing WHERE; SELECT and the other
        // clauses are reused as they are. Blank inputs, parse failures and non-query statements
        // return the SQL unchanged.
        if (sql == null || sql.trim().isEmpty() || dimensionCode == null || dimensionCode.trim().isEmpty()) {
            return sql;
        }

        SqlParser parser = new SqlParser();
        Statement statement;
        try {
            statement = parser.createStatement(sql);
        } catch (Exception e) {
            return sql;
        }

        if (!(statement instanceof Query)) {
            return sql;
        }

        Query query = (Query) statement;
        QuerySpecification queryBody = (QuerySpecification) query.getQueryBody();

        // 获取原 WHERE 子句
        Optional<Expression> whereOptional = queryBody.getWhere();
        Expression where = whereOptional.orElse(null);

        // 创建新的条件：dimensionCode = 'dimensionValue'
        Expression newWhereCondition = new kd.ai.chatbi.sqlengine.sql.tree.ComparisonExpression(
                ComparisonExpression.Operator.EQUAL,
                new Identifier(dimensionCode),
                new StringLiteral(dimensionValue)
        );

        // 构建新的 WHERE 条件：用 AND 连接新条件和原有条件
        Expression newWhere;
        if (where == null) {
            newWhere = newWhereCondition;
        } else {
            newWhere = new kd.ai.chatbi.sqlengine.sql.tree.LogicalExpression(
                    LogicalExpression.Operator.AND,
                    Lists.newArrayList(where, newWhereCondition)
            );
        }

        // 创建新的 QuerySpecification
        QuerySpecification newQueryBody = new QuerySpecification(
                queryBody.getSelect(),
                queryBody.getFrom(),
                Optional.of(newWhere),
                queryBody.getGroupBy(),
                queryBody.getHaving(),
                queryBody.getOrderBy(),
                queryBody.getOffset(),
                queryBody.getLimit()
        );

        // 创建新的 Query 节点
        Query newQuery = new Query(
                query.getWith(),
                newQueryBody,
                query.getOrderBy(),
                query.getOffset(),
                query.getLimit()
        );

        // 返回格式化后的SQL
        return SqlFormatter.formatSql(newQuery);
    }

    private static void extractIndicatorCodesFromExpression(IndicatorExpression expression, List<String> indicatorIdList) {
        // Pre-order walk: a variable's id is added before its children, ADD terms in order, and
        // MUL and DIV left then right. Repeated ids are skipped and other node types are ignored.
        if (expression == null) {
            return;
        }

        switch (expression.getType()) {
            case VARIABLE:
                IndicatorExpression.Variable variable = (IndicatorExpression.Variable) expression;
                if (!indicatorIdList.contains(variable.getId())) {
                    indicatorIdList.add(variable.getId());
                }
                if (variable.getChildren() != null) {
                    extractIndicatorCodesFromExpression(variable.getChildren(), indicatorIdList);
                }
                break;
            case ADD:
                IndicatorExpression.AddExpression addExpr = (IndicatorExpression.AddExpression) expression;
                for (IndicatorExpression term : addExpr.getTerms()) {
                    extractIndicatorCodesFromExpression(term, indicatorIdList);
                }
                break;
            case MUL:
                IndicatorExpression.MulExpression mulExpr = (IndicatorExpression.MulExpression) expression;
                extractIndicatorCodesFromExpression(mulExpr.getLeft(), indicatorIdList);
                extractIndicatorCodesFromExpression(mulExpr.getRight(), indicatorIdList);
                break;
            case DIV:
                IndicatorExpression.DivExpression divExpr = (IndicatorExpression.DivExpression) expression;
                extractIndicatorCodesFromExpression(divExpr.getLeft(), indicatorIdList);
                extractIndicatorCodesFromExpression(divExpr.getRight(), indicatorIdList);
                break;
            default:
                break;
        }
    }
    private static void extractIndicatorNameFromExpression(IndicatorExpression expression, List<String> indicatorNameList) {
        // Same walk order as the id walk, collecting names without repeats; analysis pairs the two
        // lists by position.
        if (expression == null) {
            return;
        }

        switch (expression.getType()) {
            case VARIABLE:
                IndicatorExpression.Variable variable = (IndicatorExpression.Variable) expression;
                if (!indicatorNameList.contains(variable.getName())) {
                    indicatorNameList.add(variable.getName());
                }
                if (variable.getChildren() != null) {
                    extractIndicatorNameFromExpression(variable.getChildren(), indicatorNameList);
                }
                break;
            case ADD:
                IndicatorExpression.AddExpression addExpr = (IndicatorExpression.AddExpression) expression;
                for (IndicatorExpression term : addExpr.getTerms()) {
                    extractIndicatorNameFromExpression(term, indicatorNameList);
                }
                break;
            case MUL:
                IndicatorExpression.MulExpression mulExpr = (IndicatorExpression.MulExpression) expression;
                extractIndicatorNameFromExpression(mulExpr.getLeft(), indicatorNameList);
                extractIndicatorNameFromExpression(mulExpr.getRight(), indicatorNameList);
                break;
            case DIV:
                IndicatorExpression.DivExpression divExpr = (IndicatorExpression.DivExpression) expression;
                extractIndicatorNameFromExpression(divExpr.getLeft(), indicatorNameList);
                extractIndicatorNameFromExpression(divExpr.getRight(), indicatorNameList);
                break;
            default:
                break;
        }
    }




    /**
     * 解析指标树（解析全部公式）
     *
     * @param indicatorTree 指标树
     * @return 有公式的节点列表
     */
    public static List<NodeRelationship> parseIndicatorTree(IndicatorExpression indicatorTree) {
        List<NodeRelationship> relationships = new ArrayList<>(16);
        if (indicatorTree == null) {
            return relationships;
        }

        // 这些变量用于生成临时指标ID和名称
        AtomicInteger tempCounter = new AtomicInteger(1);

        // The counter starts at 1 and numbers temporary indicators in creation order: temp_1,
        // temp_2 and so on.
        traverseAndCollectRelationships(indicatorTree, relationships, tempCounter);
        return relationships;
    }

    /**
     * 遍历表达式树，收集所有Variable节点的直接子节点信息
     */
    private static void traverseAndCollectRelationships(IndicatorExpression node,
                                           List<NodeRelationship> relationships,
                                           AtomicInteger tempCounter) {
        // A variable with children yields a relationship whose operation is the type of its
        // children's expression. Temporary relationships created while its terms are collected are
        // added before it, and nested variables are visited afterwards; operator nodes only pass
        // the walk on to their operands.
        if (node instanceof IndicatorExpression.Variable) {
            IndicatorExpression.Variable variableNode = (IndicatorExpression.Variable) node;
            IndicatorExpression children = variableNode.getChildren();

            if (children != null) {
                String parentId = variableNode.getId();
                String parentName = variableNode.getName();
                IndicatorExpression.ExpressionType operation = children.getType();

                NodeRelationship relationship = new NodeRelationship(parentId, parentName, operation);

                // 处理子节点的直接项
                collectChildrenInfo(children, relationship, relationships, tempCounter, 1);
                relationships.add(relationship);
                traverseChildren(children, relationships, tempCounter);
            }
        } else if (node instanceof IndicatorExpression.AddExpression) {
            IndicatorExpression.AddExpression addNode = (IndicatorExpression.AddExpression) node;
            for (IndicatorExpression term : addNode.getTerms()) {
                traverseAndCollectRelationships(term, relationships, tempCounter);
            }
        } else if (node instanceof IndicatorExpression.MulExpression) {
            IndicatorExpression.MulExpression mulNode = (IndicatorExpression.MulExpression) node;
            traverseAndCollectRelationships(mulNode.getLeft(), relationships, tempCounter);
            traverseAndCollectRelationships(mulNode.getRight(), relationships, tempCounter);
        } else if (node instanceof IndicatorExpression.DivExpression) {
            IndicatorExpression.DivExpression divNode = (IndicatorExpression.DivExpression) node;
            traverseAndCollectRelationships(divNode.getLeft(), relationships, tempCounter);
            traverseAndCollectRelationships(divNode.getRight(), relationships, tempCounter);
        }
    }

    /**
     * 递归遍历子节点，处理可能的嵌套结构
     */
    private static void traverseChildren(IndicatorExpression node,
                            List<NodeRelationship> relationships,
                            AtomicInteger tempCounter) {
        // Walks into operands and a variable's children to reach nested variables; the node itself
        // is not recorded.
        if (node instanceof IndicatorExpression.AddExpression) {
            IndicatorExpression.AddExpression addNode = (IndicatorExpression.AddExpression) node;
            for (IndicatorExpression term : addNode.getTerms()) {
                traverseAndCollectRelationships(term, relationships, tempCounter);
            }
        } else if (node instanceof IndicatorExpression.MulExpression) {
            IndicatorExpression.MulExpression mulNode = (IndicatorExpression.MulExpression) node;
            traverseAndCollectRelationships(mulNode.getLeft(), relationships, tempCounter);
            traverseAndCollectRelationships(mulNode.getRight(), relationships, tempCounter);
        } else if (node instanceof IndicatorExpression.DivExpression) {
            IndicatorExpression.DivExpression divNode = (IndicatorExpression.DivExpression) node;
            traverseAndCollectRelationships(divNode.getLeft(), relationships, tempCounter);
            traverseAndCollectRelationships(divNode.getRight(), relationships, tempCounter);
        } else if (node instanceof IndicatorExpression.Variable) {
            // 如果子节点是变量，继续遍历其子节点
            IndicatorExpression.Variable variableNode = (IndicatorExpression.Variable) node;
            if (variableNode.getChildren() != null) {
                traverseAndCollectRelationships(variableNode.getChildren(), relationships, tempCounter);
            }
        }
    }

    /**
     * 收集子节点的直接项信息
     */
    private static void collectChildrenInfo(IndicatorExpression children,
                               NodeRelationship relationship,
                               List<NodeRelationship> relationships,
                               AtomicInteger tempCounter,
                               int sign) {
        // For ADD, each variable term is recorded with its own sign, and each non-variable term
        // becomes a temporary indicator with its type, its own relationship and its own terms. MUL
        // and DIV record both operands, and a lone variable takes the passed sign.
        if (children instanceof IndicatorExpression.AddExpression) {
            IndicatorExpression.AddExpression addExpr = (IndicatorExpression.AddExpression) children;
            for (IndicatorExpression term : addExpr.getTerms()) {
                if (term instanceof IndicatorExpression.Variable) {
                    IndicatorExpression.Variable var = (IndicatorExpression.Variable) term;
                    relationship.addTerm(new NodeRelationship.TermInfo(var.getId(), var.getName(),
                            term.getSign(), null));
                } else {
                    // 非变量节点，创建临时指标
                    String tempId = "temp_" + tempCounter.getAndIncrement();
                    // getAndIncrement returns n and leaves n+1, so get()-1 gives n again and the
                    // id and name share a number: temp_3 pairs with a name ending in 3.
                    String tempName = "临时指标_" + (tempCounter.get() - 1);
                    relationship.addTerm(new NodeRelationship.TermInfo(tempId, tempName,
                            term.getSign(), term.getType()));

                    // 为临时指标创建对应的关系记录
                    NodeRelationship tempRelationship = new NodeRelationship(tempId, tempName, term.getType());

                    // 递归处理临时指标的子节点
                    if (term instanceof IndicatorExpression.AddExpression) {
                        // A nested ADD term records its variable sub-terms directly and turns
                        // deeper non-variable sub-terms into further temporary indicators.
                        IndicatorExpression.AddExpression subAddExpr = (IndicatorExpression.AddExpression) term;
                        for (IndicatorExpression subTerm : subAddExpr.getTerms()) {
                            if (subTerm instanceof IndicatorExpression.Variable) {
                                IndicatorExpression.Variable var = (IndicatorExpression.Variable) subTerm;

                                tempRelationship.addTerm(new NodeRelationship.TermInfo(var.getId(), var.getName(),
                                        subTerm.getSign(), null));
                            } else {
                                // 继续处理嵌套的非变量表达式
                                handleNonVariableExpression(subTerm, tempRelationship, relationships,
                                        tempCounter, subTerm.getSign());
                            }
                        }
                    } else {
                        // 处理二元运算表达式
                        handleBinaryExpression(term, tempRelationship, relationships, tempCounter);
                    }

                    // The temporary relationship is added before the parent's own, and the term is
                    // then walked for nested variables.
                    relationships.add(tempRelationship);

                    // 递归处理更深层的嵌套结构
                    traverseChildren(term, relationships, tempCounter);
                }
            }
        } else if (children instanceof IndicatorExpression.MulExpression ||
                children instanceof IndicatorExpression.DivExpression) {
            // 处理二元运算表达式
            handleBinaryExpression(children, relationship, relationships, tempCounter);
        } else if (children instanceof IndicatorExpression.Variable) {
            IndicatorExpression.Variable var = (IndicatorExpression.Variable) children;
            relationship.addTerm(new NodeRelationship.TermInfo(var.getId(), var.getName(), sign, null));
        }
    }

    /**
     * 处理二元运算表达式（Mul或Div）
     */
    private static void handleBinaryExpression(IndicatorExpression expr,
                                  NodeRelationship relationship,
                                  List<NodeRelationship> relationships,
                                  AtomicInteger tempCounter) {
        // Both operands get sign 1 for MUL and DIV alike; which side is the divisor is carried
        // only by the relationship's operation type and the term order, left first.
        if (expr instanceof IndicatorExpression.MulExpression) {
            IndicatorExpression.MulExpression mulExpr = (IndicatorExpression.MulExpression) expr;
            // 乘法表达式：每个操作项系数为1
            handleOperand(mulExpr.getLeft(), relationship, relationships, tempCounter,1);
            handleOperand(mulExpr.getRight(), relationship, relationships, tempCounter,1);
        } else if (expr instanceof IndicatorExpression.DivExpression) {
            IndicatorExpression.DivExpression divExpr = (IndicatorExpression.DivExpression) expr;
            // 除法表达式：左右两侧系数均为1
            handleOperand(divExpr.getLeft(), relationship, relationships, tempCounter,1);
            handleOperand(divExpr.getRight(), relationship, relationships, tempCounter,1);
        }
    }

    /**
     * 处理运算对象
     */
    private static void handleOperand(IndicatorExpression operand,
                         NodeRelationship relationship,
                         List<NodeRelationship> relationships,
                         AtomicInteger tempCounter, int sign) {
        // Variables become plain terms, and any other operand becomes a temporary indicator.
        if (operand instanceof IndicatorExpression.Variable) {
            IndicatorExpression.Variable var = (IndicatorExpression.Variable) operand;
            relationship.addTerm(new NodeRelationship.TermInfo(var.getId(), var.getName(), sign, null));
        } else {
            // 复杂表达式，创建临时指标
            createTempIndicatorForComplexExpression(operand, relationship, relationships, tempCounter, sign);
        }
    }

    /**
     * 为复杂表达式创建临时指标
     */
    private static void createTempIndicatorForComplexExpression(IndicatorExpression expr,
                                                   NodeRelationship relationship,
                                                   List<NodeRelationship> relationships,
                                                   AtomicInteger tempCounter,
                                                   int sign) {
        // Records the temporary indicator as a term of the parent, builds its own relationship
        // from its ADD terms or binary operands, adds it to the list and then walks inside it for
        // nested variables.
        String tempId = "temp_" + tempCounter.getAndIncrement();
        String tempName = "临时指标_" + (tempCounter.get() - 1);
        relationship.addTerm(new NodeRelationship.TermInfo(tempId, tempName, sign, expr.getType()));

        NodeRelationship tempRelationship = new NodeRelationship(tempId, tempName, expr.getType());

        // 递归处理表达式的子节点
        if (expr instanceof IndicatorExpression.AddExpression) {
            IndicatorExpression.AddExpression addExpr = (IndicatorExpression.AddExpression) expr;
            for (IndicatorExpression term : addExpr.getTerms()) {
                if (term instanceof IndicatorExpression.Variable) {
                    IndicatorExpression.Variable var = (IndicatorExpression.Variable) term;

                    tempRelationship.addTerm(new NodeRelationship.TermInfo(var.getId(), var.getName(),
                            term.getSign(), null));
                } else {
                    // 递归处理嵌套的非变量表达式
                    handleNonVariableExpression(term, tempRelationship, relationships, tempCounter,  term.getSign());
                }
            }
        } else if (expr instanceof IndicatorExpression.MulExpression ||
                expr instanceof IndicatorExpression.DivExpression) {
            handleBinaryExpression(expr, tempRelationship, relationships, tempCounter);
        }

        relationships.add(tempRelationship);
        traverseChildren(expr, relationships, tempCounter);
    }

    /**
     * 处理嵌套的非变量表达式
     */
    private static void handleNonVariableExpression(IndicatorExpression expr,
                                       NodeRelationship relationship,
                                       List<NodeRelationship> relationships,
                                       AtomicInteger tempCounter,
                                       int sign) {
        // Same split as handleOperand, but the caller's sign is kept for a variable instead of 1.
        if (expr instanceof IndicatorExpression.Variable) {
            IndicatorExpression.Variable var = (IndicatorExpression.Variable) expr;
            relationship.addTerm(new NodeRelationship.TermInfo(var.getId(), var.getName(),
                    sign, null));
        } else {
            // 递归创建临时指标
            createTempIndicatorForComplexExpression(expr, relationship, relationships, tempCounter, sign);
        }
    }

    /**
     * 解析表达式树，收集有子节点的节点的 title 与 formulaText
     *
     */
    private void parseExpressionTreeNode(ExpressionTreeNode node, Map<String,String> metricFormulaTextMap) {
        // Only nodes with children are recorded, keyed by title, and a later node with the same
        // title replaces the earlier formula. A node missing a title or formula is not recorded,
        // but its children are still visited.
        if (node == null) {
            return;
        }


        if (node.getChildren() != null && !node.getChildren().isEmpty()) {
            // 记录当前节点的 title 和 formulaText
            if (node.getTitle() != null && node.getFormulaText() != null) {
                metricFormulaTextMap.put(node.getTitle(), node.getFormulaText());
            }

            // 递归处理子节点
            for (ExpressionTreeNode child : node.getChildren()) {
                parseExpressionTreeNode(child, metricFormulaTextMap);
            }
        }
    }

    /**
     * 从表达式中提取指标名称（使用String.split()方法）
     *
     * @param expression 包含指标表达式的字符串
     * @return 指标名称列表
     */
    private List<String> extractMetricNamesFromExpressionBySplit(String expression) {
        if (expression == null || expression.trim().isEmpty()) {
            return Collections.emptyList();
        }

        List<String> metricNames = new ArrayList<>();

        // 定义分隔符：数学运算符和括号
        // 使用字符类 [] 来包含要分割的字符
        String delimiters = "[+\\-*/()]";

        // 使用 split 方法分割字符串
        String[] parts = expression.split(delimiters);
        // 遍历所有部分，找出非数字、非空且包含中文的部分（即可能的指标名称）
        for (String part : parts) {
            String trimmedPart = part.trim();

                if (!trimmedPart.isEmpty()
                        && !trimmedPart.matches("[0-9.]+")
                        && trimmedPart.matches(".*[\\u4e00-\\u9fa5]+.*")) {
                    metricNames.add(trimmedPart);
                }
        }
        return metricNames;
    }

    /**
     * 安全地将字符串转换为 BigDecimal，处理 null 值、空字符串和 "N/A"
     *
     * @param valueStr 要转换的字符串
     * @return 对应的 BigDecimal 值，或 BigDecimal.ZERO
     */
    private BigDecimal parseBigDecimalSafely(String valueStr) {
        // Null, blank and the exact text "N/A" give zero. Other text is parsed untrimmed, so " 12"
        // fails and also gives zero after a warning.
        if (valueStr == null || valueStr.trim().isEmpty() || "N/A".equals(valueStr)) {
            return BigDecimal.ZERO;
        }
        try {
            return new BigDecimal(valueStr);
        } catch (NumberFormatException e) {
            log.warn("无法将字符串 '{}' 转换为 BigDecimal，使用默认值 0", valueStr);
            return BigDecimal.ZERO;
        }
    }

}
