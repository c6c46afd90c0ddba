/*
 * Forecasts one numeric indicator over time for a chat analysis and streams the result as a chart.
 * The flow starts with checkAnalysisCondition, which checks the prediction switch for the dataset
 * or agent and the shape of the data, and returns a map of inputs or null. analysis then sends the
 * completed-period history to a Python forecasting script. It appends the predicted rows to the
 * search data, builds a BI chart and passes the history and predictions to the summary service.
 * The date helpers infer a DAY, MONTH or YEAR granularity from the shape of the time strings, then
 * parse, truncate and step dates by it. Switches and algorithm choice come from two settings
 * tables, one keyed by dataset and one by agent.
 */
package kd.ai.chatbi.service.datanalysis.impl.topic;

import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import kd.ai.chatbi.common.cons.CBIConstant;
import kd.ai.chatbi.common.entity.ChatDataModel;
import kd.ai.chatbi.common.entity.Field;
import kd.ai.chatbi.common.entity.SearchData;
import kd.ai.chatbi.common.entity.SearchFilter;
import kd.ai.chatbi.common.enums.ChartDataTypeEnum;
import kd.ai.chatbi.common.enums.PythonCodeEnum;
import kd.ai.chatbi.common.utils.MapUtils;
import kd.ai.chatbi.common.vo.AiChatMessageVO;
import kd.ai.chatbi.common.vo.GenerateParamVO;
import kd.ai.chatbi.common.vo.ORMParamVO;
import kd.ai.chatbi.flowengine.nodes.codeexecutor.CodeExecutor;
import kd.ai.chatbi.handler.chart.DataToChartFactory;
import kd.ai.chatbi.service.ORMService;
import kd.ai.chatbi.service.datanalysis.AbstractAnalysisService;
import kd.ai.chatbi.service.datanalysis.impl.AnalysisSummaryService;
import kd.ai.chatbi.servicehelper.ServiceFactory;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 预测能力，现在只支持一个指标作为预测目标
 */
public class TPredictAnalysisService extends AbstractAnalysisService {
    private static final Log log = LogFactory.getLog(TPredictAnalysisService.class);

