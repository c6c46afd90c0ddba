/*
 * Runs an agent's chat query from DSL to displayable rows. dslQueryData decodes the Base64 DSL and
 * asks DslEngineService to turn it into one or more target SQLs, then calls executeQueryData for
 * each one. executeQueryData builds the agent's data model, registers one physical executor per
 * group of source types, runs the SQL through the dimension query engine and dataset
 * post-processing, and turns the rows into maps. getShow then re-parses the SQL to derive display
 * fields, filters and a readable SQL. Progress goes out as think-node messages, and
 * thinkNodeCache, keyed by request ID, is read and cleared in executeQueryData's finally block.
 */
package kd.ai.chatbi.service.agent.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.ai.chatbi.common.config.ChatBiConfig;
import kd.ai.chatbi.common.entity.Field;
import kd.ai.chatbi.common.entity.SearchData;
import kd.ai.chatbi.common.entity.SearchFilter;
import kd.ai.chatbi.common.enums.ChatThinkNodeEnum;
import kd.ai.chatbi.common.enums.SourceTypeEnum;
import kd.ai.chatbi.common.exception.CBIErrorEnum;
import kd.ai.chatbi.common.utils.Base64Util;
import kd.ai.chatbi.common.utils.MapUtils;
import kd.ai.chatbi.common.utils.StringUtils;
import kd.ai.chatbi.common.vo.QueryDataParamVo;
import kd.ai.chatbi.common.vo.QueryDataVo;
import kd.ai.chatbi.dao.ChatDataMapper;
import kd.ai.chatbi.service.agent.AgentService;
import kd.ai.chatbi.service.agent.afterprocess.AfterProcessContext;
import kd.ai.chatbi.service.agent.afterprocess.SearchDataAfterProcessHelper;
import kd.ai.chatbi.service.agent.sqlexecutor.AgentAbstractSqlExecutor;
import kd.ai.chatbi.service.agent.sqlexecutor.PhysicalSqlExecutorFactory;
import kd.ai.chatbi.service.agent.util.AgentDataModelUtil;
import kd.ai.chatbi.service.agent.util.DataModelUtil;
import kd.ai.chatbi.service.dimensionquery.DimQueryFactory;
import kd.ai.chatbi.service.dslengine.ChatMessageHelper;
import kd.ai.chatbi.service.dslengine.DslEngineService;
import kd.ai.chatbi.service.dslengine.afterprocess.process.DataSetProcessHelper;
import kd.ai.chatbi.service.dslengine.dto.ChatDslConvertDetailVo;
import kd.ai.chatbi.servicehelper.ServiceFactory;
import kd.ai.chatbi.sqlengine.api.QueryAggLevel;
import kd.ai.chatbi.sqlengine.api.QueryContext;
import kd.ai.chatbi.sqlengine.datamodel.DataModel;
import kd.ai.chatbi.sqlengine.datamodel.LogicalColumn;
import kd.ai.chatbi.sqlengine.datamodel.LogicalTable;
import kd.ai.chatbi.sqlengine.sql.common.QueryStruct;
import kd.ai.chatbi.sqlengine.sql.parser.SqlParser;
import kd.ai.chatbi.sqlengine.sql.tree.Query;
import kd.ai.chatbi.sqlengine.sql.tree.QuerySpecification;
import kd.ai.chatbi.sqlengine.sql.tree.Statement;
import kd.ai.chatbi.utils.sql.parse.SqlParse;
import kd.ai.chatbi.utils.sql.parse.visitor.ConditionVisitor;
import kd.ai.chatbi.utils.sql.parse.visitor.FieldVisitor;
import kd.ai.chatbi.utils.sql.parse.visitor.FormVisitor;
import kd.ai.chatbi.utils.sql.parse.visitor.GroupByVisitor;
import kd.ai.chatbi.utils.sql.parse.visitor.HavingVisitor;
import kd.ai.chatbi.utils.sql.parse.visitor.LimitVisitor;
import kd.ai.chatbi.utils.sql.parse.visitor.OrderByVisitor;
import kd.ai.chatbi.utils.sql.parse.visitor.SelectVisitor;
import kd.ai.chatbi.utils.sql.parse.visitor.TokenVisitor;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;

public class AgentServiceImpl implements AgentService {

    private static final Log log = LogFactory.getLog(AgentService.class);

    //按请求ID缓存的思考节点
    public static Map<String, List<Map<String, String>>> thinkNodeCache = new ConcurrentHashMap<>();

