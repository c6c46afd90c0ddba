package kd.ai.chatbi.service.agent.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.ai.chatbi.common.config.ChatBiConfig;
import kd.ai.chatbi.common.cons.CBIConstant;
import kd.ai.chatbi.common.entity.DimensionAndMetricInfo;
import kd.ai.chatbi.common.entity.DimensionHierarchyInfo;
import kd.ai.chatbi.common.entity.DimensionInfo;
import kd.ai.chatbi.common.entity.DimensionTreeInfo;
import kd.ai.chatbi.common.entity.HierarchyNode;
import kd.ai.chatbi.common.entity.MetricModelInfo;
import kd.ai.chatbi.common.entity.RewrittenQuestionDTO;
import kd.ai.chatbi.common.entity.RiskConfig;
import kd.ai.chatbi.common.entity.RiskInfoCard;
import kd.ai.chatbi.common.entity.SearchConfigDTO;
import kd.ai.chatbi.common.entity.SearchData;
import kd.ai.chatbi.common.entity.UserIdentityTree;
import kd.ai.chatbi.common.enums.OptTypeEnum;
import kd.ai.chatbi.common.enums.SourceTypeEnum;
import kd.ai.chatbi.common.utils.CommonResourceLoader;
import kd.ai.chatbi.common.utils.MapUtils;
import kd.ai.chatbi.common.utils.ORMUtil;
import kd.ai.chatbi.common.utils.SQLUtil;
import kd.ai.chatbi.common.utils.StringUtils;
import kd.ai.chatbi.common.vo.AgentVo;
import kd.ai.chatbi.common.vo.AnalysisInfoVO;
import kd.ai.chatbi.common.vo.MetricDimensionVO;
import kd.ai.chatbi.common.vo.QueryAnalysisVO;
import kd.ai.chatbi.common.vo.QuestionVO;
import kd.ai.chatbi.common.vo.UserTopicVO;
import kd.ai.chatbi.dslengine.chatdsl.BusinessQueryModel;
import kd.ai.chatbi.dslengine.chatdsl.DslParseHelper;
import kd.ai.chatbi.sdk.dto.chart.out.CosmicBi;
import kd.ai.chatbi.sdk.util.NumberFormater;
import kd.ai.chatbi.service.agent.AgentInfoService;
import kd.ai.chatbi.service.agent.AgentService;
import kd.ai.chatbi.service.agent.dao.AgentMapper;
import kd.ai.chatbi.sqlengine.datamodel.DataModel;
import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;

public class AgentInfoServiceImpl implements AgentInfoService {

    /**
     * The logger is created for the AgentInfoService interface, so entries written by this
     * implementation appear under the interface's name.
     */
    private static final Log log = LogFactory.getLog(AgentInfoService.class);


    /**
     * Only whether the row exists matters here: an announced agent with this id yields a newly
     * constructed AgentVo whose fields this method does not fill from the row, and any other case
     * yields null.
     */
    @Override
    public AgentVo queryAgent(Long agentId) {
        List<QFilter> topicQFilters = new ArrayList<>();
        topicQFilters.add(new QFilter("id", "=", agentId));
        topicQFilters.add(new QFilter("status", "=", "announced"));
        DynamicObject topicDynamicObject = ORMUtil.queryOne("cbi_agent_base", "id,name,desc,picturefield,datamodel.id,modifytime", topicQFilters, true);
        return topicDynamicObject != null ? new AgentVo() : null;
    }


    @Override
    public UserIdentityTree buildUserDepartmentTree(Long dataModelId, String dimensionName, String dimensionValue) {
        // 构建返回对象
        Set<Long> datasourceIds = getAllSourceIds(dataModelId);
        // The root node holds the requested dimension; its value is shown through the value
        // mappings of every data source attached to the model's aggregation-date config, and the
        // same source set is reused at every level above.
        UserIdentityTree userIdentityTree = new UserIdentityTree();
        userIdentityTree.setDimensionName(dimensionName);
        userIdentityTree.setDimensionValue(getDimShowvalue(dimensionName, dimensionValue, datasourceIds));
        // 构建维度树关系图
        String sql = "select fid from t_cbi_dimension_config where fdatamodelid = ?";
        // Only the first dimension-config row of the model is read; with no row the lambda returns
        // null, and that null becomes the bind value of the tree query below.
        Long dimensionRelateid = DB.query(DBRoute.of("aidb"), sql, new Object[]{dataModelId}, resultSet -> {
            if (resultSet.next()) {
                return resultSet.getLong("fid");
            }
            return null;
        });
        // Each tree row is one dimension entry with the entry id of its parent; buildTree treats a
        // parent id of 0 as the top of the chain.
        sql = "select fentryid,fparententryid,fdimensiontreename from t_cbi_dimension_conf_tree where fid = ?";
        List<Map<String, Object>> dimensionRelateMap = DB.query(DBRoute.of("aidb"), sql, new Object[]{dimensionRelateid}, resultSet -> {
            List<Map<String, Object>> list = new ArrayList<>(10);
            while (resultSet.next()) {
                list.add(MapUtils.of(
                        "entryid", resultSet.getLong("fentryid"),
                        "parententryid", resultSet.getLong("fparententryid"),
                        "dimensiontreename", resultSet.getString("fdimensiontreename")));
            }
            return list;
        });
        // Without tree rows no parent chain can be built, so the caller gets a single node whose
        // parent stays unset.
        if (CollectionUtil.isEmpty(dimensionRelateMap)) {
            return userIdentityTree;
        }
        // 构建层级树
        Map<String, List<Map<String, Object>>> dimensionNameRelate = dimensionRelateMap.stream().collect(Collectors.groupingBy(stringObjectMap -> {
            return stringObjectMap.get("dimensiontreename").toString();
        }, Collectors.toList()));

        // Indexing the same rows two ways lets buildTree find a dimension's own row by name and
        // then its parent's row by entry id. If entry ids are unique, each list has one element.
        Map<Long, List<Map<String, Object>>> dimensionIdRelate = dimensionRelateMap.stream().collect(Collectors.groupingBy(stringObjectMap -> {
            return (Long) stringObjectMap.get("entryid");
        }, Collectors.toList()));

        // Raw dimensionValue is passed upward, not the mapped display value, because parent
        // lookups query the data source with stored values.
        userIdentityTree.setParent(this.buildTree(dimensionRelateid, dimensionIdRelate, dimensionNameRelate, dimensionName, dimensionValue, datasourceIds));
        return userIdentityTree;
    }