    /**
     * Shared Jackson mapper; it only parses the JSON array of predictions returned by the script.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();


    /**
     * Runs the whole prediction. It checks conditions, picks the indicator, time and dimension
     * columns, and looks up the configured algorithm. It then runs the script, merges the
     * predicted rows into the search data and sends the chart followed by the summary. Every early
     * exit sends a message and returns before any chart is built.
     */
    @Override
    protected void analysis(AiChatMessageVO aiChatMessageVo, PrintWriter printWriter, ChatDataModel chatDataModel, StringBuffer historyMsg) {
        log.info("PredictAnalysisService-start");
        String userMsg = aiChatMessageVo.getContent();

        // This copy is parsed separately from the one inside checkAnalysisCondition, and it is the
        // copy that receives the predicted rows and goes into the chart.
        SearchData searchData = JSONObject.parseObject(chatDataModel.getSearchData(), SearchData.class);
        // 检查预测分析条件
        Map<String, Object> conditionMap = checkAnalysisCondition(chatDataModel);
        // Null means any precondition failed, from a disabled switch to too little completed data.
        if (conditionMap == null) {
            log.info("不满足预测分析条件！");
            // 预测分析条件检查失败时，发送错误消息并返回
            sendMsg(aiChatMessageVo, printWriter, "-- 不满足预测分析条件 --", false);
            return;
        }
        // These keys must match the ones written by checkAnalysisCondition, or the casts yield
        // null.
        Field indicator = (Field) conditionMap.get("indicator");
        Field dimension = (Field) conditionMap.get("dimension");
        List<Object> sourceDate = (List<Object>) conditionMap.get("sourceDate");
        String dateGranularity = (String) conditionMap.get("dateGranularity"); // DAY, MONTH, YEAR
        List<String> predictDates = (List<String>) conditionMap.get("predictDates");
        int predictCount = (int) conditionMap.get("predictCount");
        List<Map<String, Object>> valuesList = (List<Map<String, Object>>) conditionMap.get("filteredValuesList1");
        // For agents the indicator is the first metric field; otherwise it is the first field
        // typed NUM, case-insensitive. A null model type gives null, which stops below.
        String indicatorName = Optional.ofNullable(chatDataModel.getType())
                .map(type -> {
                    if ("agent".equals(type)) {
                        return searchData.getFields().stream()
                                .filter(Field::getMetric)
                                .findFirst()
                                .map(Field::getFieldCode)
                                .orElse(null);
                    }

                    return searchData.getFields().stream()
                            .filter(field -> "NUM".equalsIgnoreCase(field.getFieldType()))
                            .findFirst()
                            .map(Field::getFieldCode)
                            .orElse(null);

                })
                .orElse(null);
        // checkAnalysisCondition already found a DATE field in the same JSON, so get() has a field
        // to return here.
        String dataTimeName = searchData.getFields().stream().filter(field -> "DATE".equalsIgnoreCase(field.getFieldType())).findFirst().get().getFieldCode();
        if (indicatorName == null) {
            log.error("未能找到指标字段，预测分析无法继续");
            sendMsg(aiChatMessageVo, printWriter, "未能找到指标字段，预测分析失败", false);
            return;
        }
        String dimensionNameCode = "";
        if (searchData.getFields() != null) {
            // The first STRING field becomes the column name for the dimension on predicted rows;
            // it is empty when there is none.
            dimensionNameCode = searchData.getFields().stream()
                    .filter(field -> field.getFieldType() != null && "STRING".equalsIgnoreCase(field.getFieldType()))
                    .map(Field::getFieldCode)
                    .findFirst()
                    .orElse("");
        }
        String dimensionFieldName = "";
        if (dimension != null) {
            // Takes the first value of the filter on the dimension field, so predicted rows carry
            // the same series label. For example, a filter region=[East] gives "East".
            dimensionFieldName=searchData.getFilters().stream()
                    .filter(searchFilter -> searchFilter.getFieldName() != null
                            && dimension.getFieldName().equalsIgnoreCase(searchFilter.getFieldName()))
                    .map(SearchFilter::getValue)
                    .filter(Objects::nonNull)
                    .filter(list -> !list.isEmpty())
                    .map(list -> list.get(0).toString())
                    .findFirst()
                    .orElse("");

        }
        // Training input uses only completed-period rows, reshaped to {"time","value"} pairs.
        List<Map<String, Object>> predictValueList = transformToTimeValueFormat(valuesList, dataTimeName, indicatorName);

        ORMService ormService = (ORMService) ServiceFactory.getService("ORMService");
        // The query runs with queryData switched off, and the flag is set back to true afterwards;
        // the dataset id is read from the model after this call.
        chatDataModel.setQueryData(false);
        ormService.queryAnslysisDataByDataSet(chatDataModel, null, false);
        chatDataModel.setQueryData(true);
        // 获取预测算法
        String predictModel = Optional.ofNullable(chatDataModel.getType()).map(type -> {
            if (!"agent".equals(type)) {
                return getPredictFunction(chatDataModel.getDataSetId());
            } else {
                return getAgentPredictFunction(Long.parseLong(chatDataModel.getTopicId()));
            }
        }).orElse(null);

        if (predictModel == null) {
            log.error("未能找到配置的预测算子，预测分析无法继续");
            sendMsg(aiChatMessageVo, printWriter, "未能找到配置的预测算法，预测分析失败", false);
            return;
        }

        // Any value other than "arima" (case-insensitive) selects PROPHET, including the string
        // "false".
        PythonCodeEnum pythonCodeEnum = "arima".equalsIgnoreCase(predictModel) ? PythonCodeEnum.ARIMA : PythonCodeEnum.PROPHET;
        String predictResultString = "";
        Map<String, Object> resultMap = new HashMap<>();
        // The index starts at the number of existing rows, so each predictMap key is the position
        // its row takes in values. With 12 rows, predictions are keyed "12", "13", and so on.
        int index = searchData.getValues().size();
        // Copies the rows before predictions are appended, so the summary sees history only,
        // including rows from incomplete periods.
        List<Map<String, Object>> sourceValuesList = new ArrayList<>(searchData.getValues());
        // Insertion order keeps the keys in prediction order.
        Map<String, Map<String, Object>> predictMap = new LinkedHashMap<>(16);
        try {
            // 调用 Python 脚本
            String script = PythonCodeEnum.getPythonCode(pythonCodeEnum);
            // The history is sent to the script as a JSON string; the returned text is the
            // script's "predictions" entry.
            predictResultString = excutePython(pythonCodeEnum, JSONObject.toJSONString(predictValueList));
            log.info("predictResultString:{}", predictResultString);
            // 解析预测结果
            JsonNode predictions = objectMapper.readTree(predictResultString);

            // 将预测结果按照指定格式记录
            for (JsonNode prediction : predictions) {
                Map<String, Object> valueMap = new HashMap<>(16);
                Map<String, Object> row = new HashMap<>(16);
                // Each prediction needs value, lower_bound, upper_bound and time. A missing key
                // throws into the catch, after earlier rows have already been appended.
                valueMap.put("value", prediction.get("value").asDouble());
                valueMap.put("min", prediction.get("lower_bound").asDouble());
                valueMap.put("max", prediction.get("upper_bound").asDouble());
                row.put(dataTimeName, prediction.get("time").asText());
                // Both strings default to empty, so without a dimension the row gets an empty key
                // mapped to an empty value.
                if (dimensionNameCode != null && dimensionFieldName != null) {
                    row.put(dimensionNameCode, dimensionFieldName);
                }
                // The predicted value is written under the indicator column so it plots as a
                // continuation of the series.
                row.put(indicatorName, prediction.get("value").asDouble());

                List<Map<String, Object>> values = searchData.getValues();
                // This is the same list held by searchData, which the chart parameters reference
                // below.
                values.add(row);
                // Keeps the value with its bounds for the chart's extra data and the summary.
                predictMap.put(String.valueOf(index), valueMap);
                index++;
            }

            // 将结果填入 resultMap
            resultMap.put("predict", predictMap);
        } catch (Exception e) {
            // A failed script or parse still produces a chart from whatever rows exist, with no
            // "predict" entry in the extra data.
            log.error("解析预测结果失败: {},{}", predictResultString, e);
        }
        GenerateParamVO paramDto = new GenerateParamVO();
        paramDto.setChartData(Lists.newArrayList(searchData));
        // searchData is already in the list by reference, so setting the id afterwards still
        // reaches the chart.
        searchData.setId(chatDataModel.getId());
        paramDto.setDataType(ChartDataTypeEnum.BI.getCode());
        paramDto.setTitle(aiChatMessageVo.getContent());
        // The SQL shown with the chart is taken from the model's ORM parameter JSON.
        paramDto.setSql(Lists.newArrayList(((ORMParamVO) JSONObject.parseObject(chatDataModel.getOrmParamVO(), ORMParamVO.class)).getSql()));

        // An optional chart type from the message's extend map overrides the handler's choice.
        if (aiChatMessageVo.getExtend().get("chartType") != null) {
            paramDto.setChartType(aiChatMessageVo.getExtend().get("chartType").toString());
        }
        // The generated chart is tagged with both the attribution and prediction flags set to
        // false.
        paramDto.setTag(MapUtils.of("isEnabledAttribution", Boolean.FALSE, "isEnabledPrediction", Boolean.FALSE));
        paramDto.setDataId(String.valueOf(chatDataModel.getId()));
        // The extra data maps each row index to its value, min and max.
        paramDto.setExtra(resultMap);
        String result = DataToChartFactory.getHandler(ChartDataTypeEnum.BI).buildChart(paramDto);
        // The chart is added to the history before the summary runs, so the summary receives it
        // with the rest of the history.
        historyMsg.append(result);
        sendMsg(aiChatMessageVo, printWriter, result, Boolean.FALSE);
        log.info("PredictAnalysisService-end:{}", result);


        // The summary receives the pre-prediction rows, the indexed predictions, the algorithm
        // used and the indicator field.
        AnalysisSummaryService.predictionAnalysisSummary(aiChatMessageVo, printWriter, userMsg, historyMsg, sourceValuesList, predictMap, pythonCodeEnum, indicator);

    }

