/*
 * Manages a user's saved charts for an agent and re-runs their stored queries over a chosen date
 * range. User rows live in t_cbi_user_chart_collect and are always filtered by the current user.
 * System charts are built from configuration JSON by getSystemChartCollects and merged with user
 * rows in queryChartCollects. queryChartData and queryChartDataByFollowUp resolve a stored DSL and
 * logical SQL, then hand them to convertSql, which rewrites date predicates using the range from
 * getDateByDateType. They pick an aggregation level with getAgg and run the query through
 * AgentService. The follow-up path also rewrites the DSL with convertDsl and writes its results
 * back into the caller's map.
 */
package kd.ai.chatbi.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.sql.Timestamp;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Month;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.ai.chatbi.common.config.ChatBiConfig;
import kd.ai.chatbi.common.entity.SearchData;
import kd.ai.chatbi.common.enums.ChartDataTypeEnum;
import kd.ai.chatbi.common.enums.DateTypeEnum;
import kd.ai.chatbi.common.utils.ORMUtil;
import kd.ai.chatbi.common.utils.SQLUtil;
import kd.ai.chatbi.common.vo.ChartCollectVO;
import kd.ai.chatbi.common.vo.GenerateParamVO;
import kd.ai.chatbi.dslengine.utils.MetricExtractorUtil;
import kd.ai.chatbi.handler.chart.DataToChartFactory;
import kd.ai.chatbi.service.agent.AgentService;
import kd.ai.chatbi.service.dslengine.DslHandler;
import kd.ai.chatbi.servicehelper.ServiceFactory;
import kd.ai.chatbi.sqlengine.api.QueryAggLevel;
import kd.ai.chatbi.sqlengine.datamodel.DataModel;
import kd.ai.chatbi.sqlengine.datamodel.LogicalColumn;
import kd.ai.chatbi.sqlengine.datamodel.LogicalTable;
import kd.ai.chatbi.sqlengine.sql.QueryUtil;
import kd.ai.chatbi.sqlengine.sql.SqlFormatter;
import kd.ai.chatbi.sqlengine.sql.parser.SqlParser;
import kd.ai.chatbi.sqlengine.sql.tree.ComparisonExpression;
import kd.ai.chatbi.sqlengine.sql.tree.Expression;
import kd.ai.chatbi.sqlengine.sql.tree.FunctionCall;
import kd.ai.chatbi.sqlengine.sql.tree.Identifier;
import kd.ai.chatbi.sqlengine.sql.tree.LogicalExpression;
import kd.ai.chatbi.sqlengine.sql.tree.NodeLocation;
import kd.ai.chatbi.sqlengine.sql.tree.Query;
import kd.ai.chatbi.sqlengine.sql.tree.QuerySpecification;
import kd.ai.chatbi.sqlengine.sql.tree.Relation;
import kd.ai.chatbi.sqlengine.sql.tree.SampledRelation;
import kd.ai.chatbi.sqlengine.sql.tree.Statement;
import kd.ai.chatbi.sqlengine.sql.tree.StringLiteral;
import kd.ai.chatbi.sqlengine.sql.tree.Table;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

public class ChartCollectService {

    private Log log = LogFactory.getLog(ChartCollectService.class);

    /**
     * Matches one date clause inside a DSL FILTER section: the word 日期, an optional bracketed
     * qualifier such as [半年], one or more of = < >, then a quoted literal or a KC_ call up to its
     * first closing parenthesis. It also takes a trailing AND/OR so that removing the clause keeps
     * the rest joined. For example, "日期 = KC_PastMonth(1) AND r = 'E'" is reduced to "r = 'E'".
     * The (?i) flag makes AND, OR and KC_ case-insensitive.
     */
    private static final Pattern DSL_DATE_PATTERN = Pattern.compile("(?i)日期(?:\\[[^\\]]*\\])?\\s*[=<>]+\\s*(?:'[^']*'|KC_\\w+\\(.*?\\))\\s*(?:(AND|OR)\\s+)?");