    /**
     * Returns the parent node of dimensionName and recurses until it reaches a root or fails to
     * resolve a level, so the result is a linked chain from the immediate parent up to the top. A
     * null return ends the chain at the caller. For a tree Region > Province > City, a call for
     * City with value X returns a Province node, whose parent is a Region node, whose parent is
     * null.
     */
    private UserIdentityTree buildTree(Long dimensionRelateid, Map<Long, List<Map<String, Object>>> dimensionIdRelate, Map<String, List<Map<String, Object>>> dimensionNameRelate, String dimensionName, String dimensionValue, Set<Long> datasourceIds) {
        // If several tree rows share a name, only the first is consulted, for both the root check
        // and the parent id.
        List<Map<String, Object>> dimensionRelate = dimensionNameRelate.get(dimensionName);
        if (dimensionRelate == null) {
            return null;
        }
        // The parent id is stored as a Long, so comparing its text with "0" detects a root
        // dimension, and a root has no parent node to build.
        if (dimensionRelate.get(0).get("parententryid").toString().equals("0")) {
            return null;
        }
        Long parententryid = (Long) dimensionRelate.get(0).get("parententryid");
        // The parent's rows are found by entry id, and the first row supplies the parent dimension
        // name used in the bill query and in the returned node.
        List<Map<String, Object>> parentDim = dimensionIdRelate.get(parententryid);
        // 查找维度的数据源
        String sql = "select fdimensionname,fjoindataset,fdimensionkey from t_cbi_dimension_bill where fid = ? and fdimensionname in (?,?)";
        // Each map goes from a join dataset (data source) id to the column key of a dimension in
        // that source: one map for the current dimension, one for its parent.
        Map<Long, String> parentDimMap = new HashMap<Long, String>(7);
        Map<Long, String> selfDimMap = new HashMap<>(7);
        String dimensionParentname = parentDim.get(0).get("dimensiontreename").toString();
        DB.query(DBRoute.of("aidb"), sql, new Object[]{dimensionRelateid, dimensionName, dimensionParentname}, rs -> {
            while (rs.next()) {
                // The IN clause restricts rows to the two names, so any row not named
                // dimensionName belongs to the parent. A later row for the same source overwrites
                // an earlier one.
                if (rs.getString("fdimensionname").equals(dimensionName)) {
                    selfDimMap.put(rs.getLong("fjoindataset"), rs.getString("fdimensionkey"));
                } else {
                    parentDimMap.put(rs.getLong("fjoindataset"), rs.getString("fdimensionkey"));
                }

            }
            return null;
        });
        Long datasourceId = null;
        String parentdimensionKey = null;
        String selfdimensionKey = null;
        // A parent value can only be derived from a source that holds both columns. The first
        // shared source found wins, and because HashMap iteration order is unspecified, the choice
        // among several shared sources is not fixed by configuration order.
        for (Map.Entry<Long, String> entry : parentDimMap.entrySet()) {
            if (selfDimMap.get(entry.getKey()) != null) {
                datasourceId = entry.getKey();
                parentdimensionKey = entry.getValue();
                selfdimensionKey = selfDimMap.get(entry.getKey());
                break;
            }
        }

        // With no common source, this level cannot be resolved, so the chain stops here and the
        // caller's node keeps a null parent.
        if (datasourceId == null) {
            log.warn("未匹配到数据源", dimensionName, dimensionValue);
            return null;
        }
        // The source row provides the business entity code for form sources, the physical table
        // name for SQL sources, the source type that selects the branch below, and the db config
        // id used for external routing.
        sql = "select fbizcode,ftablename,fsourcetype,fdbconfigid from t_cbi_datasource tcd where fid  = ?";
        Map<String, String> dataSourceMap = DB.query(DBRoute.of("aidb"), sql, new Object[]{datasourceId}, rs -> {
            if (rs.next()) {
                return MapUtils.of("bizcode", rs.getString("fbizcode"), "tablename", rs.getString("ftablename"), "sourcetype", rs.getString("fsourcetype"), "dbconfigid", rs.getString("fdbconfigid"));
            }
            return null;
        });

        SourceTypeEnum sourceTypeEnum = SourceTypeEnum.getByValue(dataSourceMap.get("sourcetype"));
        String parentDimValue = "";


        // Form-page sources are read through the platform query service on the entity named by
        // bizcode, filtering the child key to the child value and selecting only the parent key.
        // Only the first returned row is read, and with no row the parent value stays "".
        if (SourceTypeEnum.FORM_PAGE == sourceTypeEnum) {
            List<QFilter> qFilters = Lists.newArrayList(new QFilter(selfdimensionKey, "=", dimensionValue));
            DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), dataSourceMap.get("bizcode"), String.join(",", parentdimensionKey), qFilters.toArray(new QFilter[qFilters.size()]), "", 1);
            if (dataSet.hasNext()) {
                parentDimValue = dataSet.next().getString(parentdimensionKey);
            }
            // The DataSet is closed once the single value has been taken, whether or not a row was
            // found.
            dataSet.close();
        } else {
            // Table sources run plain SQL on the default route; external sources replace it with a
            // route named by the fnumber of their db config row.
            DBRoute dbRoute = CBIConstant.DB_ROUTE;
            if (SourceTypeEnum.EXTERNAL_SOURCE == sourceTypeEnum) {
                sql = "select fnumber from t_cbi_dbconfig where fid = ?";
                final String dbKey = DB.query(DBRoute.of("aidb"), sql, new Object[]{dataSourceMap.get("dbconfigid")},
                        (resultSet) -> {
                            if (resultSet.next()) {
                                return resultSet.getString("fnumber");
                            }
                            return null;
                        });
                dbRoute = DBRoute.of(dbKey);
            }

            // Table and column names come from configuration and go into the SQL text; only the
            // child value is bound. DISTINCT plus a single next() means one parent value is taken,
            // and if a child maps to several parents the database's first row wins; no row yields
            // "".
            String dimsql = String.format("SELECT distinct %s FROM %s WHERE %s=?", parentdimensionKey, dataSourceMap.get("tablename"), selfdimensionKey);
            // The lambda needs an effectively final copy, because parentdimensionKey was
            // reassigned in the loop above.
            String finalParentdimensionKey = parentdimensionKey;
            parentDimValue = DB.query(dbRoute, dimsql, new Object[]{dimensionValue}, rs -> {
                if (rs.next()) {
                    return rs.getString(finalParentdimensionKey);
                }
                return "";
            });
        }

        // The parent node shows the mapped display value, but the recursion receives the raw
        // parent value, so the next level's child filter matches stored data. Example: raw "E01"
        // may display as a mapped name while the grandparent query still filters on "E01".
        UserIdentityTree userIdentityTree = new UserIdentityTree();
        userIdentityTree.setDimensionName(dimensionParentname);
        userIdentityTree.setDimensionValue(getDimShowvalue(dimensionParentname, parentDimValue, datasourceIds));
        userIdentityTree.setParent(buildTree(dimensionRelateid, dimensionIdRelate, dimensionNameRelate, dimensionParentname, parentDimValue, datasourceIds));
        return userIdentityTree;
    }

    /**
     * Translates a stored value into its display value. For each source it reads the mapping
     * header (first row only), the mapping rows, and the source's metadata (display name to field
     * code). It returns the first mapping whose field code is the dimension's code and whose
     * original value equals the input. When no source has a match, the input comes back unchanged,
     * so unmapped values pass through as they are.
     */
    private String getDimShowvalue(String dimensionParentname, String parentDimValue, Set<Long> datasourceIds) {
        for (Long datasourceId : datasourceIds) {
            // This method runs up to three queries for each data source on every call, and
            // buildUserDepartmentTree calls it once per tree level.
            String sql = "select fid from t_cbi_dsvalue_mapping where fdatasourceid = ?";
            Long relatId = DB.query(DBRoute.of("aidb"), sql, new Object[]{datasourceId}, rs -> {
                if (rs.next()) {
                    return rs.getLong("fid");
                }
                return null;
            });
            if (relatId == null) {
                continue;
            }
            sql = "select fdimensionfieldcode,fmappingvalue,foriginalvalue from t_cbi_dsvalue_mapping_cf where fid = ?";
            List<Map<String, String>> mappingvalues = DB.query(DBRoute.of("aidb"), sql, new Object[]{relatId}, rs -> {
                List<Map<String, String>> list = new ArrayList<>(10);
                while (rs.next()) {
                    list.add(MapUtils.of("dimensioncode", rs.getString("fdimensionfieldcode"), "mappingvalue",
                            rs.getString("fmappingvalue"), "originalvalue", rs.getString("foriginalvalue")));
                }
                return list;
            });
            // 查数据源元数据，并且设置map
            sql = "select fdisplayname,ffieldcode from t_cbi_datasource_meta where fid = ?";
            Map<String, String> metaMap = DB.query(DBRoute.of("aidb"), sql, new Object[]{datasourceId}, rs -> {
                Map<String, String> data = new HashMap<>(10);
                while (rs.next()) {
                    // If two metadata rows share a display name, the later row's field code
                    // replaces the earlier one.
                    data.put(rs.getString("fdisplayname"), rs.getString("ffieldcode"));
                }
                return data;
            });
            // 查询到映射值并且返回
            String fieldCode = metaMap.get(dimensionParentname);
            if (fieldCode != null) {
                for (Map<String, String> map : mappingvalues) {
                    if (fieldCode.equals(map.get("dimensioncode")) && parentDimValue.equals(map.get("originalvalue"))) {
                        return map.get("mappingvalue");
                    }
                }
            }
        }
        // Reached when no source yields a mapping, including when the set of sources is empty.
        return parentDimValue;
    }

    /**
     * 获取所有数据源id
     * @param datamodelId 数据模型id
     * @return set数据源id
     */
    private Set<Long> getAllSourceIds(Long datamodelId){
        // 查询聚合日期表id
        String sql = "select fid,faggregationdatetype from t_cbi_aggr_date_config where fdatamodelid = ?";
        // The map is filled row by row with the same keys, so with several config rows for a model
        // only the values of the last row remain.
        Map<String, Object> metricmaps = DB.query(DBRoute.of("aidb"), sql, new Object[]{datamodelId}, rs -> {
            Map<String,Object> map = new HashMap<>(2);
            while (rs.next()) {
                map.put("aggrid",rs.getLong("fid"));
                map.put("aggregationDateType",rs.getString("faggregationdatetype"));
            }
            return map;
        });
        // With no aggregation-date config for the model, aggrid is null and is bound as the fid of
        // the next query.
        Long aggrid = (Long)metricmaps.get("aggrid");
        // 查询数据源, 及其聚合日期相关信息
        sql = "select fdatasourceid,fdatefieldkey,fdateformat,fseq from t_cbi_datasource_config where fid = ?";
        // Keys are data source ids; a source listed twice keeps only its last row. The date field,
        // format and seq are collected per source, but the caller receives only the key set.
        Map<Long,Map<String,String>> datasources = DB.query(DBRoute.of("aidb"),sql,new Object[]{aggrid},rs->{
            Map<Long,Map<String,String>> map = new HashMap<>(2);
            while(rs.next()){
                Map<String,String> submap = new HashMap<>(2);
                submap.put("aggFieldKey",rs.getString("fdatefieldkey"));
                submap.put("dateformat",rs.getString("fdateformat"));
                submap.put("seq", rs.getString("fseq"));
                map.put(rs.getLong("fdatasourceid"),submap);
            }
            return map;
        });
        // The returned set is the key view of the freshly built map, with unspecified iteration
        // order.
        return datasources.keySet();
    }

    /**
     * Assembles two extras for an agent: the data-interpretation text and the list of enabled
     * node-level prompts. Both queries use the constant route. The settings row id links the
     * prompts to the agent, so an agent without a settings row gets an empty interpretation, and
     * the prompt query is bound with a null id.
     */
    @Override
    public Map<String, Object> getAgentExtendInfo(Long agentId) {
        Map<String, Object> agentExtendInfo = new ConcurrentHashMap<>(5);
        // 查询数据解读配置
        String sql = "select fid, fisdatainterpret,fdatainterpretideastext from t_cbi_advanced_settings where fagentbaseid = ?";
        // Only the first settings row is read; with none, an empty map is returned, which the size
        // check below relies on.
        Map<String, Object> result = DB.query(CBIConstant.DB_ROUTE, sql, new Object[]{agentId}, rs -> {
            Map<String,Object> map = new HashMap<>(2);
            if (rs.next()) {
                return MapUtils.of("relateId", rs.getLong("fid"),"fisdatainterpret",rs.getString("fisdatainterpret"),"fdatainterpretideastext",rs.getString("fdatainterpretideastext"));
            }
            return map;
        });
        // The key is always present: it defaults to "" and is replaced with the ideas text only
        // when the interpretation flag is the string "1".
        agentExtendInfo.put("dataInterpretation","");
        if(result.size() > 0 && "1".equals(result.get("fisdatainterpret").toString()) ){
            agentExtendInfo.put("dataInterpretation",result.get("fdatainterpretideastext"));
        }
        // 查询节点级别提示词
        sql = "select fseq,ffirstlevel,fsecondlevel,fprompt from t_cbi_datamodel_prompt where fid = ? and favailable = ?";
        // Prompts are filtered by the settings row id and an availability flag of "1". Each entry
        // carries seq, prompt text, and the first and second level values as nodeType and
        // secondType.
        List<Map<String,String>> nodePrompts = DB.query(CBIConstant.DB_ROUTE, sql, new Object[]{result.get("relateId"),"1"},rs->{
            List<Map<String,String>> results = new ArrayList<>(10);
            while(rs.next()){
                results.add(MapUtils.of("seq",rs.getString("fseq"),"prompt",rs.getString("fprompt"),"nodeType",rs.getString("ffirstlevel"),"secondType",rs.getString("fsecondlevel")));
            }
            return results;
        });
        agentExtendInfo.put("nodePrompts", nodePrompts);
        return agentExtendInfo;
    }

    @Override
    public List<UserTopicVO> getAllAgentInfo(String keyword) {
        // Lists announced agents the current user may view. An optional keyword is matched against
        // name or description. Each agent is enriched with its model's aggregation date type, its
        // dimension and metric names, its input tips and its recommended questions.
        List<QFilter> topFilters = new ArrayList<>();
        topFilters.add(new QFilter("status", "=", "announced"));
        // 增加权限过滤
        PermissionService permissionService = ServiceFactory.getService(PermissionService.class);
        // The platform permission service builds a view filter for the current user on the chatbi
        // app and the agent entity, so agents outside the user's permissions never reach the
        // result.
        QFilter chatbiFilter = permissionService.getViewPermFilter(RequestContext.get().getCurrUserId(),"chatbi","cbi_agent_base");
        topFilters.add(chatbiFilter);
        if (StringUtils.isNotBlank(keyword)) {
            // A non-blank keyword is wrapped as %keyword% and applied as name LIKE or desc LIKE,
            // combined into one OR filter so that either field can match.
            QFilter nameFilter = new QFilter("name", "like", "%" + keyword + "%");
            QFilter numberFilter = new QFilter("desc", "like", "%" + keyword + "%");
            topFilters.add(nameFilter.or(numberFilter));
        }
        DynamicObjectCollection topicResults = ORMUtil.queryData("cbi_agent_base", "id,number,name,desc,picturefield,datamodel.id,modifytime,initstatus", topFilters, false);
        // No matching agent returns an immutable empty list before any per-agent queries run.
        if (CollectionUtils.isEmpty(topicResults)) {
            return Collections.emptyList();
        }
        List<UserTopicVO> userTopicVOS = new ArrayList<>(16);
        for (DynamicObject result : topicResults) {
            long dataModelId = result.getLong("datamodel.id");
            // Only the first aggregation-date config row of the agent's data model is used; when
            // none exists the helper's null result leaves aggDateType null.
            Map<String, Object> aggrDateConfig = SQLUtil.queryDataOne("select faggregationdatetype from t_cbi_aggr_date_config where fdatamodelid = ?",
                    Collections.singletonList("faggregationdatetype"), new Object[]{dataModelId});
            String aggDateType = aggrDateConfig == null ? null : (String) aggrDateConfig.get("faggregationdatetype");
            UserTopicVO userTopicVO = new UserTopicVO();
            userTopicVO.setId(result.getString("id"));
            userTopicVO.setNumber(result.getString("number"));
            userTopicVO.setName(result.getString("name"));
            userTopicVO.setDesc(result.getString("desc"));
            userTopicVO.setPicture(AgentPhotoService.getPhotoUrl(result.getString("picturefield")));
            userTopicVO.setType("agent");
            userTopicVO.setAggDateType(aggDateType);
            userTopicVO.setUpdateTime(result.getDate("modifytime"));
            userTopicVO.setInitStatus(result.getBoolean("initstatus"));
            userTopicVOS.add(userTopicVO);
        }

        // 查询数据模型下的维度和指标信息
        userTopicVOS.forEach(userTopicVO -> {
            Map<String, Object> dataModelInfo = new HashMap<>();
            // The agent id, not the data model id, is passed here; the mapper fills dataModelInfo
            // in place with "dimensions" and "indicators" maps keyed by name.
            AgentMapper.getAllDimensionAndIndicators(Long.valueOf(userTopicVO.getId()), dataModelInfo, true,null);
            // 处理维度，并收集维度名称
            Map<String, Map<String, Object>> dimensions = (Map<String, Map<String, Object>>) dataModelInfo.get("dimensions");
            List<String> metricNames = new ArrayList<>(10);
            // metricNames gathers dimension names first and indicator names after them, in the
            // iteration order of the maps the mapper built, so it mixes both kinds despite its
            // name.
            List<MetricDimensionVO> metricDimensions = dimensions.entrySet().stream().map(stringMapEntry -> {
                MetricDimensionVO metricDimensionVO = new MetricDimensionVO();
                metricDimensionVO.setName(stringMapEntry.getKey());
                metricDimensionVO.setType("DIMENSION");
                metricNames.add(stringMapEntry.getKey());
                return metricDimensionVO;
            }).collect(Collectors.toList());
            // 处理指标，并收集指标名称
            Map<String, Map<String, Object>> indicators = (Map<String, Map<String, Object>>) dataModelInfo.get("indicators");
            metricDimensions.addAll(indicators.entrySet().stream().map(stringMapEntry -> {
                MetricDimensionVO metricDimensionVO = new MetricDimensionVO();
                metricDimensionVO.setName(stringMapEntry.getKey());
                metricDimensionVO.setType("METRIC");
                metricNames.add(stringMapEntry.getKey());
                return metricDimensionVO;
            }).collect(Collectors.toList()));
            // 设置维度和指标信息到 userTopicVO
            userTopicVO.setMetricDimensions(metricDimensions);
            userTopicVO.setMetricNames(metricNames);
            // 填充推荐问题
            setRecommendQuestion(userTopicVO);

        });
        return userTopicVOS;
    }

    /**
     * Builds the agent's measure and dimension pick lists from its business-data name config,
     * ordered by seq descending. Each entry is {id: entry id as text, name: index field}, and the
     * ids are text so they can be compared with the comma-separated ids stored on analysis
     * entries. When the agent has no name config, neither list is set on the result.
     */
    @Override
    public SearchConfigDTO getAgentSearchConfigInfo(Long agentId) {
        SearchConfigDTO result = new SearchConfigDTO();
        // 查询业务数据相关配置
        List<Map<String, Object>> nameConfigs = SQLUtil.queryData(
                "select namecf.fentryid,namecf.findextype,namecf.findexfield,namecf.findexalias from t_cbi_agent_biz_namecf namecf "
                        + "left join t_cbi_agent_bizdata bizdata on bizdata.fid = namecf.fid "
                        + "where fagentbaseid = ? order by namecf.fseq desc",
                Arrays.asList("fentryid", "findextype", "findexfield", "findexalias"), new Object[]{agentId});
        // 查询智能体所有维度和指标信息
        if (CollectionUtils.isNotEmpty(nameConfigs)) {
            // 指标
            List<Map<String, Object>> measures = nameConfigs.stream().filter(n -> "measure".equals(n.get("findextype")))
                    .map(n -> {
                        Map<String, Object> dimension = new HashMap<>(16);
                        dimension.put("id", String.valueOf(n.get("fentryid")));
                        dimension.put("name", n.get("findexfield"));
                        return dimension;
                    }).collect(Collectors.toList());
            // Rows are split by findextype: "measure" rows become measures and "dimension" rows
            // become dimensions; rows of any other type are dropped.
            result.setMeasures(measures);
            LinkedList<Map<String, Object>> dimensions = nameConfigs.stream()
                    .filter(n -> "dimension".equals(n.get("findextype"))).map(n -> {
                        Map<String, Object> dimension = new HashMap<>(16);
                        dimension.put("id", String.valueOf(n.get("fentryid")));
                        dimension.put("name", n.get("findexfield"));
                        return dimension;
                    }).collect(Collectors.toCollection(LinkedList::new));
            // A pseudo-dimension with id "default" is put at the front of the list;
            // queryAnalysisInfo renders a reference to it as "[空]".
            dimensions.addFirst(MapUtils.of("id", "default", "name", "默认维度"));
            result.setDimensions(dimensions);
        }
        return result;
    }

    /**
     * Returns the agent's active analyses (status '1'), optionally narrowed to one id. Entry
     * details and system prompts are added only when queryAnalysis is true. Entry measure and
     * dimension ids are turned into names through getAgentSearchConfigInfo, and dimensions already
     * fixed by the DSL filters are pruned.
     */
    @Override
    public List<AnalysisInfoVO> queryAnalysisInfo(QueryAnalysisVO queryAnalysisVo) {
        List<AnalysisInfoVO> result = new ArrayList<>();
        SearchConfigDTO agentSearchConfigInfo = getAgentSearchConfigInfo(Long.parseLong(queryAnalysisVo.getAgentId()));
        // 主表查询参数
        List<Object> params = new ArrayList<>();
        params.add(Long.parseLong(queryAnalysisVo.getAgentId()));
        String idStr = "";
        if (StringUtils.isNotEmpty(queryAnalysisVo.getId())) {
            // The extra condition is appended to the SQL text and its value appended to params, so
            // the bind order stays agent id, then analysis id.
            idStr = " and fid = ? ";
            params.add(Long.parseLong(queryAnalysisVo.getId()));
        }
        List<Map<String, Object>> analysisInfos = SQLUtil.queryData(String.format(
                "select fid,fname,fkeyword from t_cbi_agent_analysis where fagentbaseid = ? and fstatus = '1' %s", idStr),
                Arrays.asList("fid", "fname", "fkeyword"), params.toArray());
        if (CollectionUtils.isNotEmpty(analysisInfos)) {
            // Prompts for the four analysis operation types are loaded once and shared by every
            // analysis and entry in this call.
            Map<String, String> promptMap = AgentMapper.getAgentPersonas(
                    Arrays.asList(OptTypeEnum.analysis_analysis.name(),
                            OptTypeEnum.analysis_suggestion.name(),
                            OptTypeEnum.analysis_summary.name(),
                            OptTypeEnum.analysis.name()));
            for (Map<String, Object> analysisInfo : analysisInfos) {
                AnalysisInfoVO analysisInfoVo = new AnalysisInfoVO();
                // Entries are loaded only on request. Without the flag each result carries just
                // id, name and keyword, and no system prompts.
                if (queryAnalysisVo.getQueryAnalysis()) {
                    // 查询明细
                    List<Object> entryParams = new ArrayList<>();
                    entryParams.add(analysisInfo.get("fid"));
                    List<Map<String, Object>> entryAnalysiss = SQLUtil.queryData(
                            "SELECT fid, fentryid, ftitle, ftype, fmeasure, fdimension, " +
                                    "fdatetype, fdatevalue, fcustomformat, fprompt_tag, foutformat_tag, " +
                                    "fseq " + " FROM t_cbi_agent_analysisentry " + " WHERE fid = ?",
                            Arrays.asList("fid", "fentryid", "ftitle", "ftype", "fmeasure", "fdimension", "fdatetype",
                                    "fdatevalue", "fcustomformat", "fprompt_tag", "foutformat_tag", "fseq"),
                            entryParams.toArray());
                    if (CollectionUtils.isNotEmpty(entryAnalysiss)) {
                        List<AnalysisInfoVO.AnalysisVo> analysisVos = new ArrayList<>(entryAnalysiss.size());
                        for (Map<String, Object> analysis : entryAnalysiss) {
                            AnalysisInfoVO.AnalysisVo analysisVo = new AnalysisInfoVO.AnalysisVo();
                            analysisVo.setTitle((String) analysis.get("ftitle"));
                            analysisVo.setEntryId(String.valueOf(analysis.get("fentryid")));
                            String type = (String) analysis.get("ftype");
                            analysisVo.setType(type);
                            analysisVo.setCustomFormat((String) analysis.get("fcustomformat"));
                            analysisVo.setOutFormat((String) analysis.get("foutformat_tag"));
                            // The entry type picks its system prompt by key: type "summary" reads
                            // "analysis_summary". A type outside the four loaded names gets null.
                            analysisVo.setSystemPrompt(promptMap.get("analysis_" + type));
                            analysisVo.setUserPrompt((String) analysis.get("fprompt_tag"));
                            analysisVo.setDateType((String) analysis.get("fdatetype"));
                            analysisVo.setDateValue((String) analysis.get("fdatevalue"));
                            analysisVo.setSeq(String.valueOf(analysis.get("fseq")));
                            String measure = (String) analysis.get("fmeasure");
                            if (StringUtils.isNotEmpty(measure)) {
                                // Example: "3,,7" splits to ids "3" and "7"; blank parts are
                                // dropped. Each remaining id must exist in the agent's measures,
                                // otherwise Optional.get throws and the call fails.
                                List<String> measureNames = Arrays.stream(measure.split(",")).filter(StringUtils::isNotEmpty)
                                        .map(m -> (String) agentSearchConfigInfo.getMeasures().stream().filter(sm -> m.equals(sm.get("id"))).findFirst().map(sm -> sm.get("name"))
                                                .get())
                                        .collect(Collectors.toList());
                                analysisVo.setMeasures(measureNames);
                            }
                            String dimension = (String) analysis.get("fdimension");
                            if (StringUtils.isNotEmpty(dimension)) {
                                List<String> dimensionNames = Arrays.stream(dimension.split(",")).filter(StringUtils::isNotEmpty)
                                        .map(m -> (String) agentSearchConfigInfo.getDimensions().stream().filter(sm -> m.equals(sm.get("id"))).findFirst().map(sm -> {
                                            // A reference to the "default" pseudo-dimension is
                                            // shown as "[空]" instead of its name; other ids
                                            // resolve to their names, and an unknown id fails like
                                            // in the measure lookup.
                                            if ("default".equals(sm.get("id"))) {
                                                return "[空]";
                                            }
                                            return sm.get("name");
                                        }).get())
                                        .collect(Collectors.toList());
                                // Dimensions already fixed by the DSL's filters, and their
                                // ancestors, are removed before the list is stored.
                                dimensionNames = filterLevelDimension(queryAnalysisVo, dimensionNames);
                                analysisVo.setDimensions(dimensionNames);
                            }
                            analysisVos.add(analysisVo);
                        }
                        analysisInfoVo.setAnalysiss(analysisVos);
                    }
                }
                analysisInfoVo.setId(String.valueOf(analysisInfo.get("fid")));
                analysisInfoVo.setName((String) analysisInfo.get("fname"));
                analysisInfoVo.setKeyword((String) analysisInfo.get("fkeyword"));
                if (queryAnalysisVo.getQueryAnalysis()) {
                    analysisInfoVo.setSystemPrompt(promptMap.get(OptTypeEnum.analysis.name()));
                }
                result.add(analysisInfoVo);
            }
        }
        return result;
    }

    /**
     * Removes dimensions that the DSL already filters on, together with their ancestors in the
     * agent's dimension tree. Example: with the tree Region > Province > City and a filter on
     * Province, the names Region and Province are removed and City stays, so analysis is done
     * below the filtered level. The date field "日期" is ignored. Without a DSL, or with only date
     * filters, the list is returned unchanged.
     */
    private List<String> filterLevelDimension(QueryAnalysisVO queryAnalysisVo, List<String> dimensionNames) {
        if (StringUtils.isNotEmpty(queryAnalysisVo.getDsl())) {
            BusinessQueryModel businessQueryModel = DslParseHelper.parseToQueryModel(queryAnalysisVo.getDsl(), null);
            List<String> filterConditionFields = businessQueryModel.getFilterConditionFields();
            // Removal goes through the iterator because deleting from the list while looping over
            // it any other way would fail; the date field is dropped from the list the parsed
            // model returned.
            Iterator<String> iterator = filterConditionFields.iterator();
            while (iterator.hasNext()) {
                String field = iterator.next();
                if ("日期".equals(field)) {
                    iterator.remove();
                }
            }
            if (CollectionUtils.isNotEmpty(filterConditionFields)) {
                // The dimension tree is fetched only when at least one non-date filter remains.
                List<DimensionTreeInfo> dimensionTreeInfo = AgentMapper.getDimensionTreeInfo(Long.parseLong(queryAnalysisVo.getAgentId()));
                List<HierarchyNode> hierarchys = buildHierarchy(dimensionTreeInfo).getHierarchy();
                if (CollectionUtils.isNotEmpty(hierarchys)) {
                    for (String field : filterConditionFields) {
                        removeDimension(dimensionNames, hierarchys, field, null);
                    }
                }
            }
        }
        return dimensionNames;
    }

    /**
     * Walks the hierarchy depth first and adds each visited node name to innerFields. When a node
     * named field is found, every collected name, the match included, is removed from
     * dimensionNames. The filtered level and the levels above it on the path are therefore
     * dropped. Each node extends its own copy of the names collected on the path above it.
     */
    private void removeDimension(List<String> dimensionNames, List<HierarchyNode> hierarchys, String field, List<String> fields) {
        if (CollectionUtils.isEmpty(hierarchys)) {
            return;
        }
        for (HierarchyNode hierarchy : hierarchys) {
            List<String> innerFields = new ArrayList<>(Optional.ofNullable(fields).orElseGet(ArrayList::new));
            innerFields.add(hierarchy.getName());
            if (hierarchy.getName().equals(field)) {
                innerFields.forEach(dimensionNames::remove);
                // The return ends only this call, so an outer call resumes with its own remaining
                // siblings, and a node with the same name in another branch also removes its path.
                // List.remove drops only the first occurrence of each name.
                return;
            } else {
                removeDimension(dimensionNames, hierarchy.getChildren(), field, innerFields);
            }
        }
    }

    /**
     * Fills input tips and recommended questions from the agent's first base-info row. The same
     * table is read twice, once for the id and once for the tip text. If either read returns
     * nothing the VO is left as it is. Questions are then read from the recommended-queries rows
     * keyed by that base-info id.
     */
    private void setRecommendQuestion(UserTopicVO userTopicVO) {

        List<Map<String, Object>> recommQuestions = SQLUtil.queryData("select fid from t_cbi_agent_baseinfo where fagentbaseid = ?",Collections.singletonList("fid"),new Object[]{Long.parseLong(userTopicVO.getId())});
        List<Map<String, Object>> inputTips = SQLUtil.queryData("select fid,fdialogprompttext from t_cbi_agent_baseinfo where fagentbaseid = ?",Arrays.asList("fid","fdialogprompttext"),new Object[]{Long.parseLong(userTopicVO.getId())});

        if(CollectionUtils.isNotEmpty(recommQuestions)&& CollectionUtils.isNotEmpty(inputTips)){
            Long businessConfigId = (Long) recommQuestions.get(0).get("fid");
            if(inputTips.get(0).get("fdialogprompttext") != null) {
                userTopicVO.setInputTips(inputTips.get(0).get("fdialogprompttext").toString());
            }
            recommQuestions = SQLUtil.queryData("select fid,fseq,frecommendedqueries from t_cbi_recommend_queries where fid = ?",Arrays.asList("fid","fseq","frecommendedqueries"),new Object[]{businessConfigId});
        }else{
            return;
        }

        if(CollectionUtils.isNotEmpty(recommQuestions)){

            List<QuestionVO> questions = recommQuestions.stream().map(
                    stringObjectMap -> {
                        QuestionVO questionVO = new QuestionVO();
                        // Seq and question text are read through toString, so each
                        // recommended-query row is expected to have both columns set; seq must be
                        // an integer's text.
                        questionVO.setSeq(Integer.valueOf(stringObjectMap.get("fseq").toString()));
                        questionVO.setQuestion(stringObjectMap.get("frecommendedqueries").toString());
                        return questionVO;
                    }
            ).collect(Collectors.toList());
            userTopicVO.setQuestions(questions);

        }

    }

    /**
     * Returns one JSON object with four keys. dimensionInfos is selected by the name list and the
     * onlyMetric flag. metricInfos holds only the metrics named in metricName.
     * dimensionAndMetricInfos and the dimension hierarchy are always loaded in full.
     */
    @Override
    public JSONObject getAgentDataModelInfo(Long agentId, List<String> metricName, List<String> dimensionNameList,String onlyMetric) {
        List<MetricModelInfo> metricInfo = new ArrayList<>(16);
        List<DimensionTreeInfo> dimensionTreeInfos = new ArrayList<>(16);
        DimensionHierarchyInfo hierarchy = new DimensionHierarchyInfo();
        List<DimensionInfo> dimensionInfos = new ArrayList<>(16);
        List<DimensionAndMetricInfo> dimensionAndMetricInfos = new ArrayList<>(16);


        // dimensionNameList为null 默认查询所有维度
        // onlyMetric 为空或不为 True 时，查询所有维度
        if ((dimensionNameList == null || dimensionNameList.isEmpty()) &&  onlyMetric == null ) {
            // Reached when no names are given and onlyMetric is null. The next check covers every
            // non-null onlyMetric other than "True", so only an exact "True" (case-sensitive)
            // leaves dimensionInfos as the empty list.
            dimensionInfos = AgentMapper.getDimensionInfo(agentId);
        }
        if ((dimensionNameList == null || dimensionNameList.isEmpty()) && onlyMetric != null && !onlyMetric.equals("True")) {
            dimensionInfos = AgentMapper.getDimensionInfo(agentId);
        }

        // Explicit names take precedence and onlyMetric is then ignored; names that match no
        // dimension are dropped silently.
        if (CollectionUtils.isNotEmpty(dimensionNameList)) {
            // 获取所有维度信息
            List<DimensionInfo> allDimensionInfos = AgentMapper.getDimensionInfo(agentId);
            // If the mapper returns null or nothing, dimensionInfos stays the empty list created
            // at the start.
            if (allDimensionInfos != null && !allDimensionInfos.isEmpty()) {
                // 按名称过滤
                dimensionInfos = allDimensionInfos.stream()
                        .filter(dimension -> dimensionNameList.contains(dimension.getDimensionName()))
                        .collect(Collectors.toList());
            }

        }


        // Metrics come from a map keyed by metric name; only requested names present in it are
        // kept, in the map's iteration order. Without names no metric is returned.
        if (metricName != null && !metricName.isEmpty()) {
            if(!metricName.isEmpty()){
                // metricName按名称过滤
                metricInfo = AgentMapper.getAllMetricInfo(agentId)
                        .entrySet()
                        .stream()
                        .filter(entry -> metricName.contains(entry.getKey()))
                        .map(Map.Entry::getValue)
                        .collect(Collectors.toList());
            }

        }else{
            metricInfo = new ArrayList<>();
        }


        // These two are loaded whatever filters were given, so callers always receive the full
        // relation list and tree.
        dimensionAndMetricInfos = AgentMapper.getDimensionAndMetric(agentId);
        dimensionTreeInfos = AgentMapper.getDimensionTreeInfo(agentId);
        hierarchy = buildHierarchy(dimensionTreeInfos);

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("dimensionAndMetricInfos", dimensionAndMetricInfos);
        jsonObject.put("metricInfos", metricInfo);
        // Under this key the caller gets a DimensionHierarchyInfo, holding both the nested nodes
        // and their indented text, not the raw tree rows.
        jsonObject.put("dimensionTreeInfos", hierarchy);
        jsonObject.put("dimensionInfos", dimensionInfos);

        return jsonObject;
    }

    /**
     * Combines the fallback help document, the agent name, and a persona: the agent's own persona
     * when it is not blank, otherwise the default fallback persona.
     */
    @Override
    public JSONObject getAgentBaseHelpDocument(Long agentId) {
        String helpDocument = AgentMapper.getHelpDocument(OptTypeEnum.fallback.name());
        String agentPersona = AgentMapper.getAgentPersona(OptTypeEnum.fallback.name());
        String agentBasePersona = AgentMapper.getAgentBasePersona(agentId);
        String agentName = AgentMapper.getAgentName(agentId);
        JSONObject result = new JSONObject();
        result.put("helpDocument", helpDocument);
        if(kd.bos.dataentity.utils.StringUtils.isNotBlank(agentBasePersona)) {
            result.put("agentPersona", agentBasePersona);
        }else{
            result.put("agentPersona", agentPersona);
        }
        result.put("agentName", agentName);
        return result;
    }

    /**
     * Concatenates str count times; a count of zero or less returns an empty string.
     */
    private static String repeat(String str, int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append(str);
        }
        return sb.toString();
    }

    /**
     * 构建层级结构的文本表示
     *
     * @param nodes HierarchyNode 列表
     * @param level 当前层级
     * @return 树形文本
     */
    private static String buildHierarchyText(List<HierarchyNode> nodes, int level) {
        // Produces one line per node with four spaces per depth. Example: roots Region and
        // Product, Region having child City, yields "1 Region", "    1.1 City", "2 Product", each
        // ending in a newline.
        StringBuilder sb = new StringBuilder();
        String indent = repeat("    ", level);  // 每层缩进 4 个空格
        for (HierarchyNode node : nodes) {
            sb.append(indent).append(node.getDisplayName()).append("\n");
            if (node.getChildren() != null && !node.getChildren().isEmpty()) {
                sb.append(buildHierarchyText(node.getChildren(), level + 1));
            }
        }
        return sb.toString();
    }

    /**
     * 主方法：构建 DimensionHierarchyInfo（包括层级树和文本表示）
     *
     * @param infos 原始数据
     * @return DimensionHierarchyInfo 包含层级结构和文本表示
     */
    public static DimensionHierarchyInfo buildHierarchy(List<DimensionTreeInfo> infos) {
        // The tree and its text come from the same node list, so the numbers in the text match the
        // node numbers; empty input gives an empty list and empty text.
        DimensionHierarchyInfo result = new DimensionHierarchyInfo();
        List<HierarchyNode> hierarchy = buildHierarchyTree(infos);
        result.setHierarchy(hierarchy);

        // 构建文本表示
        String text = buildHierarchyText(hierarchy, 0);
        result.setHierarchyText(text);

        return result;
    }

    /**
     * 构建层级树结构
     *
     * @param infos 原始数据
     * @return HierarchyNode 列表，代表树的根节点
     */
    public static List<HierarchyNode> buildHierarchyTree(List<DimensionTreeInfo> infos) {
        // Null or empty input returns an immutable empty list.
        if (infos == null || infos.isEmpty()) {
            return Collections.emptyList();
        }

        // 缓存每个父节点的子节点，以父节点ID为键
        Map<Long, List<DimensionTreeInfo>> childrenMap = new HashMap<>();
        // Rows are grouped under their parent's entry id. Only rows reachable from parent id 0
        // appear in the tree; a row whose parent is neither 0 nor an existing entry is never
        // visited.
        for (DimensionTreeInfo info : infos) {
            childrenMap.computeIfAbsent(info.getFparententryid(), k -> new ArrayList<>()).add(info);
        }

        // 对每个父节点的子节点按 fseq 排序
        for (List<DimensionTreeInfo> childList : childrenMap.values()) {
            // List.sort is stable, so siblings with equal fseq keep the order in which the rows
            // arrived.
            childList.sort(Comparator
                    .comparingLong(DimensionTreeInfo::getFseq));
        }

        // 找到所有根节点（父节点ID为0）
        List<DimensionTreeInfo> roots = childrenMap.getOrDefault(0L, new ArrayList<>());

        // 构建层级树
        List<HierarchyNode> result = new ArrayList<>(16);
        // Roots are numbered 1..n by their sorted position, and those numbers start every
        // descendant's dotted number.
        for (int i = 0; i < roots.size(); i++) {
            DimensionTreeInfo root = roots.get(i);
            String number = String.valueOf(i + 1);
            result.add(buildNodeRecursive(root, childrenMap, number));
        }

        return result;
    }

    /**
     * 递归构建节点及其子节点
     *
     * @param info        当前节点数据
     * @param childrenMap 父节点到子节点的映射
     * @param number      当前节点编号
     * @return 构建的 HierarchyNode
     */
    private static HierarchyNode buildNodeRecursive(DimensionTreeInfo info,
                                                    Map<Long, List<DimensionTreeInfo>> childrenMap,
                                                    String number) {
        // Each node keeps its plain name for matching, such as in removeDimension, and a display
        // name prefixed with its dotted number for the text view.
        HierarchyNode node = new HierarchyNode();
        node.setName(info.getFdimensiontreename());
        node.setNumber(number);
        node.setDisplayName(number + " " + info.getFdimensiontreename());

        // 获取当前节点的子节点
        List<DimensionTreeInfo> childrenInfos = childrenMap.get(info.getFentryid());
        // Children are numbered by appending their 1-based position: the second child of node
        // "1.2" gets "1.2.2". Leaves never get setChildren, which is why readers check for null
        // children.
        if (childrenInfos != null && !childrenInfos.isEmpty()) {
            List<HierarchyNode> children = new ArrayList<>(16);
            for (int i = 0; i < childrenInfos.size(); i++) {
                DimensionTreeInfo child = childrenInfos.get(i);
                String childNumber = number + "." + (i + 1);
                children.add(buildNodeRecursive(child, childrenMap, childNumber));
            }
            node.setChildren(children);
        }

        // 叶子节点不设置children字段
        return node;
    }

    /**
     * 收集所有唯一的dimensionsRelation值
     */
    private List<String> getAllUniqueDimensions(List<MetricModelInfo> metricInfo) {
        // Returns the union of every metric's related dimensions without duplicates; the HashSet
        // leaves the order of the list unspecified.
        if (metricInfo == null || metricInfo.isEmpty()) {
            return new ArrayList<>();
        }

        Set<String> uniqueDimensions = new HashSet<>();
        for (MetricModelInfo info : metricInfo) {
            List<String> relatedDimensions = info.getRelatedDimensions();
            if (relatedDimensions != null && !relatedDimensions.isEmpty()) {
                uniqueDimensions.addAll(relatedDimensions);
            }
        }
        return new ArrayList<>(uniqueDimensions);
    }

    @Override
    public JSONObject getAgentRiskWarningInfo(Long agentId) {
        // The lock key holds the current user id, so concurrent requests by the same user are
        // serialized across nodes, while different users do not wait on each other.
        long currUserId = RequestContext.get().getCurrUserId();
        // 构建分布式锁 key，按当前用户区分
        String lockKey = String.format("cbi_risk_info_lock_%s", currUserId);

        DLock lock = null;
        boolean locked = false;

        try {
            // 1. 创建分布式锁
            lock = DLock.create(lockKey);

            // 2. 尝试获取锁，超时时间为 3000 毫秒
            locked = lock.tryLock(3000);

            // If the lock is not obtained within 3000 ms, nothing is computed and an empty object
            // is returned; locked stays false, so the finally block does not unlock.
            if (!locked) {
                log.warn("未能获取到分布式锁，方法 getAgentRiskWarningInfo 未执行，lockKey: {}", lockKey);
                return new JSONObject();
            }
            // 调用 AgentMapper 中的方法，查找数据模型信息
            Long dataModelId = AgentMapper.getDatamodelIdByAgent(agentId);

            // The agent service is looked up by name; it runs every indicator query in this
            // method.
            AgentService agentService = (AgentService) kd.ai.chatbi.servicehelper.ServiceFactory.getService("AgentService");


            //调用 AgentMapper 中的方法，查找预警指标并且检查是否预警
            Map<String, RiskConfig> riskConfigMap = AgentMapper.getRiskConfig(dataModelId);
            // The risk config map is keyed by indicator alias, and each key is graded on its own,
            // so one indicator skipped with continue does not affect the others.
            List<String> indicatorKeyList = new ArrayList<>(riskConfigMap.keySet());
            RiskInfoCard riskInfoCard = new RiskInfoCard();
            RiskInfoCard.Data data = new RiskInfoCard.Data();
            RiskInfoCard.FielterItem dateFilter = new RiskInfoCard.FielterItem();
            dateFilter.setAlias("日期");
            List<String> dataTimeList = new ArrayList<>(16);
            // All indicators are queried for the same aggregated date, and that date is also the
            // single value of the "日期" filter returned to the caller.
            String dataTimeValue = dataRiskInfoTime(agentId);
            dataTimeList.add(dataTimeValue);
            dateFilter.setValues(dataTimeList);
            List<RiskInfoCard.FielterItem> dateFilterList = new ArrayList<>(16);
            dateFilterList.add(dateFilter);
            data.setFilter(dateFilterList);
            // 设置风险配置中的风险等级，返回风险类型，预警指标，预警值
            List<RiskInfoCard.RiskList> riskItemList = new ArrayList<>(16);
            for (String indicatorKey : indicatorKeyList) {
                // 获取指标预警配置
                RiskConfig riskConfig = riskConfigMap.get(indicatorKey);
                // Only configs whose activation flag is "1" are queried; others add nothing to the
                // result.
                if(riskConfig.getActivateRiskWarn().equals("1")){
                    // 获取指标数据
                    Map<String, Object> logDsl = logDSL(indicatorKey, agentId, dataTimeValue);
                    // logDSL returns the generated SQL, the data model map it used, and the date;
                    // the model map also supplies the aggregation type passed to the query.
                    Object datamodel = logDsl.get("datamodel");
                    Map<String,Object> dataModelMap = (Map<String, Object>)datamodel;
                    log.info("aggregationDateType1:{}",dataModelMap.get("aggregationDateType").toString());
                    SearchData searchData = agentService.executeQueryData(logDsl.get("sql").toString(), agentId.toString(), true, null, null, dataModelMap.get("aggregationDateType").toString());
                    log.info("logicDSL searchData：{}", JSONObject.toJSONString(searchData));
                    log.info("aggregationDateType:{}",dataModelMap.get("aggregationDateType").toString());
                    DataModel dataModel = (DataModel) dataModelMap.get("dataModel");
                    // Result rows are keyed by physical column name, so the alias is turned into
                    // the name of the matching column of the first logical table.
                    String indicatorKeyCode = dataModel.getLogicalTables().get(0).getColumns().stream().filter(f -> f.getAlias().equals(indicatorKey)).findFirst().get().getName();

                    // 获取指标数值
                    // 检查 searchData.getValues() 是否为空
                    if(searchData.getValues().isEmpty()){
                        // An empty result skips this indicator; only the first row is read below.
                        continue;
                    }
                    Object dataValues = searchData.getValues().get(0).get(indicatorKeyCode);
                    // The text "N/A" stands for a row without a value; anything else is cast to
                    // BigDecimal below. An empty evaluation method also skips grading.
                    if(!dataValues.equals("N/A") && !riskConfig.getEvaluationMethod().isEmpty()) {
                        // FIXED with method "1": lower values are worse. value ≤ high gives H,
                        // high < value ≤ mid gives M, mid < value ≤ low gives L, above low gives
                        // none. Example: thresholds high 50, mid 70, low 90 grade 65 as M and 95
                        // as none. The four warning and method pairs are disjoint, so at most one
                        // of these blocks runs per indicator.
                        if (riskConfig.getWarningMethod().equals("FIXED") && riskConfig.getEvaluationMethod().equals("1")) {
                            // 判断指标是否在预警范围内
                            BigDecimal indicatorDataValues = (BigDecimal)dataValues;
                            CosmicBi.BiFormat biFormat = getFormater(riskConfig.getDisplayFormatStr());
                            try {
                                BigDecimal lowRisk = new BigDecimal(riskConfig.getLowRiskValue());
                                BigDecimal midRisk = new BigDecimal(riskConfig.getMidRiskValue());
                                BigDecimal highRisk = new BigDecimal(riskConfig.getHighRiskValue());
                                // 对比指标值与风险阈值
                                String level = "none";
                                if (indicatorDataValues.compareTo(highRisk) <= 0) {
                                    level = "H";
                                } else if (indicatorDataValues.compareTo(midRisk) <= 0 && indicatorDataValues.compareTo(highRisk) > 0){
                                    level = "M";
                                } else if (indicatorDataValues.compareTo(lowRisk) <= 0 && indicatorDataValues.compareTo(midRisk) > 0){
                                    level = "L";
                                }
                                // 根据风险等级和各风险等级的值生成提示信息
                                if(level.equals("L")|| level.equals("M")|| level.equals("H")){
                                    RiskInfoCard.RiskList riskList = new RiskInfoCard.RiskList();
                                    riskList.setLevel(level);
                                    riskList.setFieldalias(indicatorKey);
                                    riskList.setValue(indicatorDataValues.toString());
                                    riskList.setType(riskConfig.getWarningMethod());
                                    riskList.setSort(riskConfig.getEvaluationMethod());
                                    riskList.setBiFormat(biFormat);
                                    List<String> riskValueIntervalList = new ArrayList<>(16);
                                    riskValueIntervalList.add(highRisk.toString());
                                    riskValueIntervalList.add(midRisk.toString());
                                    riskValueIntervalList.add(lowRisk.toString());
                                    riskList.setValueInterval(riskValueIntervalList);
                                    indicatorDataValues.setScale(2,RoundingMode.HALF_UP);
                                    String info = " ";
                                    // 判断属于什么风险区间
                                    if ("H".equals(level)) {
                                        info = "在" + highRisk.toString() + " 以下，属于高风险区间";
                                    } else if ("M".equals(level)) {
                                        info = "在" + highRisk.toString() + " 和 " + midRisk.toString() + " 之间，属于中风险区间";
                                    } else if ("L".equals(level)) {
                                        info = "在" + midRisk.toString() + " 和 " + lowRisk.toString() + " 之间，属于低风险区间";
                                    }
                                    riskList.setInfo(info);
                                    riskItemList.add(riskList);
                                }
                            } catch (NumberFormatException e) {
                                log.warn(new StringBuilder().append("指标字段 [").append(indicatorKeyCode).append("] 的值转换失败，跳过风险判定").toString(), e);
                                continue;
                            }
                        }
                        // FIXED with method "2": higher values are worse. value ≥ high gives H,
                        // mid ≤ value < high gives M, low ≤ value < mid gives L, below low gives
                        // none. Example: thresholds high 90, mid 70, low 50 grade 75 as M and 40
                        // as none.
                        if (riskConfig.getWarningMethod().equals("FIXED") && riskConfig.getEvaluationMethod().equals("2")) {
                            // 判断指标是否在预警范围内
                            BigDecimal indicatorDataValues = (BigDecimal)dataValues;
                            CosmicBi.BiFormat biFormat = getFormater(riskConfig.getDisplayFormatStr());
                            RiskInfoCard.RiskList riskList = new RiskInfoCard.RiskList();
                            try {
                                BigDecimal lowRisk = new BigDecimal(riskConfig.getLowRiskValue());
                                BigDecimal midRisk = new BigDecimal(riskConfig.getMidRiskValue());
                                BigDecimal highRisk = new BigDecimal(riskConfig.getHighRiskValue());
                                // 对比指标值与风险阈值
                                String level = "none";
                                if (indicatorDataValues.compareTo(highRisk) >= 0) {
                                    level = "H";
                                } else if (indicatorDataValues.compareTo(midRisk) >= 0 && indicatorDataValues.compareTo(highRisk) < 0){
                                    level = "M";
                                } else if (indicatorDataValues.compareTo(lowRisk) >= 0 && indicatorDataValues.compareTo(midRisk) < 0){
                                    level = "L";
                                }
                                // 根据风险等级和各风险等级的值生成提示信息
                                if(level.equals("L")|| level.equals("M")|| level.equals("H")){
                                    riskList.setLevel(level);
                                    riskList.setFieldalias(indicatorKey);
                                    riskList.setValue(indicatorDataValues.toString());
                                    riskList.setType(riskConfig.getWarningMethod());
                                    riskList.setSort(riskConfig.getEvaluationMethod());
                                    riskList.setBiFormat(biFormat);
                                    List<String> riskValueIntervalList = new ArrayList<>(16);
                                    riskValueIntervalList.add(highRisk.toString());
                                    riskValueIntervalList.add(midRisk.toString());
                                    riskValueIntervalList.add(lowRisk.toString());
                                    riskList.setValueInterval(riskValueIntervalList);

                                    indicatorDataValues.setScale(2,RoundingMode.HALF_UP);
                                    String info = "在";
                                    // 判断属于什么风险区间
                                    if ("H".equals(level)) {
                                        info = info + highRisk.toString() + " 以上，属于高风险区间";
                                    } else if ("M".equals(level)) {
                                        info = info + midRisk.toString() + " 和 " + highRisk.toString() + " 之间，属于中风险区间";
                                    } else if ("L".equals(level)) {
                                        info = info + lowRisk.toString() + " 和 " + midRisk.toString() + " 之间，属于低风险区间";
                                    }
                                    riskList.setInfo(info);
                                    riskItemList.add(riskList);
                                }
                            } catch (NumberFormatException e) {
                                log.warn(new StringBuilder().append("指标字段 [").append(indicatorKeyCode).append("] 的值转换失败，跳过风险判定").toString(), e);
                                continue;
                            }
                        }
                        // COMPARE with method "1": the indicator is divided by a comparison
                        // indicator, queried for the same date, and lower ratios are worse. A
                        // negative ratio gives E. Otherwise ratio ≤ high gives H, high < ratio ≤
                        // mid gives M, mid < ratio ≤ low gives L. Example: high 0.5, mid 0.8, low
                        // 1.0 grade 0.6 as M and 0.3 as H.
                        if (riskConfig.getWarningMethod().equals("COMPARE") && riskConfig.getEvaluationMethod().equals("1")) {
                            // 对比指标
                            BigDecimal indicatorDataValues = (BigDecimal)dataValues;
                            RiskInfoCard.RiskList riskList = new RiskInfoCard.RiskList();
                            CosmicBi.BiFormat biFormat = getFormater(riskConfig.getDisplayFormatStr());
                            try {
                                BigDecimal lowRisk = new BigDecimal(riskConfig.getLowRiskValue());
                                BigDecimal midRisk = new BigDecimal(riskConfig.getMidRiskValue());
                                BigDecimal highRisk = new BigDecimal(riskConfig.getHighRiskValue());
                                // 对比指标值与风险阈值
                                String level = "none";
                                // 用与指标比较的字段作为分母
                                String compareTarget = riskConfig.getCompareTarget();
// 若分母字段（compareTarget）未配置，则逃过风险判定
                                if (StringUtils.isBlank(compareTarget)) {
                                    log.warn("未配置对比指标字段，逃过风险判定");
                                    // Inside the loop, continue moves straight on to the next
                                    // indicator, so an indicator without a compare target is never
                                    // graded.
                                    continue;
                                }
                                // The configured compare target is turned into a code, and logDSL
                                // then matches that code against column aliases, so the code must
                                // equal the alias of a column in the model.
                                String compareTargetCode = AgentMapper.getCompareTargetCode(agentId, compareTarget);
                                // 获取对比指标的数据
                                Map<String, Object> logDSL1 = logDSL(compareTargetCode, agentId, dataTimeValue);
                                Object compareDataModel = logDSL1.get("datamodel");
                                Map<String,Object> compareDataModelMap = (Map<String, Object>)compareDataModel;
                                SearchData compareSearchData = agentService.executeQueryData(logDSL1.get("sql").toString(), agentId.toString(), true, null, null, compareDataModelMap.get("aggregationDateType").toString());
                                DataModel comDataModel = (DataModel) compareDataModelMap.get("dataModel");
                                String compareIndicatorKeyCode = comDataModel.getLogicalTables().get(0).getColumns().stream()
                                        .filter(f -> f.getAlias().equals(compareTargetCode)).findFirst().get().getName();
                                // 获取对比指标数值
                                if (compareSearchData.getValues().isEmpty()) {
                                    continue;
                                }
                                Object compareDataValues = compareSearchData.getValues().get(0)
                                        .get(compareIndicatorKeyCode);
                                if(!compareDataValues.equals("N/A")) {
                                    // 计算指标与对比指标的比值
                                    BigDecimal compareIndicatorDataValues = (BigDecimal)compareDataValues;
                                    BigDecimal ratio = BigDecimal.ZERO;
                                    if (compareIndicatorDataValues.compareTo(BigDecimal.ZERO) == 0) {
                                        log.warn("对比指标字段 [" + compareTarget + "] 的值为 0，设置 ratio 为 0");
                                        ratio = BigDecimal.valueOf(Double.POSITIVE_INFINITY);
                                    } else {
                                        // The ratio is kept to 10 decimal places with HALF_UP
                                        // rounding before it is compared with the thresholds.
                                        ratio = indicatorDataValues.divide(compareIndicatorDataValues, 10, RoundingMode.HALF_UP);
                                    }
                                    // 检查是否为负数
                                    if (ratio.compareTo(BigDecimal.ZERO) < 0) {
                                        log.warn("ratio 为负数，判定为预警异常");
                                        level = "E";
                                    } else if (ratio.compareTo(highRisk) > 0 && ratio.compareTo(midRisk) <= 0){
                                        level = "M";
                                    } else if (ratio.compareTo(midRisk) > 0 && ratio.compareTo(lowRisk) <= 0){
                                        level = "L";
                                    } else if (ratio.compareTo(highRisk) <= 0){
                                        level = "H";
                                    }
                                    // 根据风险等级和各风险等级的值生成提示信息
                                    if(level.equals("L")|| level.equals("M")|| level.equals("H")|| level.equals("E")){
                                        riskList.setLevel(level);
                                        riskList.setFieldalias(indicatorKey);
                                        riskList.setValue(indicatorDataValues.toString());
                                        riskList.setType(riskConfig.getWarningMethod());
                                        riskList.setSort(riskConfig.getEvaluationMethod());
                                        riskList.setBiFormat(biFormat);
                                        riskList.setMeasure(compareTargetCode);
                                        List<String> riskValueIntervalList = new ArrayList<>(16);
                                        riskValueIntervalList.add(highRisk.toString());
                                        riskValueIntervalList.add(midRisk.toString());
                                        riskValueIntervalList.add(lowRisk.toString());
                                        riskList.setValueInterval(riskValueIntervalList);
                                        // The text gives the ratio rounded to two decimals; for
                                        // level E none of the branches below adds a range, so the
                                        // text ends after "在".
                                        String info = "对比" + compareTargetCode + "的比例为" + formatRatio(ratio) + "，在";
                                        if ("H".equals(level)) {
                                            info = info + highRisk.toString() + "以下，处于高风险区间";
                                        } else if ("M".equals(level)) {
                                            info = info + highRisk.toString() + "到" + midRisk.toString() + "之间，属于中风险区间";
                                        } else if ("L".equals(level)) {
                                            info = info + midRisk.toString() + "到" + lowRisk.toString() + "之间，属于低风险区间";
                                        }
                                        riskList.setInfo(info);
                                        riskItemList.add(riskList);
                                    }
                                }
                            } catch (NumberFormatException e) {
                                log.warn(new StringBuilder().append("指标字段 [").append(indicatorKeyCode).append("] 的值转换失败，跳过风险判定").toString(), e);
                                continue;
                            }
                        }
                        // COMPARE with method "2": higher ratios are worse. A zero comparison
                        // value is graded H straight away with the ratio left at zero. Otherwise a
                        // negative ratio gives E, and then high > ratio ≥ mid gives M, mid > ratio
                        // ≥ low gives L, ratio ≥ high gives H. Example: high 1.2, mid 1.0, low 0.8
                        // grade 1.1 as M and 0.5 as none.
                        if (riskConfig.getWarningMethod().equals("COMPARE") && riskConfig.getEvaluationMethod().equals("2")) {
                            // 对比指标
                            BigDecimal indicatorDataValues = (BigDecimal)dataValues;
                            RiskInfoCard.RiskList riskList = new RiskInfoCard.RiskList();
                            CosmicBi.BiFormat biFormat = getFormater(riskConfig.getDisplayFormatStr());
                            try {
                                BigDecimal lowRisk = new BigDecimal(riskConfig.getLowRiskValue());
                                BigDecimal midRisk = new BigDecimal(riskConfig.getMidRiskValue());
                                BigDecimal highRisk = new BigDecimal(riskConfig.getHighRiskValue());
                                // 对比指标值与风险阈值
                                String level = "none";
                                // 用与指标比较的字段作为分母
                                String compareTarget = riskConfig.getCompareTarget();
// 若分母字段（compareTarget）未配置，则逃过风险判定
                                if (StringUtils.isBlank(compareTarget)) {
                                    log.warn("未配置对比指标字段，逃过风险判定");
                                    continue;
                                }
                                String compareTargetCode = AgentMapper.getCompareTargetCode(agentId, compareTarget);
                                // 获取对比指标的数据
                                Map<String, Object> logDSL1 = logDSL(compareTargetCode, agentId, dataTimeValue);
                                Object compareDataModel = logDSL1.get("datamodel");
                                Map<String,Object> compareDataModelMap = (Map<String, Object>)compareDataModel;
                                SearchData compareSearchData = agentService.executeQueryData(logDSL1.get("sql").toString(), agentId.toString(), true, null, null, compareDataModelMap.get("aggregationDateType").toString());
                                DataModel comDataModel = (DataModel) compareDataModelMap.get("dataModel");
                                String compareIndicatorKeyCode = comDataModel.getLogicalTables().get(0).getColumns().stream()
                                        .filter(f -> f.getAlias().equals(compareTargetCode)).findFirst().get().getName();
                                // 获取对比指标数值
                                if (compareSearchData.getValues().isEmpty()) {
                                    continue;
                                }
                                Object compareDataValues = compareSearchData.getValues().get(0)
                                        .get(compareIndicatorKeyCode);
                                if(!compareDataValues.equals("N/A")) {
                                    // 计算指标与对比指标的比值
                                    BigDecimal compareIndicatorDataValues = (BigDecimal)compareDataValues;
                                    BigDecimal ratio = BigDecimal.ZERO;
                                    if (compareIndicatorDataValues.compareTo(BigDecimal.ZERO) == 0) {
                                        log.warn("对比指标字段 [" + compareTarget + "] 的值为 0，设置 ratio 为 0");
                                        level = "H";
                                    } else {
                                        ratio = indicatorDataValues.divide(compareIndicatorDataValues, 10, RoundingMode.HALF_UP);
                                    }
                                    // 检查是否为负数
                                    if ("H".equals(level)) {
                                        // 对比指标为 0 时已判定为高风险
                                    } else if (ratio.compareTo(BigDecimal.ZERO) < 0) {
                                        log.warn("ratio 为负数，判定为预警异常");
                                        level = "E";
                                    } else if (ratio.compareTo(highRisk) < 0 && ratio.compareTo(midRisk) >= 0){
                                        level = "M";
                                    } else if (ratio.compareTo(midRisk) < 0 && ratio.compareTo(lowRisk) >= 0){
                                        level = "L";
                                    } else if (ratio.compareTo(highRisk) >= 0){
                                        level = "H";
                                    }
                                    // 根据风险等级和各风险等级的值生成提示信息
                                    if(level.equals("L")|| level.equals("M")|| level.equals("H")|| level.equals("E")){
                                        riskList.setLevel(level);
                                        riskList.setFieldalias(indicatorKey);
                                        riskList.setValue(indicatorDataValues.toString());
                                        riskList.setType(riskConfig.getWarningMethod());
                                        riskList.setSort(riskConfig.getEvaluationMethod());
                                        riskList.setBiFormat(biFormat);
                                        riskList.setMeasure(compareTargetCode);
                                        List<String> riskValueIntervalList = new ArrayList<>(16);
                                        riskValueIntervalList.add(highRisk.toString());
                                        riskValueIntervalList.add(midRisk.toString());
                                        riskValueIntervalList.add(lowRisk.toString());
                                        riskList.setValueInterval(riskValueIntervalList);
                                        // With a zero comparison value no real ratio exists, so
                                        // the text shows "NA" in place of the number.
                                        String info = "对比" + compareTargetCode + "的比例为" + (compareIndicatorDataValues.signum() == 0 ? "NA" : formatRatio(ratio)) + "，在";
                                        if ("H".equals(level)) {
                                            info = info + highRisk.toString() + "以上，处于高风险区间";
                                        } else if ("M".equals(level)) {
                                            info = info + midRisk.toString()  + "到" + highRisk.toString() + "之间，属于中风险区间";
                                        } else if ("L".equals(level)) {
                                            info = info + lowRisk.toString() + "到" + midRisk.toString()  + "之间，属于低风险区间";
                                        }
                                        riskList.setInfo(info);
                                        riskItemList.add(riskList);
                                    }
                                }
                            } catch (NumberFormatException e) {
                                log.warn(new StringBuilder().append("指标字段 [").append(indicatorKeyCode).append("] 的值转换失败，跳过风险判定").toString(), e);
                                continue;
                            }
                        }
                    }
                }
            }
            // The response data carries one date filter and the graded items, and indicators that
            // were skipped or not graded do not appear.
            data.setRiskItem(riskItemList);
            riskInfoCard.setData(data);

            // Only the data part of the card is serialized, then parsed back so the caller
            // receives a JSONObject.
            return JSONObject.parseObject(JSONObject.toJSONString(riskInfoCard.getData()));
        } catch (Exception e) {
            log.error("获取风险预警信息失败: {}", e.getMessage(), e);
            return new JSONObject();
        } finally {
            // The lock is released only when it was acquired; if unlocking throws, the key is
            // force-released so that later requests by this user are not blocked.
            if (lock != null && locked) {
                try {
                    // 释放锁
                    lock.unlock();
                } catch (Exception e) {
                    // 解锁失败时强制释放该锁
                    DLock.forceUnlock(lockKey); // 仅在必要时使用
                }
            }
        }
    }

    /**
     * Chooses the reference date for risk queries: a per-agent entry in the basedate_config JSON,
     * keyed by the agent id as text and parsed as an ISO yyyy-MM-dd date, otherwise today. It then
     * shortens the date to the model's aggregation grain, so a MONTH model returns yyyy-MM text.
     */
    private String dataRiskInfoTime(Long agentId) {
        AgentService agentService = (AgentService) kd.ai.chatbi.servicehelper.ServiceFactory.getService("AgentService");
        Map<String, Object> dataModelMap = agentService.getDataModelMap(agentId, "");
        String dataString = ChatBiConfig.getConfigValue("basedate_config");
        // An unset config is treated as an empty JSON object, so agents without an entry fall back
        // to today.
        if (StringUtils.isEmpty(dataString)) {
            dataString = "{}";
        }
        JSONObject basedateConfig = JSONObject.parseObject(dataString);
        String basedateStr = basedateConfig.getString(agentId.toString());
        LocalDate today;
        if (basedateStr == null) {
            // 获取当前日期
            today = LocalDate.now();
        } else {
            // 使用解析后的日期
            today = LocalDate.parse(basedateStr);
        }

        String aggInfo = dataModelMap.get("aggregationDateType") != null
                ? dataModelMap.get("aggregationDateType").toString() : null;
        return getAggregatedDate(today, aggInfo);
    }

    /**
     * 构建指标的DSL查询语句
     *
     * @param indicatorKey   指标字段名称
     * @param agentId        智能体ID
     * @param aggregatedDate 聚合后的日期值
     * @return Map包含sql、datamodel和dataTime
     */
    private Map<String, Object> logDSL(String indicatorKey, Long agentId, String aggregatedDate) {
        // Builds a query for one indicator at one date. Each call fetches the data model again,
        // resolves the indicator column by alias and the date column as the DATE column aliased
        // "日期". Example: indicator column amount, logical table sales_lt and date column bizdate
        // give SELECT fcbi_columndate, amount FROM sales_lt WHERE bizdate = '<date>'.
        AgentService agentService = (AgentService) kd.ai.chatbi.servicehelper.ServiceFactory.getService("AgentService");
        // 获取智能体对应的数据模型信息
        Map<String, Object> dataModelMap = agentService.getDataModelMap(agentId, "");
        // 获取指定的指标字段
        DataModel dataModel = (DataModel)dataModelMap.get("dataModel");
        // The column must exist in the first logical table, otherwise Optional.get throws and the
        // calling risk computation ends.
        String indicatorKeyCode = dataModel.getLogicalTables().get(0).getColumns()
                .stream()
                .filter(f -> f.getAlias().equals(indicatorKey))
                .findFirst()
                .get().getName();
        //获取日期维度字段
        String dateCode = dataModel.getLogicalTables().get(0).getColumns()
                .stream()
                .filter(f -> f.getType().equals("DATE"))
                .filter(f -> f.getAlias().equals("日期"))
                .findFirst()
                .get().getName();

        String logicalTableName = dataModelMap.get("t_logicalTable").toString();

        // 构建 DSL SQL
        String sql = String.format("SELECT %s, %s FROM %s WHERE %s = '%s'",
                "fcbi_columndate",
                indicatorKeyCode,
                logicalTableName,
                dateCode,
                aggregatedDate);

        // 返回 DSL 和日期
        Map<String, Object> resultMap = new HashMap<>(16);
        resultMap.put("sql", sql);
        resultMap.put("datamodel",dataModelMap);
        resultMap.put("dataTime",aggregatedDate);
        return resultMap;
    }

    /**
     * Formats a date at the given grain: YEAR gives yyyy, MONTH gives yyyy-MM, and DAY or any
     * other value gives yyyy-MM-dd. Case does not matter, so "month" also gives yyyy-MM. A null
     * grain gives the full date, and a null date gives "unknown".
     */
    public static String getAggregatedDate(LocalDate date, String aggInfo) {
        if (date == null || aggInfo == null) {
            return date != null
                    ? date.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"))
                    : "unknown";
        }

        switch (aggInfo.toUpperCase()) {
            case "YEAR":
                // 返回年份格式，如 "2024"
                return date.format(DateTimeFormatter.ofPattern("yyyy"));

            case "MONTH":
                // 返回年-月格式，如 "2024-10"
                return date.format(DateTimeFormatter.ofPattern("yyyy-MM"));

            case "DAY":
            default:
                // 返回日期格式，如 "2024-10-22"
                return date.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
        }
    }

    /**
     * HALF_UP rounding to two places: 0.6666666667 becomes "0.67" and 0.125 becomes "0.13".
     */
    private String formatRatio(BigDecimal ratio) {
        // 设置保留两位小数
        return ratio.setScale(2, RoundingMode.HALF_UP).toString();
    }

    /**
     * Turns a number-format string into a chart format built from its first rich part. Precision
     * is the length of the decimal part minus 2, never below zero: a length of 4 gives "2", and a
     * length of 2 or less gives "0". Separator, prefix, suffix and unit power are copied, and
     * rounding is always "round".
     */
    public static CosmicBi.BiFormat getFormater(String formater) {
        CosmicBi.BiFormat biFormat = new CosmicBi.BiFormat();
        NumberFormater numberFormater = new NumberFormater(formater);
        NumberFormater.RichFormatString rich = numberFormater.getFirstRichFormatString();

        biFormat.setPrecision(String.valueOf(Math.max(0, rich.getDecimalPure().length() - 2)));
        biFormat.setSeparator(rich.getSeparator());
        biFormat.setPrefix(rich.getPrefix());
        biFormat.setSuffix(rich.getSuffix());
        biFormat.setPow(String.valueOf(rich.getUnitPower()));
        biFormat.setPrecisionType("round");

        return biFormat;
    }

    /**
     * @param agentBaseId: 智能体主表id
     * @Description: 初始化 智能分析配置
     */
    @Override
    public void initialAnalysisConfig(Long agentBaseId) {
        // 判断是否已经存在智能分析配置
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("agentbaseid", "=", agentBaseId));
        // Any existing analysis row for the agent skips the whole seeding, so repeated calls do
        // not add duplicates.
        boolean exists = QueryServiceHelper.exists("cbi_agent_analysis", filters.toArray(new QFilter[0]));
        if (exists) {
            log.info("当前智能分析配置已存在，跳过初始化");
            return;
        }
        // Each element of the bundled config becomes one analysis header row plus one entry row
        // per item in its "analysiss" array.
        JSONArray analysisConfigs = CommonResourceLoader.loadAnalysisConfig();
        if (CollectionUtils.isNotEmpty(analysisConfigs)) {
            for (int i = 0; i < analysisConfigs.size(); i++) {
                // 获取分析配置id
                Long analysisConfigId = ORM.create().genLongId("cbi_agent_analysis");
                JSONObject analysisConfig = analysisConfigs.getJSONObject(i);
                String name = analysisConfig.getString("name");
                String keyword = analysisConfig.getString("keyword");
                String pictureField = analysisConfig.getString("pictureField");
                JSONArray analysiss = analysisConfig.getJSONArray("analysiss");
                // 初始化主表数据
                List<Object[]> tableData = new ArrayList<>(16);
                // Values must stay in the order of fieldStrList. Status "0" is stored, and
                // queryAnalysisInfo returns only status '1', so seeded analyses stay hidden until
                // that status changes.
                List<Object> rowList = new ArrayList<>(4);
                rowList.add(analysisConfigId.longValue());
                rowList.add(name);
                rowList.add(RequestContext.get().getCurrUserId());
                rowList.add(RequestContext.get().getCurrUserId());
                rowList.add(new Date());
                rowList.add(new Date());
                rowList.add(agentBaseId);
                rowList.add("0");
                rowList.add(pictureField);
                rowList.add(keyword);
                tableData.add(rowList.toArray());
                List<String> fieldStrList = Arrays.asList("fid", "fname", "fcreatorid", "fmodifierid", "fcreatetime", "fmodifytime", "fagentbaseid", "fstatus", "fpicturefield", "fkeyword");
                List<String> symbolList = Arrays.asList("?", "?", "?", "?", "?", "?", "?", "?", "?", "?");
                String insertSql = String.format("insert into %s (%s) values (%s)", "t_cbi_agent_analysis",
                        String.join(",", fieldStrList), String.join(",", symbolList));
                DB.executeBatch(DBRoute.of("aidb"), insertSql, tableData);
                // 初始化智能分析配置明细
                tableData = new ArrayList<>(16);
                // Entries get a 1-based fseq in file order, and any absent text field is stored as
                // a single space, not as null.
                for (int j = 0; j < analysiss.size(); j++) {
                    JSONObject analysis = analysiss.getJSONObject(j);
                    rowList = new ArrayList<>(4);
                    rowList.add(analysisConfigId.longValue());
                    rowList.add(Long.valueOf(ID.genLongId()));
                    rowList.add(j + 1);
                    rowList.add(Optional.ofNullable(analysis.getString("title")).orElse(" "));
                    rowList.add(Optional.ofNullable(analysis.getString("type")).orElse(" "));
                    rowList.add(Optional.ofNullable(analysis.getString("measure")).orElse(" "));
                    rowList.add(Optional.ofNullable(analysis.getString("dimension")).orElse(" "));
                    rowList.add(Optional.ofNullable(analysis.getString("dateType")).orElse(" "));
                    rowList.add(Optional.ofNullable(analysis.getString("dateValue")).orElse(" "));
                    rowList.add(Optional.ofNullable(analysis.getString("customFormat")).orElse(" "));
                    rowList.add(Optional.ofNullable(analysis.getString("prompt")).orElse(" "));
                    rowList.add(Optional.ofNullable(analysis.getString("outFormat")).orElse(" "));
                    tableData.add(rowList.toArray());
                }
                List<String> entryFieldStrList = Arrays.asList("fid", "fentryid", "fseq", "ftitle", "ftype", "fmeasure",
                        "fdimension", "fdatetype", "fdatevalue", "fcustomformat", "fprompt_tag", "foutformat_tag");
                // Twelve placeholders for twelve columns; adding a column means adding it to both
                // lists and to rowList in the same position.
                List<String> entrySymbolList = Arrays.asList("?", "?", "?", "?", "?", "?", "?", "?", "?", "?", "?", "?");
                insertSql = String.format("insert into %s (%s) values (%s)", "t_cbi_agent_analysisentry",
                        String.join(",", entryFieldStrList), String.join(",", entrySymbolList));
                // Header and entries are written by two separate batch calls for each analysis.
                DB.executeBatch(DBRoute.of("aidb"), insertSql, tableData);
            }
        }
    }

    /**
     * Applies the agent's rewrite rules to the question. With no rules the question comes back
     * unchanged; either way the result is a one-entry map under the key "rewrittenQuestion".
     */
    @Override
    public Map<String, Object> getRewrittenQuestion(Long agentId, String question) {
        String name = "rewrittenQuestion";
        List<RewrittenQuestionDTO> rewrittenQuestion = AgentMapper.getRewrittenQuestion(agentId);
        if(rewrittenQuestion.isEmpty()) {
            return Collections.singletonMap(name, question);
        }
        String rewritten = buildRewrittenQuestion(question, rewrittenQuestion, 0L);
        return Collections.singletonMap(name, rewritten);
    }

    /**
     * Rules form a tree: among the rules under parentId, the first whose phrase occurs in the
     * question is applied. Every occurrence of that phrase is replaced, then only that rule's
     * children are tried. Example: a root rule "sales" to "sales amount" with a child "last month"
     * to "previous month" turns "sales last month" into "sales amount previous month". Root rules
     * are not tried again after a match.
     */
    private static String buildRewrittenQuestion(String question,List<RewrittenQuestionDTO> rewrittenQuestion,long parentId) {
        Optional<RewrittenQuestionDTO> first = rewrittenQuestion.stream()
                .filter(item -> item.getFparententryid().longValue() == parentId)
                .filter(item -> question.contains(item.getFquestionphrase()))
                .findFirst();
        if(first.isPresent()) {
            RewrittenQuestionDTO replaceDTO = first.get();
            String rewritten = question.replace(replaceDTO.getFquestionphrase(),replaceDTO.getFrewritingphrase());
            return buildRewrittenQuestion(rewritten, rewrittenQuestion,replaceDTO.getFentryid());
        }
        return question;
    }
}