    /**
     * 将原始数据转换为 [{"time": time, "value": value}] 格式
     *
     * @param originalData 原始数据列表 [{fieldName: value, ...}]
     * @param dataTimeName 时间字段名
     * @param indicatorName 指标字段名
     * @return 转换后的数据列表 [{"time": time, "value": value}]
     */
    public static List<Map<String, Object>> transformToTimeValueFormat(
            List<Map<String, Object>> originalData,
            String dataTimeName,
            String indicatorName) {
        // 参数校验
        if (originalData == null || dataTimeName == null || indicatorName == null) {
            // Any null argument yields an empty, immutable list.
            return Collections.emptyList();
        }

        // 转换逻辑
        List<Map<String, Object>> result = new ArrayList<>(originalData.size());
        for (Map<String, Object> row : originalData) {
            Map<String, Object> newItem = new HashMap<>(4);

            // 处理时间字段
            Object timeObj = row.get(dataTimeName);
            // Times are stringified; a row without a time keeps a null time.
            newItem.put("time", timeObj != null ? timeObj.toString() : null);

            // 处理指标字段（保留原始类型）
            Object valueObj = row.get(indicatorName);
            // The value keeps its original type; "N/A" values have already been rejected by
            // checkAnalysisCondition.
            newItem.put("value", valueObj);

            result.add(newItem);
        }
        return result;
    }