    /**
     * The decoded DSL replaces the encoded one on the VO, so the later log line and saveData both
     * see plain text. Each converted target runs on its own, and a failing target becomes an
     * unsuccessful SearchData instead of stopping the batch. Form-auth and data-auth errors are
     * the exception: they are rethrown out of the lambda and wrapped again by the outer catch.
     */
    @Override
    public List<SearchData> dslQueryData(QueryDataVo queryDataVo) {
        String dsl = Base64Util.getBase64DecodeSql(queryDataVo.getDsl());
        queryDataVo.setDsl(dsl);
        // The request ID from the caller wins when it is non-empty; it is the key for
        // thinkNodeCache and is stored by saveData.
        RequestContext.get().setRequestId(StringUtils.defaultIfEmpty(queryDataVo.getRequestId(), RequestContext.get().getRequestId()));
        log.info("queryData:{}", JSON.toJSONString(queryDataVo));
        // Collects the display forms of the SQL for error messages built by throwException;
        // LinkedHashMap keeps the insertion order when the map is serialized to JSON.
        Map<String, String> sqls = new LinkedHashMap<>(4);
        sqls.put("原始dsl", showSql(queryDataVo.getDsl()));
        List<ChatDslConvertDetailVo> convertDetailVos = null;
        try {
            DslEngineService dslEngineService = (DslEngineService) ServiceFactory.getService("DslEngineService");
            // Conversion uses the agent ID and the caller's base date and may yield several detail
            // VOs, each with its own main target SQL.
            convertDetailVos = dslEngineService.chatDslToQueryDsl(queryDataVo.getAgentId(), queryDataVo.getDsl(), queryDataVo.getBaseDate());
            log.info("chatDetailVo:{}", JSON.toJSONString(convertDetailVos));
            // Runs only after a successful conversion, so the identity think node is never pushed
            // for a DSL that fails to convert.
            sendOtherNodeMsg(queryDataVo.getAgentId());
        } catch (Exception exception) {
            // executeQueryData's finally block never runs on this path, so the request's cached
            // think nodes are dropped here; throwException always throws, so control never reaches
            // the checks below.
            thinkNodeCache.remove(RequestContext.get().getRequestId());
            log.error("chatDslToQueryDsl:error:", exception);
            throwException(CBIErrorEnum.AGENT_SQLQUERYDATA_ERROR, exception, sqls);
        }

        // Only the first detail's status is checked: an empty result or an "error" first entry
        // aborts the whole query, with the collected sqls and the serialized conversion results in
        // the exception text.
        if (CollectionUtils.isEmpty(convertDetailVos)
                || "error".equals(convertDetailVos.get(0).getStatus())) {
            throw new KDBizException(new ErrorCode(CBIErrorEnum.AGENT_DSLTOSQL_ERROR.getErrorCode(),
                    JSONObject.toJSONString(sqls) + "===" + CBIErrorEnum.AGENT_DSLTOSQL_ERROR.getMessage())
                    + "chatDslToQueryDsl:error:" + JSON.toJSONString(convertDetailVos));
        }
        List<SearchData> searchDataList = new ArrayList<>(convertDetailVos.size());
        try {
            // A lambda cannot change a local int, so the AtomicInteger numbers the queries from 1
            // in the think-node text.
            AtomicInteger i = new AtomicInteger(1);
            convertDetailVos.forEach(chatDslConvertDetailVo -> {
                Map<String, Object> sqlMap = new LinkedHashMap<>(4);
                sqlMap.put("规则补全后SQL", showSql(chatDslConvertDetailVo.getMainTarget().getTargetSql()));
                sqlMap.put("规则补全，且字段替换后SQL", showSql(chatDslConvertDetailVo.getMainTarget().getTargetSqlEn()));
                // The regex "\\n" matches newline characters, so the SQL becomes one line before
                // parsing and before getDataList slices the text between SELECT and FROM.
                String sql = chatDslConvertDetailVo.getMainTarget().getTargetSqlEn().replaceAll("\\n", " ");
                // Carries per-target data into executeQueryData: targetSql is always set, while
                // calculated columns, post-process steps and count fields are added only when
                // non-empty.
                Map<String, Object> extendParams = new HashMap<>(10);
                extendParams.put("targetSql", chatDslConvertDetailVo.getMainTarget().getTargetSql());
                String queryAggLevel = chatDslConvertDetailVo.getMainTarget().getQueryAggLevel();
                if (chatDslConvertDetailVo.getCalculateColumns() != null && !chatDslConvertDetailVo.getCalculateColumns().isEmpty()) {
                    extendParams.put("calculateColumns", chatDslConvertDetailVo.getCalculateColumns());
                }
                if (chatDslConvertDetailVo.getDataSetAfterProcess() != null && !chatDslConvertDetailVo.getDataSetAfterProcess().isEmpty()) {
                    extendParams.put("dataSetProcessStep", chatDslConvertDetailVo.getDataSetAfterProcess());
                }
                if (chatDslConvertDetailVo.getCountFields() != null && !chatDslConvertDetailVo.getCountFields().isEmpty()) {
                    // executeQueryData reads this key to append "数量" to the display names of
                    // counted fields.
                    extendParams.put("fcbi_count_dimension_field_code", chatDslConvertDetailVo.getCountFields());
                }
                // Pre-built so the error branch below has an object to fill when executeQueryData
                // throws before returning.
                SearchData searchData = new SearchData();
                String content = "";
                Exception errorException = null;
                try {
                    // The shared sqls map, which holds only the original DSL, goes into error
                    // messages; the per-target SQL texts are merged in afterwards.
                    searchData = executeQueryData(sql, queryDataVo.getAgentId(), true, sqls, extendParams, queryAggLevel);
                    // executeQueryData may already have stored "executeSql" under sqls, so the
                    // display SQLs are merged into that map rather than replacing it.
                    if (searchData.getSqls() == null) {
                        searchData.setSqls(sqlMap);
                    } else {
                        searchData.getSqls().putAll(sqlMap);
                    }
                    searchData.setDsl(dsl);
                    searchData.setSuccess(true);
                    // After-processing is skipped for null or empty results.
                    if (searchData.getValues() != null && !searchData.getValues().isEmpty()) {
                        SearchDataAfterProcessHelper.afterProcess(searchData, new AfterProcessContext(queryDataVo.getAgentId()));
                    }
                    // save this data to db
                    searchData.setId(saveData(searchData, sql, queryDataVo.getDsl(), queryDataVo.getAgentId()));
                    content = (searchData.getValues() != null && !searchData.getValues().isEmpty()) ? "查询结果表格方式输出" : "子查询结果为空";
                } catch (KDBizException exception) {
                    // Authorization failures must reach the caller, so they escape the loop; the
                    // remaining targets are not run.
                    if (CBIErrorEnum.CHAT_FORM_AUTH_USER_ERROR.getErrorCode().equals(exception.getErrorCode().getCode()) ||
                            CBIErrorEnum.CHAT_DATA_AUTH_USER_ERROR.getErrorCode().equals(exception.getErrorCode().getCode())) {
                        throw exception;
                    }
                    errorException = exception;
                } catch (Exception exception) {
                    errorException = exception;
                }
                // Replaces any sqls from executeQueryData with only the display SQLs, clears the
                // values and puts the trace ID into the message, so the failed target still has a
                // result entry.
                if (errorException != null) {
                    searchData.setSuccess(false);
                    searchData.setSqls(sqlMap);
                    searchData.setDsl(dsl);
                    searchData.setValues(Collections.emptyList());
                    log.error("executeQueryData:error:", errorException);
                    searchData.setMessage("executeQueryData error, TraceId: " + RequestContext.get().getTraceId() + " ," + errorException.getMessage());
                    content = "查询结果为空";
                }
                searchDataList.add(searchData);
                // For example, an empty second query yields "查询2，子查询结果为空" followed by a newline.
                content = "查询" + i.get() + "，" + content + "\n";
                sendQueryExecuteNodeMsg(ChatThinkNodeEnum.THINK_NODE_8, "AI正在执行查询", content);
                i.getAndIncrement();
            });
        } catch (Exception exception) {
            throwException(CBIErrorEnum.AGENT_SQLQUERYDATA_ERROR, exception, sqls);
        }
        return searchDataList;
    }

    /**
     * Pushes a THINK_NODE_6 message only when the user has identity settings; each pair renders as
     * "key：value，", so {部门: 销售} gives "部门：销售，" inside the quoted text.
     */
    private void sendOtherNodeMsg(String agentId) {
        //获取身份
        Map<String, String> map = AgentDataModelService.getUserIdentity(agentId);
        if (!map.isEmpty()) {
            String title = "AI正在匹配管理员配置";
            StringBuilder sb = new StringBuilder();
            map.forEach((k, v) -> sb.append(k).append("：").append(v).append("，"));
            String content = String.format("用户身份配置：您的默认身份带有”%s“，未说明身份时将自动补充该查询条件", sb);
            ChatMessageHelper.pushThinkNodeMsg(ChatThinkNodeEnum.THINK_NODE_6, title, content, ChatThinkNodeEnum.NodeStatus.SUCCESS);
        }
    }