    /**
     * 新增收藏图表
     */
    public Long insertChartCollect(ChartCollectVO chartCollectVO) {

        // 校验智能体
        List<QFilter> qFilters = new ArrayList<>(4);
        // The bizId is the agent id; Long.parseLong throws NumberFormatException for a null or
        // non-numeric value before any query runs.
        qFilters.add(new QFilter("id", "=", Long.parseLong(chartCollectVO.getBizId())));
        DynamicObject agentInfo = ORMUtil.queryOne("cbi_agent_base", "name", qFilters, true);
        if (null == agentInfo) {
            throw new KDBizException("智能体不存在");
        }

        // 校验数据
        Map<String, Object> chatData = SQLUtil.queryDataOne("SELECT fparams, ftype FROM t_cbi_chat_data WHERE fid=? and fuserid = ?",
                Arrays.asList("fparams", "ftype"), new Object[]{Long.parseLong(chartCollectVO.getDataId()),
                        RequestContext.get().getCurrUserId()});
        // The chat data lookup is restricted to the current user, so a row that is missing and a
        // row that belongs to someone else both end in the same 数据不存在 error.
        if (null == chatData) {
            throw new KDBizException("数据不存在");
        }
        String params = (String) chatData.get("fparams");
        if (null == params) {
            throw new KDBizException("数据不存在");
        }

        // fparams is JSON holding the DSL and logical SQL of the chat answer. Both are copied into
        // the new row, so a later re-run by collect id reads fdsl and fsql from the row itself and
        // does not go back to the chat data.
        JSONObject paramJson = JSONObject.parseObject(params);
        String dsl = paramJson.getString("dsl");
        String logicalSql = paramJson.getString("logicalSql");
        Long id = ID.genLongId();
        // Values are added strictly in the column order of insertSql below, 14 in total; adding or
        // moving a column means changing both together.
        List<Object> insertParams = new ArrayList<>(16);
        insertParams.add(id);
        insertParams.add(Long.parseLong(chartCollectVO.getBizId()));
        insertParams.add(RequestContext.get().getCurrUserId());
        insertParams.add(Long.parseLong(chartCollectVO.getDataId()));
        insertParams.add(chartCollectVO.getChartType());
        insertParams.add(chartCollectVO.getTitle());
        insertParams.add(chartCollectVO.getDateType());
        // Explicit start and end dates are stored only for the Other date type. Every other type
        // stores "{}", and its range is computed from today each time the chart is queried.
        JSONObject condition = new JSONObject();
        if (DateTypeEnum.Other.name().equals(chartCollectVO.getDateType())) {
            condition.put("startDate", chartCollectVO.getStartDate());
            condition.put("endDate", chartCollectVO.getEndDate());
        }
        insertParams.add(condition.toJSONString());
        // fsystem is written as 0 here. queryChartCollects treats only the value "1" as a
        // system-chart override.
        insertParams.add(0);
        insertParams.add(dsl);
        insertParams.add(logicalSql);
        insertParams.add(1);
        insertParams.add(java.sql.Timestamp.valueOf(LocalDateTime.now()));
        insertParams.add(java.sql.Timestamp.valueOf(LocalDateTime.now()));
        String insertSql = "INSERT INTO t_cbi_user_chart_collect (fid, fbizid, fuserid, fdataid, fcharttype, ftitle,fdatetype,fcondition, fsystem, fdsl, fsql, fseq, fcreatetime, fmodifytime) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        // The id is generated before the insert and returned, so the caller gets the key without
        // reading the row back.
        SQLUtil.execute(insertSql, insertParams.toArray());

        return id;
    }

    /**
     * Each id is deleted in its own statement, scoped to the current user, so ids owned by others
     * are left untouched. The method returns true whatever the number of rows removed, and an
     * empty list runs no SQL.
     */
    public boolean deleteChartCollect(List<Long> ids) {

        for (Long id : ids) {
            String sql = "delete from t_cbi_user_chart_collect where fid = ? and fuserid = ?";
            List<Object> params = new ArrayList<>(4);
            params.add(id);
            params.add(RequestContext.get().getCurrUserId());
            SQLUtil.execute(sql, params.toArray());
        }
        return true;
    }

    /**
     * Only the title, chart type, date type and condition change. fdsl, fsql and both timestamps
     * keep their stored values. Parameter order matches the placeholders of the UPDATE statement,
     * with the id and user id last for the WHERE clause.
     */
    public boolean updateChartCollect(ChartCollectVO chartCollectVO) {

        List<Object> params = new ArrayList<>(8);
        params.add(chartCollectVO.getTitle());
        params.add(chartCollectVO.getChartType());
        params.add(chartCollectVO.getDateType());
        // As on insert, leaving the Other date type replaces any stored dates with "{}".
        JSONObject condition = new JSONObject();
        if (DateTypeEnum.Other.name().equals(chartCollectVO.getDateType())) {
            condition.put("startDate", chartCollectVO.getStartDate());
            condition.put("endDate", chartCollectVO.getEndDate());
        }
        params.add(condition.toJSONString());
        params.add(Long.parseLong(chartCollectVO.getId()));
        params.add(RequestContext.get().getCurrUserId());
        String sql = "UPDATE t_cbi_user_chart_collect SET ftitle=?,fcharttype=?,fdatetype=?,fcondition=? WHERE fid=? and fuserid = ?";
        return SQLUtil.execute(sql, params.toArray());
    }