    /**
     * 检查预测分析的条件是否满足
     * <p>
     * 满足条件的前提：
     * 1. 数据集或智能体已开启预测分析。
     * 2. 有且仅有一个指标（Metric）字段，且其类型不是 STRING。
     * 3. 至少有三条历史数据，时间不重复且按升序排列。
     * 4. 去掉未完成周期的数据后，仍至少有三条数据。
     * 5. 生成的预测时间点不早于当前周期。
     * 6. 用于预测的指标数据中不存在 "N/A"。
     * <p>
     * 返回的结果集包含以下内容：
     * - indicator: 指标字段。
     * - dimension: 维度字段（若无维度则为空）。
     * - sourceDate: 源日期列表。
     * - predictDates: 预测日期列表。
     * - dataList: 已完成周期的历史时间列表。
     * - dateGranularity: 日期粒度。
     * - filteredValuesList1: 用于预测的历史数据。
     * - predictCount: 预测的数量。
     *
     * @param chatDataModel 包含搜索数据的模型对象。
     * @return 如果满足条件，返回包含相关信息的 Map 对象；否则返回 null。
     */
    @Override
    public Map<String, Object> checkAnalysisCondition(ChatDataModel chatDataModel) {
        // Parsed fresh from the model's JSON, so checks here do not touch the copy used by
        // analysis.
        SearchData searchData = JSONObject.parseObject(chatDataModel.getSearchData(), SearchData.class);
        SearchData sourceSearchData = JSONObject.parseObject(chatDataModel.getSearchData(), SearchData.class);
        // 初始化相关变量
        int indicatorsFound = 0;               // 指标（metric）字段计数器
        int dimensionsFound = 0;               // 维度字段计数器
        boolean dateFound = false;             // 日期字段是否找到
        List<Object> sourceDate = new ArrayList<>(); // 原始日期值列表
        Field indicator = null;                // 指标字段对象
        Field dimension = null;                // 维度字段对象

        // Datasets are gated by the dataset switch and agents by the agent switch; a null type
        // fails at equals.
        if (!chatDataModel.getType().equals("agent")) {
            //检查数据集是否开启了预测
            ORMService ormService = (ORMService) ServiceFactory.getService("ORMService");
            // queryData is turned off for the query and restored, and getDataSetId is read right
            // after.
            chatDataModel.setQueryData(false);
            ormService.queryAnslysisDataByDataSet(chatDataModel, null, false);
            chatDataModel.setQueryData(true);
            // A missing row or a null column counts as disabled.
            boolean isPredict = Boolean.TRUE.equals(isUsedPredict(chatDataModel.getDataSetId()));
            if (!isPredict) {
                log.info("用户没有开启预测分析功能");
                return null;
            }
        }
        if (chatDataModel.getType().equals("agent")) {
            // The agent id comes from the "bizId" entry of the ORM parameter JSON.
            Long agentId = Long.parseLong(JSONObject.parseObject(chatDataModel.getOrmParamVO()).get("bizId").toString());
            boolean isPredict = Boolean.TRUE.equals(isAgentUsePredict(agentId));
            if (!isPredict) {
                log.info("用户没有开启预测分析功能");
                return null;
            }
        }
        log.info("searchData:{},{}", JSONObject.toJSONString(searchData.getFields()), JSONObject.toJSONString(searchData.getFilters()));
        // 遍历 searchData 中的字段，统计指标和维度
        for (Field field : searchData.getFields()) {
            // 检查指标字段
            if (field.getMetric()) {
                // 保存最后一个指标字段
                indicator = field;
                // Counts every metric; the check below needs exactly one.
                indicatorsFound++;
            } else if (!field.getMetric() && !field.getFieldType().equals("DATE")) {
                // 检查维度字段：如果不是指标字段，且不是时间字段，认为是维度
                dimension = field;
                // Any non-metric, non-DATE field counts as a dimension, and the last one seen
                // wins.
                dimensionsFound++;
            }
        }
        // 如果没有指标字段，或者指标数量不为 1，则不满足条件
        if (indicator == null || indicatorsFound > 1) {
            String indicatorCode = indicator != null ? indicator.getFieldCode() : "无指标字段";
            log.warn("预测分析条件不符合，指标数量不为1，具体指标为: {}",
                    indicatorsFound > 1 ? getFieldsCode(searchData.getFields(), true) : indicatorCode);
            return null;
        }
        //获取指标字段的编码和类型
        String FieldCode = searchData.getFields().stream().filter(f -> f.getMetric()).findFirst().map(Field::getFieldCode).orElse("");
        String FieldType = searchData.getFields().stream().filter(f -> f.getMetric()).findFirst().map(Field::getFieldType).orElse("");
        // A text metric cannot be forecast.
        if ("STRING".equals(FieldType)) {
            log.info("predictAnalysisService not support String date:{}", JSONObject.toJSONString(searchData.getFields()));
            return null;
        }
        //观察历史数据进行预测分析的数据条数是否大于等于三条
        int dataCount = searchData.getValues().size();

        // This first count includes rows from incomplete periods; a second count follows after
        // filtering.
        if (dataCount < 3) {
            log.warn("预测分析需要至少3条历史数据，当前只有{}条", dataCount);
            return null;
        }
        List<Map<String, Object>> valuesList = searchData.getValues();
        // A model with no DATE field throws NoSuchElementException here instead of returning null.
        String dataTimeName = searchData.getFields().stream().filter(field -> "DATE".equalsIgnoreCase(field.getFieldType())).findFirst().get().getFieldCode();
        log.info("valuesList:{}, dataTimeName:{}", JSONObject.toJSONString(valuesList), dataTimeName);
        // Repeated times are compared as trimmed strings, so "2024-05" and " 2024-05" count as the
        // same.
        if (!hasNoDuplicateTime(valuesList, dataTimeName)) {
            log.warn("预测分析中存在重复时间，不满足条件");
            return null;
        }
        List<Object> dataTimeList = new ArrayList<>(dataCount);
        for (Map<String, Object> row : valuesList) {
            dataTimeList.add(row.get(dataTimeName).toString());
        }
        //时间是否按升序排列
        boolean isSorted = true;
        LocalDate prevDate = null;
        // 自动识别日期粒度：日（yyyy-MM-dd）、月（yyyy-MM）、年（yyyy）
        String dateGranularity = determineDateGranularity(dataTimeList);

        // 按粒度解析时间并检查是否升序
        for (Object timeObj : dataTimeList) {
            String timeStr = timeObj.toString();
            // A value whose format differs from the inferred granularity throws
            // DateTimeParseException, which this method does not catch.
            LocalDate current = parsePredictDate(timeStr, dateGranularity);

            // 检查是否按日期升序排列
            if (prevDate != null && current.isBefore(prevDate)) {
                isSorted = false;
                break;
            }
            prevDate = current;
        }

        if (!isSorted) {
            log.warn("预测分析中时间未按升序排列，不满足条件");
            return null;
        }
        LocalDate now = LocalDate.now();
        List<Map<String, Object>> filteredValuesList = new ArrayList<>(16);

        // 处理时间
        LocalDate lastDate = null;

        for (Map<String, Object> row : valuesList) {
            LocalDate rowDate = parsePredictDate(row.get(dataTimeName).toString(), dateGranularity);

            // A month row parses to its first day, so the current month passes this test on any
            // day after the 1st. The completion pass below removes it.
            if (rowDate.isBefore(now)) {
                filteredValuesList.add(row);
                lastDate = rowDate;
            }
        }
        // 如果没有有效数据，不满足条件
        if (filteredValuesList.isEmpty()) {
            log.warn("所有数据都属于当前未完成的周期，无法进行预测分析");
            return null;
        }
        // 过滤后的时间数据
        List<Object> filteredDateList = new ArrayList<>();
        // Second pass: keeps the time strings whose whole period has ended.
        for (Object timeObj : dataTimeList) {
            String timeStr = timeObj.toString();
            LocalDate rowDate = parsePredictDate(timeStr, dateGranularity); // 使用已解析的dateGranularity

            if (rowDate.isBefore(now)) {
                // 检查该时间所在的周期是否已结束
                boolean isTimeCompleted = true;

                switch (dateGranularity) {
                    case "MONTH":
                    // 如果月份不同，或者年份小于当前年份，则认为该月份已完成
                    isTimeCompleted = (rowDate.getMonth() != now.getMonth()) ||
                            (rowDate.getYear() < now.getYear());
                    break;
                    case "YEAR":
                    // Only years before the current one count as finished.
                    isTimeCompleted = rowDate.getYear() < now.getYear();
                    break;
                    case "DAY":
                    default:
                    // A day before today is finished.
                    isTimeCompleted = true;
                    break;
                }

                if (isTimeCompleted) {

                    filteredDateList.add(timeStr);
                }
            }
        }

        //只保留已完成周期的时间
        dataTimeList = filteredDateList;
        // From here on, counts and the last date come from completed periods only.
        dataCount = filteredDateList.size();

        // Integer division gives one third of the completed count: 10 months give 3, and 3 months
        // give 1.
        int predictCount = dataCount / 3; // 预测数量为数据条数的三分之一
        // 根据粒度设置预测周期上限
        int maxPredictCount = 0;
        // Caps the horizon by granularity; the default branch applies the DAY cap.
        switch (dateGranularity) {
            case "DAY": // 天粒度：最多预测90天
            maxPredictCount = 90;
            break;
            case "MONTH": // 月粒度：最多预测12个月
            maxPredictCount = 12;
            break;
            case "YEAR": // 年度：最多预测3年
            maxPredictCount = 3;
            break;
            default:
            maxPredictCount = 90; // 默认按天处理
            break;
        }

        // 限制预测周期不超过上限
        predictCount = Math.min(predictCount, maxPredictCount);

        // The minimum of three rows is rechecked after incomplete periods are removed. For
        // example, 4 rows with 2 completed are rejected.
        if (filteredDateList.size() < 3) {
            log.info("可用预测数据少于三条, PredictDatesList:{}", JSONObject.toJSONString(dataTimeList));
            return null;
        }

        // 生成预测日期
        List<String> predictDates = generatePredictDates(
                dataTimeList, dateGranularity, predictCount);
        // 系统当前时间
        LocalDate currentDate = LocalDate.now();
        // 根据粒度处理"当前时间"以进行比较
        // 例如，如果粒度是月，应比较是否处于同一月份
        LocalDate truncatedCurrentDate = truncateDate(currentDate, dateGranularity);
        // Selects the full rows whose time string survived the completion filter; these rows are
        // the training data.
        List<Map<String, Object>> valuesList1 = searchData.getValues();
        List<Map<String, Object>> filteredValuesList1 = valuesList1.stream()
                .filter(row -> filteredDateList.contains(row.get(dataTimeName).toString()))
                .collect(Collectors.toList());

        // Predictions start one step after the last completed period, so stale data fails here.
        // Month data ending at 2024-10 with today 2025-03-15 gives a first prediction of 2024-11,
        // which is before 2025-03-01, so the check rejects it.
        boolean shouldTriggerPrediction = true;
        log.info("predictDates, nowData:{},{}", JSONObject.toJSONString(predictDates), JSONObject.toJSONString(currentDate));
        // 检查预测时间列表中是否所有时间点都大于等于当前时间
        for (String predictDate : predictDates) {
            // 根据粒度解析预测日期
            LocalDate predictLocalDate = parsePredictDate(predictDate, dateGranularity);

            // 如果预测时间小于当前时间，则不触发预测分析
            if (predictLocalDate.isBefore(truncatedCurrentDate)) {
                shouldTriggerPrediction = false;
                break;
            }
        }
        // 如果存在小于当前时间的预测点，则不触发预测分析
        if (!shouldTriggerPrediction) {
            log.info("预测时间列表中存在小于当前时间的时间点，不触发预测分析");
            return null;
        }
        // 遍历数据, 验证数据

        for (Map<String, Object> row : filteredValuesList1) {
            // Only the exact string "N/A" in the indicator column is rejected.
            if ("N/A".equals(row.get(FieldCode))) {
                log.info("用于预测的数据中存在异常数据，不触发预测分析,{}", JSONObject.toJSONString(filteredValuesList1));
                return null;
            }
        }
        // 初始化满足条件后的结果集
        Map<String, Object> conditionMap = new HashMap<>(16);
        conditionMap.put("indicator", indicator);          // 保存指标字段对象
        conditionMap.put("dimension", dimension);              // 保存维度字段对象（若无维度则为空）
        // sourceDate is still the empty list created at the start of this method.
        conditionMap.put("sourceDate", sourceDate);        // 保存源日期列表
        conditionMap.put("predictDates", predictDates);    // 保存预测日期列表
        conditionMap.put("dataList", dataTimeList);    // 保存已完成周期的历史时间列表

        conditionMap.put("dateGranularity", dateGranularity);  // 保存日期粒度
        conditionMap.put("filteredValuesList1", filteredValuesList1);  // 保存用于预测的历史数据
        conditionMap.put("predictCount", predictCount);        // 保存预测数量
        // 返回结果集
        log.info("conditionMap predict：{}", JSONObject.toJSONString(conditionMap));
        return conditionMap;
    }