    /**
     * 推送查询执行节点信息
     *
     * @param chatThinkNodeEnum
     * @param title
     * @param content           新增内容
     */
    private void sendQueryExecuteNodeMsg(ChatThinkNodeEnum chatThinkNodeEnum, String title, String content) {
        // The status is always SUCCESS; an empty title and content are also pushed, as
        // executeQueryData does before querying.
        ChatMessageHelper.pushThinkNodeMsg(chatThinkNodeEnum, title, content, ChatThinkNodeEnum.NodeStatus.SUCCESS);
    }

    /**
     * Gets its result in fixed steps: build the model map, merge calculated columns, resolve the
     * aggregation level, register executors, build the QueryContext, query and post-process,
     * convert the rows, then attach the display data. The finally block moves the request's think
     * nodes onto the result even when an exception escapes.
     */
    @Override
    public SearchData executeQueryData(String sql, String agentId, Boolean isSupplementDefaultValue, Map<String, String> sqls,
                                       Map<String, Object> extendParams, String queryAggLevel) {
        // Created outside the try so the finally block always has an object to attach think nodes
        // to.
        SearchData searchData = new SearchData();
        try {
            // Long.parseLong throws NumberFormatException for a null or non-numeric agent ID; that
            // exception leaves the method after the finally block runs.
            Map<String, Object> dataModel = getDataModelMap(Long.parseLong(agentId), "");

            // A null map is replaced so the putAll below cannot fail; a non-null map belongs to
            // the caller and receives all the added entries.
            extendParams = Optional.ofNullable(extendParams).orElseGet(() -> new HashMap<>(6));
            // Has to run before getShow, because it adds calculated columns to the model and their
            // Field entries to logicalFieldMap, which the display fields are looked up in.
            updateDataModel(dataModel, extendParams);

            // A non-blank explicit level overrides the model's aggregationDateType; a name that
            // matches no enum constant falls back to MONTH.
            QueryAggLevel aggLevel = getQueryAggLevel(queryAggLevel, dataModel.get("aggregationDateType").toString());
            // These entries are read downstream: aggLevelType by getShow, dataModel and the source
            // maps by the executors and the engine.
            extendParams.putAll(MapUtils.of("dataSources", dataModel.get("dataSources"),
                    "allSourcefields", dataModel.get("allSourcefields"),
                    "isSupplementDefaultValue", isSupplementDefaultValue,
                    "dataModel", dataModel.get("dataModel"),
                    "dataModelId", dataModel.get("dataModelId"),
                    "aggLevelType", aggLevel));
            // Each entry supplies "dataSourceType", which picks the executor group, and
            // "physicalTable", which is the executor's key.
            List<Map<String, String>> dataSourceTypes = (List<Map<String, String>>) dataModel.get("dataSourceTypes");
            QueryContext.Builder builder = QueryContext.builder();
            addDataSourceSqlExecutor(builder, dataSourceTypes, extendParams);
            // extendSelect and queryDetailSql start empty and are read back after the query, so
            // whatever the engine and post-processing put into them reaches getDataList, getShow
            // and the executeSql entry.
            QueryContext queryContext = builder
                    .dataModel((DataModel) dataModel.get("dataModel"))
                    .queryAggLevel(aggLevel)
                    .properties(MapUtils.of("dataModelId", dataModel.get("dataModelId"),
                            "agentId", agentId,
                            "extendSelect", new HashMap(6),
                            "queryDetailSql", new ArrayList(4)))
                    .build();

            log.info("querydata-start");
            DataSet resultDataSet = null;
            // Defaulted so throwException always has a map to serialize.
            sqls = Optional.ofNullable(sqls).orElseGet(() -> new HashMap<>(6));
            sendQueryExecuteNodeMsg(ChatThinkNodeEnum.THINK_NODE_8, "", "");
            // Only the form-auth error passes through unchanged; every other failure, including
            // other KDBizException codes, is wrapped as AGENT_SQLQUERYDATA_ERROR.
            try {
                resultDataSet = queryDateSetByEngine(queryContext, sql, extendParams);
                resultDataSet = DataSetProcessHelper.process(resultDataSet, queryContext, extendParams);
            } catch (KDBizException exception) {
                if (CBIErrorEnum.CHAT_FORM_AUTH_USER_ERROR.getErrorCode().equals(exception.getErrorCode().getCode())) {
                    throw exception;
                }
                throwException(CBIErrorEnum.AGENT_SQLQUERYDATA_ERROR, exception, sqls);
            } catch (Exception exception) {
                log.error("query-data:error:", exception);
                throwException(CBIErrorEnum.AGENT_SQLQUERYDATA_ERROR, exception, sqls);
            }

            log.info("querydata-start-getDataList");
            List<Map<String, Object>> dataList;
            // The finally closes the DataSet even when converting the rows throws.
            try {
                dataList = getDataList(resultDataSet, sql,
                        (Map<String, String>) queryContext.getProperty("extendSelect"), agentId, aggLevel);
            } finally {
                resultDataSet.close();
            }
            log.info("querydata:-end");
            searchData.setValues(dataList);

            // getShow returns null on any parse failure; in that case fields, display SQL,
            // filters, title and executeSql stay unset while the values remain.
            Map<String, Object> showMap = getShow(sql, extendParams, dataModel, (Map<String, String>) queryContext.getProperty("extendSelect"));
            if (showMap != null) {
                searchData.setFields((List<Field>) showMap.get("showFields"));
                searchData.setSql((String) showMap.get("showSql"));
                searchData.setFilters((List<SearchFilter>) showMap.get("showFilters"));
                // getShow always supplies an empty title.
                searchData.setTitle(showMap.get("showTitle").toString());
                List<String> realSqls = (List<String>) queryContext.getProperty("queryDetailSql");
                if (realSqls != null && !realSqls.isEmpty()) {
                    // 将实际执行sql放到sqls中的一个元素
                    Map<String, Object> detailMap = searchData.getSqls();
                    // The map is created when the caller has not set one yet; dslQueryData merges
                    // its own display SQLs into it later.
                    if (detailMap == null) {
                        searchData.setSqls(new HashMap<>(4));
                    }
                    searchData.getSqls().put("executeSql", realSqls);
                }
                // Count-field renaming runs only when the context property under the key "true"
                // holds the string "true".
                if (queryContext.getProperty("true") != null &&
                        "true".equals(queryContext.getProperty("true"))) {
                    // 计数字段的显示名称追加“数量”
                    List<String> list = (List<String>) extendParams.get("fcbi_count_dimension_field_code");
                    if (list != null && !list.isEmpty()) {
                        // For each counted field code, only the first display field with that code
                        // gets the suffix, so a field shown as 客户 becomes 客户数量.
                        for (String s : list) {
                            for (Field field : searchData.getFields()) {
                                if (field.getFieldCode().equals(s)) {
                                    field.setShowName(field.getShowName() + "数量");
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        } finally {
            // The entry for this request ID is read and then removed whether the query succeeded
            // or failed.
            searchData.setThinkNodes(thinkNodeCache.get(RequestContext.get().getRequestId()));
            thinkNodeCache.remove(RequestContext.get().getRequestId());
        }
        return searchData;
    }

    /**
     * The casts expect a plain SELECT: any other statement shape raises ClassCastException, which
     * executeQueryData wraps as a query error.
     */
    private DataSet queryDateSetByEngine(QueryContext queryContext, String sql, Map<String, Object> extendParams) {
        SqlParser parser = queryContext.getSqlParser();
        Statement statement = parser.createStatement(sql);
        Query query = (Query) statement;
        QuerySpecification querySpecification = (QuerySpecification) query.getQueryBody();
        QueryStruct queryStruct = QueryStruct.fromQuerySpecification(querySpecification);
        // DimQueryFactory picks the engine from the context, the parsed structure, the raw SQL and
        // the extended parameters.
        return DimQueryFactory.createDimQueryEngine(queryContext, queryStruct, sql, extendParams)
                .query(queryContext, queryStruct);
    }

    /**
     * External and ODS sources share one executor; form-page and TRD sources share another.
     */
    private List<String> sqlSourceTypes = Arrays.asList(SourceTypeEnum.EXTERNAL_SOURCE.getValue(), SourceTypeEnum.ODS_SOURCE.getValue());
    private List<String> formSourceTypes = Arrays.asList(SourceTypeEnum.FORM_PAGE.getValue(), SourceTypeEnum.TRD_SOURCE.getValue());

    /**
     * Builds at most one executor per group for each call, created from the first matching type
     * and reused for later tables in the same group. For example, tables of types external, ODS
     * and form-page get two executors: the first is built for the external type and shared with
     * the ODS table. A type in neither group registers its table with a null executor.
     */
    private void addDataSourceSqlExecutor(QueryContext.Builder builder,
                                          List<Map<String, String>> dataSourceTypes,
                                          Map<String, Object> extendParams) {
        Map<String, AgentAbstractSqlExecutor> sqlExecutor = new HashMap<>(2);
        dataSourceTypes.forEach(map -> {
            AgentAbstractSqlExecutor asyncExecutor = null;
            String type = map.get("dataSourceType");
            if (sqlSourceTypes.contains(type)) {
                // The group's list text serves only as the cache key, so both types in a group
                // land under the same key.
                asyncExecutor = sqlExecutor.get(sqlSourceTypes.toString());
                if (asyncExecutor == null) {
                    asyncExecutor = PhysicalSqlExecutorFactory.getAgentSqlExecutorBySourceType(type, extendParams);
                    sqlExecutor.put(sqlSourceTypes.toString(), asyncExecutor);
                }
            } else if (formSourceTypes.contains(type)) {
                asyncExecutor = sqlExecutor.get(formSourceTypes.toString());
                if (asyncExecutor == null) {
                    asyncExecutor = PhysicalSqlExecutorFactory.getAgentSqlExecutorBySourceType(type, extendParams);
                    sqlExecutor.put(formSourceTypes.toString(), asyncExecutor);
                }
            }
            builder.physicalSqlExecutor(map.get("physicalTable"), asyncExecutor);
        });
    }

    /**
     * Parses the SQL with all visitors at once, then derives the display fields sorted as dates,
     * dimensions and metrics, the flattened filters, order-bys renamed to display names, and a
     * readable SQL. Extended select fields are added at the end. Any exception is logged and turns
     * the result into null.
     */
    private Map<String, Object> getShow(String sql, Map<String, Object> extendParams, Map<String, Object> dataModel,
                                        Map<String, String> extendShowFields) {

        try {
            SqlParse slqParse = new SqlParse();
            SelectVisitor selectVisitor = new SelectVisitor();
            FieldVisitor fieldVisitor = new FieldVisitor();
            FormVisitor formVisitor = new FormVisitor();
            ConditionVisitor conditionVisitor = new ConditionVisitor();
            GroupByVisitor groupByVisitor = new GroupByVisitor();
            HavingVisitor havingVisitor = new HavingVisitor();
            OrderByVisitor orderByVisitor = new OrderByVisitor();
            LimitVisitor limitVisitor = new LimitVisitor();
            slqParse.parse(sql, selectVisitor, fieldVisitor, formVisitor, conditionVisitor, groupByVisitor, havingVisitor, orderByVisitor
                    , limitVisitor);

            List<Map<String, String>> orderBys = new ArrayList<>();
            if (orderByVisitor.getOrderBys() != null) {
                // Rewrites each order-by into "field" and "ordering" entries, the keys that
                // convertNameOrderBys and getSql read.
                orderBys = orderByVisitor.getOrderBys().stream().map(c -> MapUtils.<String, String>of("field",
                        c.get("field_name"),
                        "ordering", c.get("op")
                )).collect(Collectors.toList());
            }

            //字段
            Map<String, Field> logicalFieldMap = (Map<String, Field>) dataModel.get("logicalFieldMap");

            // Only the select-field names are used; unknown names are dropped later by
            // getShowFields.
            List<String> sqlField = fieldVisitor.getFields().stream().map(f -> (f.get("field_name"))).collect(Collectors.toList());
            List<Field> showFields = getShowFields(logicalFieldMap, sqlField, dataModel,
                    (QueryAggLevel) extendParams.get("aggLevelType"));

            //table
            String tableName = (String) extendParams.get("logicalTable");

            //filter
            List<SearchFilter> filters = getSearchFilters(conditionVisitor, logicalFieldMap);

            //convert col to name
            convertNameOrderBys(dataModel, orderBys, tableName);
            // Only the first limit value is used; no limit clause leaves null, and getSql then
            // omits LIMIT.
            String limit = CollectionUtils.isNotEmpty(limitVisitor.getLimit()) ? limitVisitor.getLimit().get(0) : null;
            // The model's name, not the physical table, becomes the FROM target of the readable
            // SQL, and getSql also clears the aggregation level on the filters it formats.
            String showSql = getSql(showFields, filters, orderBys, limit, (String) dataModel.get("dataModelName"));

            // Added after sorting, so extended fields always come after the SQL's own fields; the
            // map key becomes the name and the value becomes the code.
            if (extendShowFields != null && !extendShowFields.isEmpty()) {
                for (Map.Entry<String, String> entry : extendShowFields.entrySet()) {
                    Field field = new Field();
                    field.setFieldName(entry.getKey());
                    field.setShowName(entry.getKey());
                    field.setValueField(entry.getValue());
                    field.setFieldCode(entry.getValue());
                    showFields.add(field);
                }
            }
            return MapUtils.of("showSql", showSql,
                    "showTitle", "",
                    "showFields", showFields,
                    "showFilters", filters);
        } catch (Exception e) {
            log.error("getShow-error:", e);
        }
        return null;
    }

    /**
     * Flattens two levels of condition nesting into one list: a condition with an "inner_field"
     * JSON array contributes each element, and an element with its own "inner_field" contributes
     * its sub-elements. Unmatched fields are skipped, and any failure is logged and returns the
     * filters gathered so far.
     */
    public List<SearchFilter> getSearchFilters(ConditionVisitor conditionVisitor, Map<String, Field> logicalFieldMap) {
        List<SearchFilter> sqlFilters = new ArrayList<>();
        try {
            conditionVisitor.getConditions().forEach(c -> {
                if (c.get("inner_field") != null) {
                    // "inner_field" holds a JSON array text, so the nested conditions are parsed
                    // and read as JSONObjects.
                    JSONArray filters = JSONObject.parseObject(c.get("inner_field"), JSONArray.class);
                    filters.forEach(o -> {
                        JSONObject keys = (JSONObject) o;
                        if (keys.getString("inner_field") != null) {
                            // 嵌套条件
                            JSONArray subfilters = JSONObject.parseObject(keys.getString("inner_field"), JSONArray.class);
                            subfilters.forEach(subObject -> {
                                JSONObject subKeys = (JSONObject) subObject;
                                SearchFilter subSearchFilter = convertSearchFilter(subKeys, null, logicalFieldMap);
                                if (subSearchFilter != null) {
                                    sqlFilters.add(subSearchFilter);
                                }
                            });
                        } else {
                            SearchFilter searchFilter = convertSearchFilter(keys, null, logicalFieldMap);
                            if (searchFilter != null) {
                                sqlFilters.add(searchFilter);
                            }
                        }
                    });
                } else {
                    SearchFilter searchFilter = convertSearchFilter(null, c, logicalFieldMap);
                    if (searchFilter != null) {
                        sqlFilters.add(searchFilter);
                    }
                }
            });
        } catch (Exception e) {
            log.error("getSearchFilters-error:", e);
        }
        return sqlFilters;
    }

    /**
     * Exactly one of fieldKeys and fieldMapKeys is expected to be non-null. A field name missing
     * from the model is retried through DataModelUtil.getDateDesc, whose "fieldCode" and
     * "aggLevel" entries map a derived date column to its base field. The result is null when
     * neither lookup matches.
     */
    private SearchFilter convertSearchFilter(JSONObject fieldKeys, Map<String, String> fieldMapKeys, Map<String, Field> logicalFieldMap) {
        Field field = null;
        if (fieldMapKeys != null) {
            field = logicalFieldMap.get(fieldMapKeys.get("field_name"));
        } else {
            field = logicalFieldMap.get(fieldKeys.getString("field_name"));
        }

        Map<String, Object> fieldMap = null;
        if (field == null) {
            String fieldCode = fieldKeys != null ? fieldKeys.getString("field_name") : fieldMapKeys.get("field_name");
            fieldMap = DataModelUtil.getDateDesc(fieldCode);
            field = logicalFieldMap.get(fieldMap.get("fieldCode"));
        }
        if (field == null) {
            return null;
        }

        // The filter starts from the field's metadata; the operator and the single value wrapped
        // in a list come from the condition.
        SearchFilter searchFilter = SearchFilter.convertSearchFilter(field);
        if (fieldKeys != null) {
            searchFilter.setOp(fieldKeys.getString("op"));
            searchFilter.setValue(fieldKeys.getString("field_value") == null ? null :
                    Lists.newArrayList(fieldKeys.getString("field_value"))
            );
            // The aggregation level is set only when the field was resolved through the date
            // description; a direct match leaves it null.
            searchFilter.setQueryAggLevel(fieldMap != null ? (QueryAggLevel) fieldMap.get("aggLevel") : null);
        } else {
            searchFilter.setOp(fieldMapKeys.get("op"));
            searchFilter.setValue(fieldMapKeys.get("field_value") == null ? null :
                    Lists.newArrayList(fieldMapKeys.get("field_value"))
            );
            searchFilter.setQueryAggLevel(fieldMap != null ? (QueryAggLevel) fieldMap.get("aggLevel") : null);
        }
        return searchFilter;
    }

    /**
     * Mutates the model map in place: calculated columns are appended to the first logical table,
     * and each name not yet in logicalFieldMap gets a DECIMAL metric Field. Existing entries are
     * left unchanged. A "_proportion" suffix gets a percentage format, and "_proportion_v" copies
     * the base field's format, so "sales_proportion_v" copies the format of "sales" when that
     * field exists.
     */
    private void updateDataModel(Map<String, Object> dataModel, Map<String, Object> extendParams) {
        if (extendParams == null) {
            return;
        }
        List<LogicalColumn> calculateColumns = (List<LogicalColumn>) extendParams.get("calculateColumns");
        if (calculateColumns != null) {
            DataModel dataModelVo = (DataModel) dataModel.get("dataModel");
            List<LogicalColumn> logicalColumns = ((LogicalTable) dataModelVo.getLogicalTables().get(0)).getColumns();
            logicalColumns.addAll(calculateColumns);
            Map<String, Field> logicalFieldMap = (Map<String, Field>) dataModel.get("logicalFieldMap");
            for (LogicalColumn column : calculateColumns) {
                Field fieldNew = logicalFieldMap.get(column.getName());
                if (fieldNew == null) {
                    Field field = new Field();
                    field.setMetric(true);
                    field.setFieldType("DECIMAL");
                    field.setShowName(column.getAlias());
                    field.setFieldCode(column.getName());
                    //比率字段设置格式
                    if (column.getName().endsWith("_proportion")) {
                        field.setFormat("{-2}0.00%");
                    } else if (column.getName().endsWith("_proportion_v")) {
                        String replace = column.getName().replace("_proportion_v", "");
                        Field orgField = logicalFieldMap.get(replace);
                        if (orgField != null) {
                            field.setFormat(orgField.getFormat());
                        }
                    }
                    logicalFieldMap.put(column.getName(), field);
                }
            }
            log.info("executeQueryData: 新增计算字段，calculateColumns:{}", JSON.toJSONString(calculateColumns));
        }
    }

    /**
     * Stores the serialized result and query parameters under the trace ID, with type "agent" and
     * the current user. A failure is logged and yields a null ID, so the query result is still
     * returned.
     */
    private Long saveData(SearchData searchData, String logicalSql, String dsl, String agentId) {
        try {
            QueryDataParamVo dataParamVo = new QueryDataParamVo();
            dataParamVo.setLogicalSql(logicalSql);
            dataParamVo.setBizId(agentId);
            dataParamVo.setDsl(dsl);
            dataParamVo.setRequestId(RequestContext.get().getRequestId());
            return ChatDataMapper.insertSearchChatData(RequestContext.get().getTraceId(),
                    JSONObject.toJSONString(searchData), JSONObject.toJSONString(dataParamVo), "agent", RequestContext.get().getCurrUserId());
        } catch (Exception e) {
            log.error("saveData:error:", e);
        }
        return null;
    }

    /**
     * 根据查询SQL生成中文标题
     *
     * @param extendParams
     * @param logicalFieldMap 模型字段
     * @return 标题
     */
    public String getTitle(Map<String, Object> extendParams, Map<String, Field> logicalFieldMap) {
        StringBuilder title = new StringBuilder();
        try {
            Object targetSql = extendParams.get("targetSql");
            if (targetSql == null) {
                return "";
            }
            String sql = targetSql.toString();
            SqlParse slqParse = new SqlParse();
            SelectVisitor selectVisitor = new SelectVisitor();
            FieldVisitor fieldVisitor = new FieldVisitor();
            FormVisitor formVisitor = new FormVisitor();
            ConditionVisitor conditionVisitor = new ConditionVisitor();
            GroupByVisitor groupByVisitor = new GroupByVisitor();
            HavingVisitor havingVisitor = new HavingVisitor();
            OrderByVisitor orderByVisitor = new OrderByVisitor();
            LimitVisitor limitVisitor = new LimitVisitor();
            slqParse.parse(sql, selectVisitor, fieldVisitor, formVisitor, conditionVisitor, groupByVisitor, havingVisitor, orderByVisitor
                    , limitVisitor);

            String dateName = "日期";

            // Grouping by display name means a name shared by several fields uses only the first
            // field's metric flag.
            Map<String, List<Field>> fieldMap = logicalFieldMap.values().stream().collect(Collectors.groupingBy(Field::getShowName));
            List<String> metricFields = new ArrayList<>();
            fieldVisitor.getFields().forEach(field -> {
                String fieldName = field.get("field_name");
                // The "日期" column is left to the date filters and never counted as a metric.
                if (dateName.equals(fieldName)) {
                    return;
                }
                List<Field> fields = fieldMap.get(fieldName);
                if (fields == null) {
                    return;
                }
                if (fields.get(0).getMetric()) {
                    metricFields.add(fields.get(0).getShowName());
                }
            });

            List<Map<String, Object>> dateFilters = new ArrayList<>();
            List<Map<String, String>> dimFilters = new ArrayList<>();
            List<Map<String, String>> metFilters = new ArrayList<>();
            conditionVisitor.getConditions().forEach(condition -> {
                String fieldName = condition.get("field_name");
                if (dateName.equals(fieldName)) {
                    // Copied into a mutable Object-valued map so it has the same type as the
                    // date-description maps.
                    dateFilters.add(new HashMap(condition));
                    return;
                }
                List<Field> fields = fieldMap.get(fieldName);
                if (fields == null) {
                    //日期时间列处理
                    Map<String, Object> dateDescMap = DataModelUtil.getDateDesc(fieldName);
                    if (dateDescMap != null) {
                        dateDescMap.putAll(condition);
                        dateFilters.add(dateDescMap);
                    }
                    return;
                }
                if (fields.get(0).getMetric()) {
                    metFilters.add(condition);
                } else {
                    dimFilters.add(condition);
                }
            });
            String dateDesc = getTitleDateDesc(dateFilters);
            title.append(dateDesc);

            String dims = dimFilters.stream().map(map -> {
                String fieldValue = map.get("field_value");
                if ("EVERY".equalsIgnoreCase(fieldValue)) {
                    return "各" + map.get("field_name").replaceAll("维度", "");
                }
                return fieldValue;
            }).collect(Collectors.joining(","));
            title.append(dims);
            //指标名称
            title.append(String.join(",", metricFields));
        } catch (Exception e) {
            log.error("getTitle-error:", e);
        }
        return title.toString();
    }

    /**
     * Groups date conditions by aggregation level, using "" when none is present because
     * Collectors.groupingBy rejects null keys. A group with a QueryAggLevel joins its values with
     * "-" and adds the unit, so values A and B at MONTH give "A-B月"; a group without a level joins
     * its values with ",".
     */
    private String getTitleDateDesc(List<Map<String, Object>> dateFields) {
        if (CollectionUtils.isEmpty(dateFields)) {
            return "";
        }
        StringBuilder stringBuilder = new StringBuilder();
        Map<Object, List<Map<String, Object>>> dateFieldsMap = dateFields.stream().collect(Collectors.groupingBy(map -> {
            Object key = map.get("aggLevel");
            if (key == null) {
                return "";
            }
            return key;
        }));
        // Groups that have a level are ordered from coarse to fine through getDateOrder.
        dateFieldsMap.entrySet().stream().sorted(Comparator.comparing(objectListEntry -> getDateOrder(objectListEntry.getKey())))
                .forEach(objectListEntry -> {
                    if (objectListEntry.getKey() instanceof QueryAggLevel) {
                        //202311-202312月
                        stringBuilder.append(String.join("-", objectListEntry.getValue().stream().map(map -> map.get("field_value").toString())
                                .collect(Collectors.toList())));
                        stringBuilder.append(getDateDesc((QueryAggLevel) objectListEntry.getKey()));
                    } else {
                        //2023年,2024年
                        stringBuilder.append(String.join(",", objectListEntry.getValue().stream().map(map -> map.get("field_value").toString())
                                .collect(Collectors.toList())));
                    }
                });
        return stringBuilder.toString();
    }

    /**
     * Renders the display fields, filters and order-bys as readable SQL using display names;
     * filters are joined with AND. For example, fields 日期 and 销售额 with the filter 区域 = 华东, the
     * order 日期 DESC and limit 10 render as "SELECT 日期,销售额 FROM <model> WHERE 区域 = '华东' ORDER BY 日期
     * DESC LIMIT 10".
     */
    private String getSql(List<Field> showFields, List<SearchFilter> filters, List<Map<String, String>> orderBys, String limit, String tableName) {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT ");
        List<String> showName = showFields.stream().map(Field::getShowName).collect(Collectors.toList());
        sql.append(String.join(",", showName));
        sql.append(" FROM ");
        sql.append(tableName);
        sql.append(" WHERE ");
        List<String> filterName = filters.stream().map(filter -> {
            StringBuilder filterBuilder = new StringBuilder();
            // The value list of a "cbi_or_filters" entry holds SearchFilters; each one renders
            // with its first value, and they are joined with OR inside parentheses.
            if (filter.getFieldCode().equals("cbi_or_filters")) {
                List<Object> qFilterNests = filter.getValue();
                List<String> qFilterNestNames = qFilterNests.stream().map(o -> {
                    SearchFilter searchFilter = (SearchFilter) o;
                    StringBuilder orBuilder = new StringBuilder();
                    orBuilder.append(searchFilter.getFieldName());
                    orBuilder.append(" ");
                    orBuilder.append(searchFilter.getOp());
                    orBuilder.append(" '");
                    orBuilder.append(searchFilter.getValue().get(0).toString());
                    orBuilder.append("'");
                    return orBuilder.toString();
                }).collect(Collectors.toList());
                filterBuilder.append("( ");
                filterBuilder.append(String.join(" OR ", qFilterNestNames));
                filterBuilder.append(" )");
            } else {
                filterBuilder.append(filter.getFieldName());
                filterBuilder.append(" ");
                filterBuilder.append(filter.getOp());
                // Null checks take no value, so nothing follows the operator.
                if (filter.getOp().toUpperCase().contains("IS NULL")
                        || filter.getOp().toUpperCase().contains("IS NOT NULL")) {
                    //do nothing
                } else {
                    filterBuilder.append(" '");
                    String dateDesc = getDateDesc(filter.getQueryAggLevel());
                    // A single value gets the unit of its level, so V at MONTH becomes 'V月'.
                    // Several values, as with IN, become '(a,b)' with no unit but are still
                    // quoted.
                    String filterValue = filter.getValue().get(0).toString() + dateDesc;
                    if (filter.getValue().size() > 1) {
                        //in  or not in
                        filterValue = "(" + String.join(",", filter.getValue().stream().map(Object::toString).collect(Collectors.toList())) + ")";
                    }
                    // Clearing the level means the filters later returned in showFilters carry no
                    // aggregation level.
                    filter.setQueryAggLevel(null);
                    filterBuilder.append(filterValue);
                    filterBuilder.append("'");
                }
            }
            return filterBuilder.toString();
        }).collect(Collectors.toList());
        sql.append(String.join(" AND ", filterName));

        if (CollectionUtils.isNotEmpty(orderBys)) {
            List<String> orderByNames = orderBys.stream().map(orderBy -> {
                StringBuilder orderByBuilder = new StringBuilder();
                orderByBuilder.append(orderBy.get("field"));
                orderByBuilder.append(" ");
                orderByBuilder.append(orderBy.get("ordering"));
                return orderByBuilder.toString();
            }).collect(Collectors.toList());
            sql.append(" ORDER BY ");
            sql.append(String.join(",", orderByNames));
        }
        // A non-numeric limit throws here, and getShow turns that into a null result; zero or
        // negative limits are left out.
        if (limit != null && Integer.parseInt(limit) > 0) {
            sql.append(" LIMIT ").append(limit);
        }
        return sql.toString();
    }

    /**
     * Sort keys from coarse to fine, YEAR 1 through DAY 5; null and unlisted levels get 1000000 so
     * they sort last.
     */
    private Integer getDateOrder(Object queryAggLevel) {
        if (queryAggLevel == null) {
            return 1000000;
        }
        QueryAggLevel aggLevel = (QueryAggLevel) queryAggLevel;
        switch (aggLevel) {
            case DAY:
                return 5;
            case MONTH:
                return 4;
            case QUARTER:
                return 3;
            case HALF_YEAR:
                return 2;
            case YEAR:
                return 1;
            default:
        }
        return 1000000;
    }

    /**
     * A null level has no suffix; unlisted levels fall back to the day unit.
     */
    private String getDateDesc(QueryAggLevel queryAggLevel) {
        if (queryAggLevel == null) {
            return "";
        }
        switch (queryAggLevel) {
            case DAY:
                return "日";
            case MONTH:
                return "月";
            case QUARTER:
                return "季度";
            case HALF_YEAR:
                return "半年";
            case YEAR:
                return "年";
            default:
                return "日";
        }
    }

    /**
     * Replaces order-by codes with display names from the table's entry in allSourcefields; codes
     * that are not found keep their original text.
     */
    private void convertNameOrderBys(Map<String, Object> dataModelInfo, List<Map<String, String>> orderBys, String tableName) {
        Map<String, Map<String, Field>> allSourcefields = (Map<String, Map<String, Field>>) dataModelInfo.get("allSourcefields");
        Map<String, Field> allFieldsMap = allSourcefields.get(tableName);
        if (CollectionUtils.isNotEmpty(orderBys)) {
            orderBys.forEach(stringMap -> {
                Field field = allFieldsMap.get(stringMap.get("field"));
                if (field != null) {
                    stringMap.put("field", field.getShowName());
                }
            });
        }
    }

    /**
     * Maps select names to model fields, drops unknown names, and sorts DATE fields first, then
     * dimensions, then metrics; the sort is stable, so select order holds within each group.
     * fcbi_columndate gets its date format inside the comparator's key function, as a side effect
     * of sorting.
     */
    private List<Field> getShowFields(Map<String, Field> allFieldsMap, List<String> sqlFields, Map<String, Object> dataModel,
                                      QueryAggLevel queryAggLevel) {
        String dateFormat = getDateFormat(dataModel, queryAggLevel);
        return sqlFields.stream().map(allFieldsMap::get)
                .filter(Objects::nonNull)
                .sorted(Comparator.comparing((field) -> {
                    if ("fcbi_columndate".equals(field.getFieldCode())) {
                        field.setFormat(dateFormat);
                    }
                    if (field.getFieldType().equals("DATE")) {
                        return 0;
                    } else {
                        if (!field.getMetric()) {
                            return 1;
                        }
                        return 2;
                    }
                })).collect(Collectors.toList());
    }

    private String getDateFormat(Map<String, Object> dataModel, QueryAggLevel queryAggLevel) {
        // A non-blank aggDateFormat on the model overrides any level-based format; a null model
        // skips the lookup.
        String dateFormat = dataModel != null ? dataModel.getOrDefault("aggDateFormat", "").toString() : "";
        if (StringUtils.isNotBlank(dateFormat)) {
            return dateFormat;
        }
        // DAY gives yyyy-MM-dd, MONTH, QUARTER and HALF_YEAR give yyyy-MM, YEAR gives yyyy; a null
        // or unlisted level returns the empty string.
        if (queryAggLevel != null) {
            switch (queryAggLevel) {
                case DAY:
                    dateFormat = "yyyy-MM-dd";
                    break;
                case MONTH:
                    dateFormat = "yyyy-MM";
                    break;
                case QUARTER:
                    dateFormat = "yyyy-MM";
                    break;
                case HALF_YEAR:
                    dateFormat = "yyyy-MM";
                    break;
                case YEAR:
                    dateFormat = "yyyy";
                    break;
                default:
            }
        }
        return dateFormat;
    }

    /**
     * Reads each row by the column names written between SELECT and FROM, replaces nulls with
     * "N/A", and fills a null fcbi_columndate with the base date. Extended fields are copied when
     * the row has them. With no order clause, rows are sorted ascending by the text of
     * fcbi_columndate.
     */
    private List<Map<String, Object>> getDataList(DataSet resultDataSet, String sql, Map<String, String> extendFields,
                                                  String agentId, QueryAggLevel queryAggLevel) {

        // The text between the first uppercase "SELECT" and "FROM" is split on commas, so "SELECT
        // a, b FROM t" yields the column names a and b; 6 is the length of "SELECT".
        String showFieldsql = sql.substring(sql.indexOf("SELECT") + 6, sql.indexOf("FROM")).trim();
        List<String> sqlFields = Arrays.stream(showFieldsql.split(",")).map(String::trim).collect(Collectors.toList());
        // The row cap comes from cbi_agent_datalimit, defaulting to 1000; the check runs before
        // each add, so at most that many rows are kept.
        int count = Integer.parseInt(ChatBiConfig.getConfigValue("cbi_agent_datalimit", "1000"));
        List<Map<String, Object>> dataList = new ArrayList<>(8);
        Set<String> addFields = new HashSet<>(8);

        // Computed once per query, since every row with a null date gets the same fill value.
        String baseDate = getBaseDate(agentId, queryAggLevel);
        for (Row row : resultDataSet) {
            if (dataList.size() >= count) {
                break;
            }
            Map<String, Object> data = new HashMap<>(8);
            for (String field : sqlFields) {
                Object value = row.get(field);
                if ("fcbi_columndate".equals(field)) {
                    data.put(field, value == null ? baseDate : value);
                    continue;
                }
                data.put(field, value == null ? "N/A" : value);
            }
            // 处理扩展查询字段
            if (extendFields != null && !extendFields.isEmpty()) {
                for (Map.Entry<String, String> entry : extendFields.entrySet()) {
                    try {
                        // A row without the extended column throws; this is logged and only that
                        // column is skipped for that row.
                        Object value = row.get(entry.getValue());
                        data.put(entry.getValue(), value == null ? "N/A" : value);
                        addFields.add(entry.getValue());
                    } catch (Exception e) {
                        log.info("未找到扩展查询字段：{}", entry.getValue());
                    }
                }
            }
            dataList.add(data);
        }
        // The extended codes are added to the column list so the sort check below also sees
        // fcbi_columndate when it came only from extended fields.
        if (!addFields.isEmpty()) {
            sqlFields.addAll(addFields);
        }
        //排序 时间字段升序
        Boolean isHasOrder = sql.contains("order") || sql.contains("ORDER");
        if (!isHasOrder && CollectionUtils.isNotEmpty(dataList) && dataList.size() > 1 && sqlFields.contains("fcbi_columndate")) {
            // Compares the date values as strings, which orders zero-padded yyyy-MM-dd or yyyy-MM
            // text chronologically.
            dataList = dataList.stream().sorted(Comparator.comparing((stringObjectMap) ->
                    stringObjectMap.get("fcbi_columndate") != null ? stringObjectMap.get("fcbi_columndate").toString() : "", Comparator.nullsLast(String::compareTo))).collect(Collectors.toList());
        }
        return dataList;
    }

    /**
     * basedate_config is a JSON object keyed by agent ID with yyyy-MM-dd values; a missing entry
     * uses the current date. The date is formatted for the level without any model override, so
     * MONTH keeps only yyyy-MM. If parsing fails, the raw configured text is returned.
     */
    private String getBaseDate(String agentId, QueryAggLevel aggLevel) {
        String basedateConfig = ChatBiConfig.getConfigValue("basedate_config");
        String baseDate = StringUtils.isBlank(basedateConfig)? "" : JSONObject.parseObject(basedateConfig).getString(agentId);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        try{
            Date date = StringUtils.isNotEmpty(baseDate) ? simpleDateFormat.parse(baseDate) : new Date();
            String dateFormat = getDateFormat(null, aggLevel);
            simpleDateFormat = new SimpleDateFormat(dateFormat);
            baseDate = simpleDateFormat.format(date);
        }catch (ParseException e){
            //do nothing
        }
        return baseDate;
    }

    /**
     * Always throws. The message combines the cause's localized message and the serialized sqls;
     * "\\n" puts a backslash and n into the text, not a line break.
     */
    private void throwException(CBIErrorEnum cbiErrorEnum, Exception exception, Map<String, String> sqls) {
        throw new KDBizException(new ErrorCode(cbiErrorEnum.getErrorCode(),
                "error:" + exception.getLocalizedMessage() + "\\n 【" + JSONObject.toJSONString(sqls) + "】"));
    }

    @Override
    public JSONObject getDataModelJson(Long agentId) {
        // A fastjson round trip turns the DataModel into a generic JSONObject.
        return JSON.parseObject(JSONObject.toJSONString(getDataModel(agentId, "")));
    }

    @Override
    public DataModel getDataModel(Long agentId, String sql) {
        // Builds the full model map and returns only its "dataModel" entry.
        return (DataModel) getDataModelMap(agentId, sql).get("dataModel");
    }

    /**
     * Rebuilds allSourcefields from the map returned by AgentDataModelUtil into String source
     * names mapped to Field objects, converting each value through a JSON round trip, so later
     * code can cast the entries to Field.
     */
    @Override
    public Map<String, Object> getDataModelMap(Long agentId, String sql) {
        Map<String, Object> dataModelMap = AgentDataModelUtil.buildDataModel(agentId);
        Map<Object, Map<String, Object>> allSourcefields = (Map<Object, Map<String, Object>>) dataModelMap.get("allSourcefields");
        Map<String, Map<String, Field>> allSourceFields = new HashMap<>();
        allSourcefields.forEach((sourceName, fieldsMap) -> {
            Map<String, Field> fieldMap = new HashMap<>(fieldsMap.size());
            fieldsMap.forEach((fieldName, fieldValue) -> {
                Field field = fieldMap.put(fieldName, JSONObject.parseObject(JSON.toJSONString(fieldValue), Field.class));
            });
            allSourceFields.put(String.valueOf(sourceName), fieldMap);
        });
        dataModelMap.put("allSourcefields", allSourceFields);
        return dataModelMap;
    }

    /**
     * Wraps the SQL in single quotes for display in the sqls maps.
     */
    private String showSql(String sql) {
        return String.format("'%s'", sql);
    }

    /**
     * Logs the model's JSON in 5000-character chunks, so 12000 characters give three lines of
     * 5000, 5000 and 2000.
     */
    private void logDataModel(DataModel dataModel, Long agentId) {
        String jsonString = JSON.toJSONString(dataModel);
        int chunkSize = 5000;
        for (int i = 0; i < jsonString.length(); i += chunkSize) {
            int end = Math.min(jsonString.length(), i + chunkSize);
            String chunk = jsonString.substring(i, end);
            log.info("agentId:{} , logical_table:{} ", agentId, chunk);
        }
    }

    /**
     * A non-blank queryAgg takes precedence over the default, and the name is matched against the
     * enum constants ignoring case, so "quarter" yields QUARTER.
     */
    public static QueryAggLevel getQueryAggLevel(String queryAgg, String defaultAggLevel) {
        defaultAggLevel = StringUtils.isNotBlank(queryAgg) ? queryAgg : defaultAggLevel;
        // 遍历所有枚举常量进行匹配
        for (QueryAggLevel queryAggLevell : QueryAggLevel.values()) {
            // 忽略大小写比较（equalsIgnoreCase）
            if (queryAggLevell.name().equalsIgnoreCase(defaultAggLevel)) {
                return queryAggLevell;
            }
        }
        // Neither name matched any constant, for example a blank queryAgg with an unknown default,
        // so MONTH is used.
        return QueryAggLevel.MONTH;
    }

}