    /**
     * Returns system charts first, in configuration order, then the user's own rows, newest first.
     * A user row with fsystem "1" is not listed separately: it overlays the matching system chart.
     */
    public List<ChartCollectVO> queryChartCollects(String bizId) {

        // 查询系统配置的收藏图表
        List<ChartCollectVO> sysChartCollects = getSystemChartCollects(bizId);

        List<ChartCollectVO> userChartCollects = new ArrayList<>(8);
        String sql = "SELECT fid, fbizid, fdataid, fcharttype, ftitle, fcondition, fsystem, fcreatetime, fmodifytime, " +
                "fsystemid, fdatetype FROM t_cbi_user_chart_collect where fuserid = ? and fbizId = ? order by fcreatetime desc";
        List<Map<String, Object>> maps = SQLUtil.queryData(sql, Arrays.asList("fid", "fbizid", "fdataid", "fcharttype",
                        "ftitle", "fcondition", "fsystem", "fcreatetime", "fmodifytime", "fsystemid", "fdatetype"),
                new Object[]{RequestContext.get().getCurrUserId(), Long.parseLong(bizId)});
        if (CollectionUtils.isNotEmpty(maps)) {
            for (Map<String, Object> map : maps) {
                // The id is taken as a string so it can replace a system chart's config id in the
                // overlay branch below.
                String id = String.valueOf(map.get("fid"));
                String system = (String) map.get("fsystem");
                Long systemId = (Long) map.get("fsystemid");
                String title = (String) map.get("ftitle");
                String chartType = (String) map.get("fcharttype");
                String dateType = (String) map.get("fdatetype");
                String condition = (String) map.get("fcondition");
                // An override row points at a system chart through fsystemid. When no configured
                // system chart has that id, the row is dropped from the result.
                if ("1".equals(system)) {
                    // 系统配置的收藏图表
                    ChartCollectVO chartCollectVO = sysChartCollects.stream()
                            .filter(s -> Long.parseLong(s.getId()) == systemId)
                            .findFirst()
                            .orElse(null);
                    if (null != chartCollectVO) {
                        // systemId has to be copied before setId, because setId overwrites the
                        // config id with the user row's id. The VO is changed in place, so the
                        // entry already in sysChartCollects now carries the user's title, chart
                        // type, date type and dates.
                        chartCollectVO.setSystemId(chartCollectVO.getId());
                        chartCollectVO.setId(id);
                        chartCollectVO.setTitle(title);
                        chartCollectVO.setChartType(chartType);
                        chartCollectVO.setDateType(dateType);
                        // A stored "{}" is non-empty, so it is parsed and both dates become null,
                        // because the keys are absent.
                        if (StringUtils.isNotEmpty(condition)) {
                            JSONObject cd = JSONObject.parseObject(condition);
                            chartCollectVO.setStartDate(cd.getString("startDate"));
                            chartCollectVO.setEndDate(cd.getString("endDate"));
                        }

                    }
                } else {
                    // 用户收藏的图表
                    ChartCollectVO chartCollectVO = new ChartCollectVO();
                    chartCollectVO.setId(map.get("fid").toString());
                    chartCollectVO.setBizId(map.get("fbizid").toString());
                    chartCollectVO.setDataId(map.get("fdataid").toString());
                    chartCollectVO.setChartType(chartType);
                    chartCollectVO.setTitle(map.get("ftitle").toString());
                    chartCollectVO.setDateType(dateType);
                    // Plain user favourites are marked "0" so the client can tell them apart from
                    // system entries.
                    chartCollectVO.setSystem("0");
                    if (StringUtils.isNotEmpty(condition)) {
                        JSONObject cd = JSONObject.parseObject(condition);
                        chartCollectVO.setStartDate(cd.getString("startDate"));
                        chartCollectVO.setEndDate(cd.getString("endDate"));
                    }
                    // Both timestamps are rendered as text in yyyy-MM-dd HH:mm:ss form.
                    chartCollectVO.setCreateTime(((java.sql.Timestamp) map.get("fcreatetime")).toLocalDateTime().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                    chartCollectVO.setModifyTime(((java.sql.Timestamp) map.get("fmodifytime")).toLocalDateTime().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                    userChartCollects.add(chartCollectVO);
                }
            }
        }
        List<ChartCollectVO> allChartCollects = new ArrayList<>(8);
        allChartCollects.addAll(sysChartCollects);
        allChartCollects.addAll(userChartCollects);

        // 获取智能体的最小时间粒度
        if (CollectionUtils.isNotEmpty(allChartCollects)) {
            // The aggregation query depends only on bizId, so every entry receives the same value,
            // and it stays unset when the agent's data model has no aggregation config row.
            for (ChartCollectVO chartCollectVO : allChartCollects) {
                Long agentId = Long.parseLong(bizId);
                Map<String, Object> aggrDateConfig = SQLUtil.queryDataOne("select a.faggregationdatetype from t_cbi_aggr_date_config a inner join " +
                        "t_cbi_agent_base b on b.fdatamodel = a.fdatamodelid where b.fid = ?", Collections.singletonList("faggregationdatetype"), new Object[]{agentId});
                if (null != aggrDateConfig) {
                    String aggDateType = (String) aggrDateConfig.getOrDefault("faggregationdatetype", null);
                    chartCollectVO.setAggDateType(aggDateType);
                }
                // The stored SQL and DSL are cleared so query text is not sent back with the list,
                // and bizId is set to the requested agent for all entries, system and user alike.
                chartCollectVO.setSql(null);
                chartCollectVO.setDsl(null);
                chartCollectVO.setBizId(bizId);
            }
        }

        return allChartCollects;
    }

    /**
     * Picks the query source in a fixed priority: a dataId (chat data) wins over an id (user
     * collect row), which wins over a systemId (configured chart). With none of them set, the
     * method throws.
     */
    public JSONObject queryChartData(ChartCollectVO chartCollectVO) {

        String bizId = chartCollectVO.getBizId();
        String chatDsl, queryDsl;
        if (StringUtils.isNotEmpty(chartCollectVO.getDataId())) {
            // 校验数据
            Map<String, Object> chatData = SQLUtil.queryDataOne("SELECT fparams, ftype FROM t_cbi_chat_data WHERE fid=? and fuserid = ?",
                    Arrays.asList("fparams", "ftype"), new Object[]{Long.parseLong(chartCollectVO.getDataId()),
                            RequestContext.get().getCurrUserId()});
            if (null == chatData) {
                throw new KDBizException("数据不存在");
            }
            String params = (String) chatData.get("fparams");
            if (null == params) {
                throw new KDBizException("数据不存在");
            }
            JSONObject paramJson = JSONObject.parseObject(params);
            chatDsl = paramJson.getString("dsl");
            queryDsl = paramJson.getString("logicalSql");
        }
        // 用户收藏
        else if (StringUtils.isNotEmpty(chartCollectVO.getId())) {
            String sql = "SELECT fbizid, fdataid, fcharttype, fcondition, fdatetype, fsql, fdsl FROM t_cbi_user_chart_collect where fid = ? and fuserid = ? order by fcreatetime desc";
            Map<String, Object> map = SQLUtil.queryDataOne(sql, Arrays.asList("fbizid", "fdataid", "fcharttype",
                            "fcondition", "fdatetype", "fsql", "fdsl"),
                    new Object[]{Long.parseLong(chartCollectVO.getId()),
                            RequestContext.get().getCurrUserId()});
            if (null == map) {
                throw new KDBizException("收藏图表不存在");
            }
            // For a stored favourite, the agent comes from the row, not from the request.
            bizId = map.get("fbizid").toString();
            chatDsl = (String) map.get("fdsl");
            queryDsl = (String) map.get("fsql");
        }
        // 系统配置的收藏图表
        else if (StringUtils.isNotEmpty(chartCollectVO.getSystemId())) {
            // System charts are looked up under the request's bizId and matched by exact string
            // equality of ids.
            List<ChartCollectVO> sysChartCollects = getSystemChartCollects(chartCollectVO.getBizId());
            ChartCollectVO sysChartCollect = sysChartCollects.stream()
                    .filter(s -> s.getId().equals(chartCollectVO.getSystemId()))
                    .findFirst()
                    .orElse(null);
            if (null == sysChartCollect) {
                throw new KDBizException("收藏图表不存在");
            }
            bizId = sysChartCollect.getBizId();
            chatDsl = sysChartCollect.getDsl();
            queryDsl = sysChartCollect.getSql();
        } else {
            throw new KDBizException("数据不存在");
        }

        AgentService agentService = (AgentService) ServiceFactory.getService("AgentService");
        Map<String, Object> dataModelMap = agentService.getDataModelMap(Long.parseLong(bizId), "");
        DataModel dataModel = (DataModel) dataModelMap.get("dataModel");
        // The data model is required because convertSql resolves column types through it to find
        // date columns.
        if (null == dataModel) {
            throw new KDBizException("数据模型不存在");
        }
        String aggregationDateType = (String) dataModelMap.get("aggregationDateType");
        // The request's date type decides the new range; its startDate and endDate are used only
        // when that type is Other.
        queryDsl = convertSql(chartCollectVO.getDateType(), queryDsl, dataModel, chartCollectVO.getStartDate(), chartCollectVO.getEndDate());
        log.info("ChartCollectService.queryChartData 转换后的queryDsl：{}", queryDsl);

        // 根据dsl、日期类型和智能体的时间粒度确定agg
        String agg = getAgg(chartCollectVO.getDateType(), aggregationDateType, chatDsl);
        // The rewritten SQL runs for the resolved agent at aggregation level agg. A failure here
        // propagates to the caller, unlike in the follow-up path.
        SearchData searchData = agentService.executeQueryData(queryDsl, bizId, true, null, null, agg);
        GenerateParamVO paramDto = new GenerateParamVO();
        paramDto.setChartData(Lists.newArrayList(searchData));
        paramDto.setDataType(ChartDataTypeEnum.BI.getCode());
        paramDto.setReturnCosmic(false);
        // The single result set is turned into BI chart JSON by the BI chart handler, with
        // returnCosmic disabled, and the handler's string is parsed back into a JSONObject.
        String result = DataToChartFactory.getHandler(ChartDataTypeEnum.BI).buildChart(paramDto);
        return JSONObject.parseObject(result);
    }

    /**
     * 查询追问的图表
     */
    public void queryChartDataByFollowUp(Map<String, Object> chatExtend) {

        // Reads collectId, collectDateType, collectSystem and agent_id from chatExtend, and on
        // completion writes lastDsl and lastSearchData back into the same map. It returns quietly,
        // leaving the map unchanged, when an id is missing, the collect is not found or the data
        // model is absent. A failed query still writes lastDsl, with lastSearchData set to null.
        long startTime = System.currentTimeMillis();
        String collectId = (String) chatExtend.get("collectId");
        String dateType = (String) chatExtend.get("collectDateType");
        String system = (String) chatExtend.get("collectSystem");
        String bizId = (String) chatExtend.get("agent_id");
        if (null == collectId || null == bizId) {
            return;
        }
        log.info("ChartCollectService.queryChartDataByFollowUp 追问查数开始，collectId:{},dateType:{},system:{},bizId:{},",
                collectId, dateType, system, bizId);

        String queryDsl, chatDsl;
        String startDate = null, endDate = null;
        // 用户收藏
        if (!"1".equals(system)) {
            // Any system value other than "1", including null, is treated as a user row. Unlike
            // queryChartData, the Other range here comes from the row's stored condition, not from
            // the request.
            String sql = "SELECT fbizid, fdataid, fcharttype, fcondition, fdatetype, fsql, fdsl FROM t_cbi_user_chart_collect where fid = ? and fuserid = ? order by fcreatetime desc";
            Map<String, Object> map = SQLUtil.queryDataOne(sql, Arrays.asList("fbizid", "fdataid", "fcharttype",
                            "fcondition", "fdatetype", "fsql", "fdsl"),
                    new Object[]{Long.parseLong(collectId),
                            RequestContext.get().getCurrUserId()});
            if (null == map) {
                return;
            }
            queryDsl = (String) map.get("fsql");
            chatDsl = (String) map.get("fdsl");
            String condition = (String) map.get("fcondition");
            if (StringUtils.isNotEmpty(condition)) {
                JSONObject cd = JSONObject.parseObject(condition);
                startDate = cd.getString("startDate");
                endDate = cd.getString("endDate");
            }
        }
        // 系统配置的收藏图表
        else {
            List<ChartCollectVO> sysChartCollects = getSystemChartCollects(bizId);
            ChartCollectVO sysChartCollect = sysChartCollects.stream()
                    .filter(s -> s.getId().equals(collectId))
                    .findFirst()
                    .orElse(null);
            if (null == sysChartCollect) {
                return;
            }
            bizId = sysChartCollect.getBizId();
            queryDsl = sysChartCollect.getSql();
            chatDsl = sysChartCollect.getDsl();
            // For a system chart, the dates come from its configuration entry.
            startDate = sysChartCollect.getStartDate();
            endDate = sysChartCollect.getEndDate();
        }

        AgentService agentService = (AgentService) ServiceFactory.getService("AgentService");
        Map<String, Object> dataModelMap = agentService.getDataModelMap(Long.parseLong(bizId), "");
        DataModel dataModel = (DataModel) dataModelMap.get("dataModel");
        if (null == dataModel) {
            return;
        }
        String aggregationDateType = (String) dataModelMap.get("aggregationDateType");
        queryDsl = convertSql(dateType, queryDsl, dataModel, startDate, endDate);

        // The chat DSL gets the same date window as the SQL, so a follow-up question builds on the
        // range the data was fetched for.
        String lastDsl = convertDsl(chatDsl, dateType);
        log.info("ChartCollectService.queryChartDataByFollowUp 转换后的lastDsl:{}， queryDsl：{}", lastDsl, queryDsl);

        // The original DSL is passed because convertDsl keeps the AGGREGATE part unchanged, so
        // both give the same level.
        String agg = getAgg(dateType, aggregationDateType, chatDsl);
        SearchData searchData = null;
        // Query errors are logged and swallowed so the follow-up conversation can go on without
        // data.
        try {
            searchData = agentService.executeQueryData(queryDsl, bizId, true, null, null, agg);
        } catch (Exception e) {
            log.error("ChartCollectService.queryChartDataByFollowUp 查数失败，", e);
        }

        chatExtend.put("lastDsl", lastDsl);
        // The result is stored as fastjson text, or null when the query failed or returned
        // nothing.
        chatExtend.put("lastSearchData", Optional.ofNullable(searchData).map(JSON::toJSONString).orElse(null));

        log.info("ChartCollectService.queryChartDataByFollowUp 查数耗时：{}ms", System.currentTimeMillis() - startTime);
    }

    /**
     * An explicit level in the DSL wins. Otherwise the level comes from the date type, sometimes
     * coarsened by the model's default: year types give YEAR. Half-year and quarter types give
     * HALF_YEAR and QUARTER, or YEAR when the default is YEAR. CurrentWeek gives DAY or YEAR when
     * the default is one of those, else MONTH. CurrentDay gives DAY, and every other type gives
     * MONTH. For example, CurrentQuarter with default "YEAR" and no AGGREGATE yields YEAR.
     */
    private String getAgg(String dateType, String defaultAgg, String chatDsl) {

        String agg = QueryAggLevel.MONTH.name();
        // 根据chatDsl，获取agg
        String[] tokens = chatDsl.trim().split("\\s+");
        List<String> tokenList = new ArrayList<>(Arrays.asList(tokens));
        int aggregateIndex = tokenList.indexOf("AGGREGATE");
        // The explicit level is used only when a token follows AGGREGATE and it is not another DSL
        // keyword. All tokens after AGGREGATE go to the parser.
        if (aggregateIndex != -1 && (aggregateIndex + 1) < tokenList.size() &&
                !DslHandler.isKeyword(tokenList.get(aggregateIndex + 1))) {
            agg = MetricExtractorUtil.parseQueryAggLevel(tokenList.subList(aggregateIndex + 1, tokenList.size()));
            log.info("ChartCollectService.getAgg chatDsl has agg:{}", agg);
            return agg;
        }

        if (DateTypeEnum.CurrentYear.name().equals(dateType) ||
                DateTypeEnum.LastYear.name().equals(dateType)) {
            agg = QueryAggLevel.YEAR.name();
        } else if (DateTypeEnum.CurrentHalfYear.name().equals(dateType) ||
                DateTypeEnum.HalfYear1.name().equals(dateType) ||
                DateTypeEnum.HalfYear2.name().equals(dateType)) {
            if ("YEAR".equals(defaultAgg)) {
                agg = QueryAggLevel.YEAR.name();
            } else {
                agg = QueryAggLevel.HALF_YEAR.name();
            }
        } else if (DateTypeEnum.CurrentQuarter.name().equals(dateType) ||
                DateTypeEnum.LastQuarter.name().equals(dateType)) {
            if ("YEAR".equals(defaultAgg)) {
                agg = QueryAggLevel.YEAR.name();
            } else {
                agg = QueryAggLevel.QUARTER.name();
            }
        } else if (DateTypeEnum.CurrentWeek.name().equals(dateType)) {
            if ("DAY".equals(defaultAgg)) {
                agg = QueryAggLevel.DAY.name();
            } else if ("YEAR".equals(defaultAgg)) {
                agg = QueryAggLevel.YEAR.name();
            }
        } else if (DateTypeEnum.CurrentDay.name().equals(dateType)) {
            agg = QueryAggLevel.DAY.name();
        }

        log.info("ChartCollectService.getAgg agg:{}", agg);
        return agg;
    }

    /**
     * Parses the logical SQL and rewrites date predicates in the top-level WHERE to the range of
     * dateType. The SQL text comes back unchanged when there is no FROM or no WHERE. The casts
     * expect a plain query whose FROM is a sampled relation around a single table, and other
     * shapes throw ClassCastException.
     */
    private String convertSql(String dateType, String queryDataSql, DataModel dataModel, String startDate, String endDate) {

        SqlParser parser = new SqlParser();
        Statement statement = parser.createStatement(queryDataSql);
        Query query = (Query) statement;
        QuerySpecification queryBody = (QuerySpecification) query.getQueryBody();
        SampledRelation from = (SampledRelation) queryBody.getFrom().orElse(null);
        if (null == from) {
            return queryDataSql;
        }
        String tableName = ((Table) from.getRelation()).getName().toString();
        Expression where = queryBody.getWhere().orElse(null);
        if (null == where) {
            return queryDataSql;
        }
        // 转换后的where
        List<Expression> terms;
        LogicalExpression.Operator op;
        // Only one level of AND/OR is flattened. A nested logical group is not a
        // ComparisonExpression, so it is kept as is, and a single predicate is wrapped as a
        // one-term AND.
        if (where instanceof LogicalExpression) {
            LogicalExpression logicalExpression = (LogicalExpression) where;
            terms = logicalExpression.getTerms();
            op = logicalExpression.getOperator();
        } else {
            terms = new ArrayList<>(1);
            terms.add(where);
            op = LogicalExpression.Operator.AND;
        }

        List<Expression> newTerms = new ArrayList<>(4);
        // The range is computed once, before the loop, so an unknown date type throws even when
        // the query has no date column.
        LocalDate[] dates = getDateByDateType(dateType, startDate, endDate);
        for (Expression child : terms) {
            boolean skip = false;
            if (child instanceof ComparisonExpression) {
                ComparisonExpression comparisonExpression = (ComparisonExpression) child;
                // 功能表达式或者标识符
                Expression left = comparisonExpression.getLeft();
                ComparisonExpression.Operator operator = comparisonExpression.getOperator();
                String fieldName = null;
                if (left instanceof FunctionCall) {
                    // For a function call, the column is taken from its first argument, which must
                    // be an identifier.
                    fieldName = ((Identifier) ((FunctionCall) left).getArguments().get(0)).getValue();
                } else if (left instanceof Identifier) {
                    fieldName = ((Identifier) left).getValue();
                } else {
                    log.error("ChartCollectService.convertSql sql转换异常,{}", left.getClass());
                }
                // 判断字段是否是日期字段
                LogicalColumn column = dataModel.getLogicalTable(tableName).getColumn(fieldName);
                if (null != column && "DATE".equals(column.getType())) {
                    String start = dates[0].format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
                    String endTime = dates[1].format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
                    StringLiteral startRight = new StringLiteral(start);
                    StringLiteral endRight = new StringLiteral(endTime);
                    // Equality becomes an inclusive range. With CurrentMonth in a 30-day month, d
                    // = 'x' turns into d >= the 1st and d <= the 30th of this month, so the
                    // original literal is discarded.
                    if (operator == ComparisonExpression.Operator.EQUAL) {
                        // 转成大于等于和小于等于
                        Identifier identifier = new Identifier(fieldName);
                        newTerms.add(new ComparisonExpression(ComparisonExpression.Operator.GREATER_THAN_OR_EQUAL, identifier, startRight));
                        newTerms.add(new ComparisonExpression(ComparisonExpression.Operator.LESS_THAN_OR_EQUAL, identifier, endRight));
                    } else if (operator == ComparisonExpression.Operator.GREATER_THAN || operator == ComparisonExpression.Operator.GREATER_THAN_OR_EQUAL) {
                        Identifier identifier = new Identifier(fieldName);
                        newTerms.add(new ComparisonExpression(ComparisonExpression.Operator.GREATER_THAN_OR_EQUAL, identifier, startRight));
                    } else if (operator == ComparisonExpression.Operator.LESS_THAN || operator == ComparisonExpression.Operator.LESS_THAN_OR_EQUAL) {
                        Identifier identifier = new Identifier(fieldName);
                        newTerms.add(new ComparisonExpression(ComparisonExpression.Operator.LESS_THAN_OR_EQUAL, identifier, endRight));
                    } else {
                        skip = true;
                    }
                } else {
                    skip = true;
                }
            } else {
                skip = true;
            }
            // Kept terms stay in their original position, so the new term list follows the order
            // of the old WHERE.
            if (skip) {
                newTerms.add(child);
            }
        }
        // The new WHERE keeps the original operator and source location. SELECT, FROM, GROUP BY,
        // HAVING, ORDER BY, OFFSET and LIMIT are reused unchanged.
        LogicalExpression newWhereExpression = new LogicalExpression((NodeLocation) where.getLocation().orElse(null), op, newTerms);
        Query newQuery = QueryUtil.simpleQuery(queryBody.getSelect(), (Relation) queryBody.getFrom().orElse(null), Optional.of(newWhereExpression), queryBody.getGroupBy(), queryBody.getHaving(), queryBody.getOrderBy(), queryBody.getOffset(), queryBody.getLimit());
        queryDataSql = SqlFormatter.formatSql(newQuery);

        // These text rewrites act on the whole formatted SQL. For year types, each ", name_mom",
        // ", name_mom_delta" or ", name_mom_v" is removed, so "SELECT a, s_mom_v FROM t" becomes
        // "SELECT a FROM t". Half-year types rename _mom to _hoh, quarter types rename it to _qoq,
        // and all other types leave it.
        if (DateTypeEnum.CurrentYear.name().equals(dateType) ||
                DateTypeEnum.LastYear.name().equals(dateType)) {
            // 去掉select 后的_mom字段
            queryDataSql = queryDataSql.replaceAll(",\\s*\\w+_mom(_delta|_v)?", "");
        } else if (DateTypeEnum.CurrentHalfYear.name().equals(dateType) ||
                DateTypeEnum.HalfYear1.name().equals(dateType) ||
                DateTypeEnum.HalfYear2.name().equals(dateType)) {
            queryDataSql = queryDataSql.replaceAll("_mom", "_hoh");
        } else if (DateTypeEnum.CurrentQuarter.name().equals(dateType) ||
                DateTypeEnum.LastQuarter.name().equals(dateType)) {
            queryDataSql = queryDataSql.replaceAll("_mom", "_qoq");
        }

        return queryDataSql;
    }

    /**
     * Returns an inclusive [start, end] pair relative to today's date in the JVM default time
     * zone. An unknown type throws IllegalArgumentException, and Other parses its two arguments as
     * ISO yyyy-MM-dd dates.
     */
    private LocalDate[] getDateByDateType(String dateType, String start, String end) {
        LocalDate now = LocalDate.now();
        LocalDate startDate = null;
        LocalDate endDate = null;

        DateTypeEnum dateTypeEnum = DateTypeEnum.getDateTypeEnum(dateType);
        if (null == dateTypeEnum) {
            throw new IllegalArgumentException("Invalid date type: " + dateType);
        }
        switch (dateTypeEnum) {
            case CurrentDay:
                startDate = now;
                endDate = now;
                break;

            case CurrentMonth:
                startDate = now.withDayOfMonth(1);
                endDate = now.withDayOfMonth(now.lengthOfMonth());
                break;

            case LastMonth:
                LocalDate lastMonth = now.minusMonths(1);
                startDate = lastMonth.withDayOfMonth(1);
                endDate = lastMonth.withDayOfMonth(lastMonth.lengthOfMonth());
                break;

            case CurrentWeek:
                // Covers the Monday-to-Sunday week that contains today.
                startDate = now.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
                endDate = now.with(TemporalAdjusters.nextOrSame(DayOfWeek.SUNDAY));
                break;

            case CurrentQuarter:
            case LastQuarter:
                Month currentMonth = now.getMonth();
                int currentMonthValue = currentMonth.getValue();
                // Integer division finds the quarter's first month: for month 8, (7/3)*3+1 = 7, so
                // the quarter runs from July to September; for month 3 it is 1, January to March.
                int firstMonthOfQuarterValue = ((currentMonthValue - 1) / 3) * 3 + 1;
                Month firstMonthOfQuarter = Month.of(firstMonthOfQuarterValue);
                Month lastMonthOfQuarter = Month.of(firstMonthOfQuarterValue + 2);
                // with(Month) clamps the day to the target month's length; the first-day and
                // last-day adjusters below then set the exact bounds.
                LocalDate firstQuarter = now.with(firstMonthOfQuarter);
                LocalDate lastQuarter = now.with(lastMonthOfQuarter);
                if (DateTypeEnum.LastQuarter.name().equals(dateType)) {
                    // Shifting back three months can cross a year: in month 2 the current quarter
                    // January–March becomes October–December of the previous year.
                    firstQuarter = firstQuarter.minusMonths(3);
                    lastQuarter = lastQuarter.minusMonths(3);
                }
                startDate = firstQuarter.with(TemporalAdjusters.firstDayOfMonth());
                endDate = lastQuarter.with(TemporalAdjusters.lastDayOfMonth());
                break;

            case CurrentHalfYear:
                // Months 1–6 map to January–June and months 7–12 to July–December of the current
                // year.
                boolean isFirstHalf = now.getMonthValue() <= 6;
                Month startMonth = isFirstHalf ? Month.JANUARY : Month.JULY;
                Month endMonth = isFirstHalf ? Month.JUNE : Month.DECEMBER;
                startDate = now.with(startMonth).with(TemporalAdjusters.firstDayOfMonth());
                endDate = now.with(endMonth).with(TemporalAdjusters.lastDayOfMonth());
                break;
            case HalfYear1:
                // HalfYear1 and HalfYear2 are always the fixed halves of the current year,
                // whatever today's month.
                startDate = now.with(Month.JANUARY).with(TemporalAdjusters.firstDayOfMonth());
                endDate = now.with(Month.JUNE).with(TemporalAdjusters.lastDayOfMonth());
                break;
            case HalfYear2:
                startDate = now.with(Month.JULY).with(TemporalAdjusters.firstDayOfMonth());
                endDate = now.with(Month.DECEMBER).with(TemporalAdjusters.lastDayOfMonth());
                break;
            case CurrentYear:
                startDate = now.with(TemporalAdjusters.firstDayOfYear());
                endDate = now.with(TemporalAdjusters.lastDayOfYear());
                break;

            case LastYear:
                startDate = now.minusYears(1).with(TemporalAdjusters.firstDayOfYear());
                endDate = now.minusYears(1).with(TemporalAdjusters.lastDayOfYear());
                break;
            case Other:
                startDate = LocalDate.parse(start);
                endDate = LocalDate.parse(end);
                break;
            default:
                throw new IllegalArgumentException("Invalid date type: " + dateType);
        }

        return new LocalDate[]{startDate, endDate};
    }

    /**
     * Builds the system charts for an agent, and only when the agent exists with status announced;
     * otherwise, or without config, the list is empty. cbi_home_config is a JSON object whose key
     * collect_<id>, falling back to collect_<number>, must hold a JSON array of config keys. Each
     * key's value is a JSON array of ChartCollectVO.
     */
    private List<ChartCollectVO> getSystemChartCollects(String bizId) {
        List<ChartCollectVO> sysChartCollects = new ArrayList<>(6);
        List<QFilter> agentFilters = new ArrayList<>();
        agentFilters.add(new QFilter("status", "=", "announced"));
        agentFilters.add(new QFilter("id", "=", Long.parseLong(bizId)));
        DynamicObject agentInfo = ORMUtil.queryOne("cbi_agent_base", "id,number,name", agentFilters, false);
        if (null == agentInfo) {
            return sysChartCollects;
        }
        // 系统配置的收藏图表id
        JSONObject homeConfig = JSONObject.parseObject(ChatBiConfig.getConfigValue("cbi_home_config", "{}"));
        // collect_{id}，不存在时取 collect_{number}
        Object sysChartCollectConfig = Optional.ofNullable(homeConfig.get("collect_" + bizId)).orElseGet(() -> homeConfig.get("collect_" + agentInfo.getString("number")));
        if (null != sysChartCollectConfig) {
            AgentService agentService = (AgentService) ServiceFactory.getService("AgentService");
            DataModel dataModel = agentService.getDataModel(Long.parseLong(bizId), "");

            // Columns from every logical table of the model are pooled so that placeholders can
            // name any of them.
            List<LogicalColumn> columns = dataModel.getLogicalTables().stream().map(LogicalTable::getColumns)
                    .flatMap(Collection::stream)
                    .collect(Collectors.toList());

            JSONArray sysChartCollectConfigs = (JSONArray) sysChartCollectConfig;
            for (Object sys : sysChartCollectConfigs) {
                // Config keys with no value or an empty value are skipped.
                String cacheValue = ChatBiConfig.getConfigValue((String) sys, null);
                if (StringUtils.isNotEmpty(cacheValue)) {
                    for (LogicalColumn column : columns) {
                        // Each {alias} placeholder in the JSON text is replaced by the column's
                        // real name. Once a placeholder is replaced it is gone, so if two columns
                        // share an alias, the first one in table order wins.
                        cacheValue = cacheValue.replaceAll("\\{" + column.getAlias() + "\\}", column.getName());
                    }
                    sysChartCollects.addAll(JSONObject.parseArray(cacheValue, ChartCollectVO.class));
                }
            }
            // Every system chart is stamped with the requested agent id, whatever its JSON says.
            sysChartCollects.forEach(s -> s.setBizId(bizId));
        }

        return sysChartCollects;
    }

    /**
     * Splits the DSL into three parts: the prefix through the first case-sensitive FILTER, the
     * filter body, and a suffix from the first AGGREGATE. It strips existing date clauses from the
     * body and appends the clause for dateType. A DSL without FILTER is returned unchanged, so it
     * gets no date filter. For LastYear, "… FILTER 日期 = KC_CurrentMonth() AND r = 'E' AGGREGATE …"
     * becomes "… FILTER r = 'E' AND 日期 = KC_PastYear(1) AGGREGATE …".
     */
    private String convertDsl(String dsl, String dateType) {
        if (StringUtils.isEmpty(dsl)) {
            return dsl;
        }
        int filterIndex = dsl.indexOf("FILTER");
        if (filterIndex == -1) {
            return dsl;
        }
        String prefix = dsl.substring(0, filterIndex + "FILTER".length());
        String filterPart = dsl.substring(filterIndex + "FILTER".length());
        int nextKeywordIndex = filterPart.toUpperCase().indexOf("AGGREGATE");
        String suffix = "";
        if (nextKeywordIndex != -1) {
            suffix = filterPart.substring(nextKeywordIndex);
            filterPart = filterPart.substring(0, nextKeywordIndex);
        }
        String cleanedFilter = DSL_DATE_PATTERN.matcher(filterPart).replaceAll("").trim();
        String dateDsl = getDslDateByDateType(dateType);
        // When the body held only date clauses, the new date clause becomes the whole filter.
        if (cleanedFilter.isEmpty()) {
            cleanedFilter = dateDsl;
        } else {
            cleanedFilter += " AND " + dateDsl;
        }
        if (DateTypeEnum.CurrentYear.name().equals(dateType) || DateTypeEnum.LastYear.name().equals(dateType)) {
            // Year types also drop ",KC_MoM(...)" calls from the prefix, allowing one level of
            // nested parentheses inside the call, to match the _mom columns removed in convertSql.
            prefix = prefix.replaceAll(",KC_MoM\\((?:[^()]|\\([^()]*\\))*\\)", "");
        }
        // The parts are joined with single spaces, which leaves a trailing space when there is no
        // AGGREGATE suffix.
        return prefix + " " + cleanedFilter + " " + suffix;
    }


    /**
     * Maps a date type to the DSL date clause for the same range that getDateByDateType produces.
     * Each clause uses a form that DSL_DATE_PATTERN matches, so a later convertDsl call strips it
     * again. Other and unknown types yield an empty string.
     */
    private String getDslDateByDateType(String dateType) {
        DateTypeEnum dateTypeEnum = DateTypeEnum.getDateTypeEnum(dateType);
        if (null == dateTypeEnum) {
            return "";
        }
        switch (dateTypeEnum) {
            case CurrentDay:
                return "日期 = KC_CurrentDay()";
            case CurrentMonth:
                return "日期 = KC_CurrentMonth()";
            case LastMonth:
                return "日期 = KC_PastMonth(1)";
            case CurrentQuarter:
                return "日期 = KC_CurrentQuarter()";
            case LastQuarter:
                return "日期 = KC_PastQuarter(1)";
            case CurrentHalfYear:
                return "日期 = KC_CurrentHalfYear()";
            case HalfYear1:
                return "日期[半年] = 'H1'";
            case HalfYear2:
                return "日期[半年] = 'H2'";
            case CurrentYear:
                return "日期 = KC_CurrentYear()";
            case LastYear:
                return "日期 = KC_PastYear(1)";
            default:
                return "";
        }
    }

}