    /**
     * Turns a time string into a LocalDate: months map to their first day ("2024-07" becomes
     * 2024-07-01) and years to January 1. An unknown granularity throws. The day pattern needs
     * two-digit month and day, so "2024-7-1" throws.
     */
    private LocalDate parsePredictDate(String predictDate, String granularity) {
        DateTimeFormatter formatter = null;

        switch (granularity) {

            case "DAY":
                formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
                break;
            case "MONTH":
                formatter = DateTimeFormatter.ofPattern("yyyy-MM");
                predictDate = predictDate + "-01";  // 月度用第一天代表
                formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
                break;
            case "YEAR":
                formatter = DateTimeFormatter.ofPattern("yyyy");
                predictDate = predictDate + "-01-01"; // 年度用年初代表
                formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
                break;
            default:
                throw new IllegalArgumentException("不支持的时间粒度: " + granularity);
        }

        return LocalDate.parse(predictDate, formatter);
    }

    /**
     * 生成预测日期列表
     */
    private List<String> generatePredictDates(List<Object> sourceDate, String granularity, int count) {
        List<String> result = new ArrayList<>(16);
        // The last completed time string is the start point; the earlier check guarantees at least
        // three entries.
        String lastDate = sourceDate.get(sourceDate.size() - 1).toString();

        // 根据日期粒度选择合适的处理逻辑
        switch (granularity) {
            case "DAY":
                // 按天级别处理
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                Calendar cal = Calendar.getInstance();
                try {
                    Date date = sdf.parse(lastDate);
                    cal.setTime(date);

                    for (int i = 1; i <= count; i++) {
                        // Calendar rolls over period boundaries: "2024-01-31" plus one day gives
                        // "2024-02-01".
                        cal.add(Calendar.DATE, 1);
                        result.add(sdf.format(cal.getTime()));
                    }
                } catch (Exception e) {
                    // On a parse failure the error is logged and the dates generated so far are
                    // returned, possibly none.
                    log.error("日期解析失败:{}", e.getMessage());
                }
                break;

            case "MONTH":
                // 按月级别处理
                SimpleDateFormat monthSdf = new SimpleDateFormat("yyyy-MM");
                Calendar monthCal = Calendar.getInstance();
                try {
                    Date date = monthSdf.parse(lastDate);
                    monthCal.setTime(date);

                    for (int i = 1; i <= count; i++) {
                        // "2024-11" stepped twice gives "2024-12" and then "2025-01".
                        monthCal.add(Calendar.MONTH, 1);
                        result.add(monthSdf.format(monthCal.getTime()));
                    }
                } catch (Exception e) {
                    log.error("日期解析失败:{}", e.getMessage());
                }
                break;

            case "YEAR":
                // 按年级别处理
                SimpleDateFormat yearSdf = new SimpleDateFormat("yyyy");
                Calendar yearCal = Calendar.getInstance();
                try {
                    Date date = yearSdf.parse(lastDate);
                    yearCal.setTime(date);

                    for (int i = 1; i <= count; i++) {
                        // Each step adds one year and formats the result as four digits.
                        yearCal.add(Calendar.YEAR, 1);
                        result.add(yearSdf.format(yearCal.getTime()));
                    }
                } catch (Exception e) {
                    log.error("日期解析失败", e);
                }
                break;

            default:
                // determineDateGranularity only returns DAY, MONTH or YEAR, so this branch gives
                // an empty list only for other callers.
                log.warn("不支持的日期粒度：{}", granularity);
                break;
        }

        return result;
    }


    /**
     * 根据粒度截断日期，用于时间比较
     * 例如，如果粒度是月，将日期调整到当月的第一天
     */
    private LocalDate truncateDate(LocalDate date, String granularity) {
        // Aligns today with how predicted dates are parsed. Predicted months are first days, so
        // 2025-03-15 becomes 2025-03-01, and the current month is not treated as past; under YEAR
        // it becomes 2025-01-01.
        switch (granularity) {
            case "MONTH":
                return date.withDayOfMonth(1);
            case "YEAR":
                return LocalDate.of(date.getYear(), 1, 1);
            case "DAY":
            default:
                return date;
        }
    }


    /**
     * 根据日期列表，自动识别日期粒度：日（yyyy-MM-dd）、月（yyyy-MM）、年（yyyy）
     */
    private String determineDateGranularity(List<Object> dates) {
        // An empty list falls back to DAY.
        if (dates.isEmpty()) return "DAY"; // 默认为天粒度

        String sampleDate = dates.get(0).toString();

        // The granularity comes from the count of dash-separated parts: "2024-05-06" is DAY,
        // "2024-05" is MONTH, and "2024" or any other count is YEAR.
        if (sampleDate.contains("-")) {
            String[] parts = sampleDate.split("-");
            if (parts.length == 3) {
                return "DAY"; // yyyy-MM-dd 格式
            } else if (parts.length == 2) {
                return "MONTH"; // yyyy-MM 格式
            }
        }
        // 默认当作年度处理
        return "YEAR";
    }

    /**
     * 检查数据中是否存在重复的时间
     *
     * @param dataList     数据集列表
     * @param dataTimeName 时间字段名
     * @return 如果没有重复时间返回true，否则返回false
     */
    public static boolean hasNoDuplicateTime(List<Map<String, Object>> dataList, String dataTimeName) {
        // 参数校验
        if (dataList == null || dataList.isEmpty()) {
            // Null or empty input counts as having no duplicates.
            return true; // 空数据视为无重复
        }

        // 使用 HashSet 存储已出现的时间值（快速查重）
        Set<String> timeSet = new HashSet<>(4);

        for (Map<String, Object> row : dataList) {
            // 获取时间字段值
            Object timeObj = row.get(dataTimeName);
            // Rows without a time are not compared.
            if (timeObj == null) {
                continue; // 跳过空值，不参与重复检查
            }

            // 统一转换为字符串处理（避免类型差异导致误判）
            String timeStr = timeObj.toString().trim();

            // 如果添加失败，说明出现重复
            if (!timeSet.add(timeStr)) {
                // Stops at the first repeated time.
                return false;
            }
        }

        return true; // 遍历完成无重复
    }


    /**
     * Interpreter name passed to the code executor.
     */
    private final String pythonVersion = "python3";

    /**
     * Runs the algorithm's Python template with the JSON history bound to the variable "data". It
     * returns the string form of the result's "predictions" entry; a missing entry throws, and
     * analysis catches it.
     */
    private String excutePython(PythonCodeEnum codeEnum, String data) throws IOException {
        String code = PythonCodeEnum.getPythonCode(codeEnum);
        // 1. 准备参数
        Map<String, Object> variables = MapUtils.of("data", data);

        // 2. 执行代码
        Map<String, Object> result = CodeExecutor.executeWorkflowCodeTemplate(pythonVersion, code, variables, true);
        log.info("excutePython getResult:{}", result);

        return result.get("predictions").toString();
    }

    /**
     * 获取智能体配置的预测算法
     *
     * @param agentId 智能体ID
     */
    private String getAgentPredictFunction(Long agentId) {
        // Agent-level algorithm lookup in the advanced settings table, keyed by the agent base id.
        String sql = "SELECT fisusepredictive, fradiogroupfield FROM t_cbi_advanced_settings WHERE fagentbaseid = ?";
        // Wrapped in an AtomicReference so the callback can set it. A row or its absence always
        // replaces the initial "prophet", so that default is never what comes back.
        AtomicReference<String> model = new AtomicReference<>("prophet");

        DB.query(CBIConstant.DB_ROUTE, sql, new Object[]{agentId}, resultSet -> {
            boolean hasResult = false;
            while (resultSet.next()) {
                hasResult = true;
                Object usePredictiveObj = resultSet.getObject("fisusepredictive");
                // A null column is read as null instead of false, and null counts as disabled.
                Boolean usePredictive = usePredictiveObj != null ? resultSet.getBoolean("fisusepredictive") : null;
                String radiogroupfield = resultSet.getString("fradiogroupfield");

                if (Boolean.TRUE.equals(usePredictive)) {
                    // With the switch on, "2" selects arima and any other choice selects prophet.
                    // A null choice throws at equals.
                    if (radiogroupfield.equals("2")) {
                        model.set("arima");
                    } else {
                        model.set("prophet");
                    }
                } else {
                    model.set("false");
                }
            }

            // 如果没有查询到任何数据，设置为 "false"
            if (!hasResult) {
                // No settings row means prediction is off, reported as "false".
                model.set("false");
            }
            return model.get();
        });

        return model.get();
    }

    /**
     * 获取预测算法
     *
     * @param dataSetId 数据集ID
     */
    private String getPredictFunction(Long dataSetId) {
        // Same lookup as the agent version, against the dataset prediction table; when several
        // rows match, the last one decides.
        String sql = "SELECT fisusepredictive, fradiogroupfield FROM t_cbi_predictive_cnf WHERE fdatasetid = ?";
        AtomicReference<String> model = new AtomicReference<>("prophet");

        DB.query(CBIConstant.DB_ROUTE, sql, new Object[]{dataSetId}, resultSet -> {
            boolean hasResult = false;
            while (resultSet.next()) {
                hasResult = true;
                Object usePredictiveObj = resultSet.getObject("fisusepredictive");
                Boolean usePredictive = usePredictiveObj != null ? resultSet.getBoolean("fisusepredictive") : null;
                String radiogroupfield = resultSet.getString("fradiogroupfield");

                if (Boolean.TRUE.equals(usePredictive)) {
                    if (radiogroupfield.equals("2")) {
                        model.set("arima");
                    } else {
                        model.set("prophet");
                    }
                } else {
                    model.set("false");
                }
            }

            // 如果没有查询到任何数据，设置为 "false"
            if (!hasResult) {
                model.set("false");
            }
            return model.get();
        });

        return model.get();
    }


    /**
     * 检验数据集是否使用预测
     *
     * @param dataSetId 数据集ID
     */
    private Boolean isUsedPredict(Long dataSetId) {
        String sql = "SELECT fisusepredictive FROM t_cbi_predictive_cnf WHERE fdatasetid = ?";
        // Defaults to false when no row exists. When several rows match, the last row's value
        // wins, and it may be null.
        AtomicReference<Boolean> result = new AtomicReference<>(false);

        DB.query(CBIConstant.DB_ROUTE, sql, new Object[]{dataSetId}, resultSet -> {
            while (resultSet.next()) {
                Object usePredictiveObj = resultSet.getObject("fisusepredictive");
                Boolean usePredictive = usePredictiveObj != null ? resultSet.getBoolean("fisusepredictive") : null;
                result.set(usePredictive);
            }
            // The callback's return value is not used; the result is carried out through the
            // reference.
            return null;
        });
        return result.get();
    }

    /**
     * 检验智能体是否使用预测
     *
     * @param topicId 智能体ID
     */
    private Boolean isAgentUsePredict(Long topicId) {
        // Agent counterpart of isUsedPredict; callers treat a null result as disabled.
        String sql = "SELECT fisusepredictive FROM t_cbi_advanced_settings WHERE fagentbaseid=?";
        AtomicReference<Boolean> result = new AtomicReference<>(false);

        DB.query(CBIConstant.DB_ROUTE, sql, new Object[]{topicId}, resultSet -> {
            while (resultSet.next()) {
                Object usePredictiveObj = resultSet.getObject("fisusepredictive");
                Boolean usePredictive = usePredictiveObj != null ? resultSet.getBoolean("fisusepredictive") : null;
                result.set(usePredictive);
            }
            return null;
        });

        return result.get();
    }

    /**
     * 获取所有指标或维度字段的 FieldCode，并用逗号分隔
     *
     * @param fields 字段列表
     * @param isMetric 是否是指标字段
     * @return 以逗号分隔的 FieldCode 字符串
     */
    private String getFieldsCode(List<Field> fields, boolean isMetric) {
        // Used only for the log when there are several metrics. Fields a and b give "a, b".
        return fields.stream() // 流式处理字段列表
                .filter(field -> field.getMetric() == isMetric) // 过滤出符合条件的字段
                .map(Field::getFieldCode) // 提取字段的 FieldCode
                .collect(Collectors.joining(", ")); // 使用逗号和空格分隔
    }
}
