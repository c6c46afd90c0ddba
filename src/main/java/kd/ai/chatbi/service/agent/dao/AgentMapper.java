/*
 * Reads and writes the chat-BI configuration tables for agents, data models, dimensions, metrics,
 * recommended questions, question rewriting and usage statistics, all through static JDBC-style
 * queries on the DB helper. Most reads follow one chain of keys: agent row
 * (t_cbi_agent_base.fdatamodel) gives the data model id, whose semantic config row
 * (t_cbi_datamodel_semcnf.fid) is the parent key of the metric rows in t_cbi_datamodel_cnfd. Each
 * metric row's fentryid keys its data-source joins in t_cbi_join_message_cnf, and those
 * data-source ids key the field metadata in t_cbi_datasource_meta. Dimension reads go from the
 * data model to t_cbi_dimension_config.fid, which parents the flat dimension, dimension bill,
 * association and tree tables. No state is shared between calls apart from the logger; several
 * writers rely on counts read first, such as a metric's sequence number or a join's priority.
 */
package kd.ai.chatbi.service.agent.dao;

import com.alibaba.fastjson.JSONObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.ai.chatbi.common.cons.CBIConstant;
import kd.ai.chatbi.common.entity.AgentOperationDTO;
import kd.ai.chatbi.common.entity.DimensionAndMetricInfo;
import kd.ai.chatbi.common.entity.DimensionHierarchyInfo;
import kd.ai.chatbi.common.entity.DimensionInfo;
import kd.ai.chatbi.common.entity.DimensionTreeInfo;
import kd.ai.chatbi.common.entity.Field;
import kd.ai.chatbi.common.entity.IndicatorModel;
import kd.ai.chatbi.common.entity.MetricDataModelDTO;
import kd.ai.chatbi.common.entity.MetricModelInfo;
import kd.ai.chatbi.common.entity.RewrittenQuestionDTO;
import kd.ai.chatbi.common.entity.RiskConfig;
import kd.ai.chatbi.common.entity.computerMetricInfo;
import kd.ai.chatbi.common.enums.DataSourceNDimensionConfigEnum;
import kd.ai.chatbi.common.enums.EvaluationMethod;
import kd.ai.chatbi.common.enums.ReachRule;
import kd.ai.chatbi.common.utils.MapUtils;
import kd.ai.chatbi.common.utils.StringUtils;
import kd.ai.chatbi.service.agent.impl.AgentDataModelService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Has no instance state; the logger is the only field, and every public method is static, so each
 * call opens its own queries and keeps nothing between calls.
 */
public class AgentMapper {

    private static final Log log = LogFactory.getLog(AgentMapper.class);

    /**
     * Resolves the model type in two lookups: the agent row gives the data model id, and the data
     * model row gives fmodeltype. When either row is missing the result is null, and the second
     * query runs even if the first returned null.
     */
    public static String getDataModelType(Long agentId) {
        String sql = "select fdatamodel,fname from t_cbi_agent_base where fid = ?";
        Long datamodelId = DB.query(DBRoute.of("aidb"), sql, new Object[]{agentId}, rs -> {
            if (rs.next()) {
                return rs.getLong("fdatamodel");
            }
            return null;
        });
        String datamodelSql = "select fmodeltype from t_cbi_datamodel where fid = ?";
        return DB.query(DBRoute.of("aidb"), datamodelSql, new Object[]{datamodelId}, rs -> {
            if (rs.next()) {
                return rs.getString("fmodeltype");
            }

            return null;
        });
    }


    /**
     * 获取数据模型参数
     *
     * @param agentId
     * @return
     */
    public static Map<String, Object> getDataModelInfo(Long agentId) {
        //得到数据模型参数的Map
        Map<String, Object> dataModelInfo = new HashMap<>(10);
        //查询数据模型id
        String sql = "select fdatamodel,fname from t_cbi_agent_base where fid = ?";
        Long datamodelId = DB.query(DBRoute.of("aidb"), sql, new Object[]{agentId}, rs -> {
            if (rs.next()) {
                return rs.getLong("fdatamodel");
            }
            return null;
        });
        // An agent without a row yields null rather than an empty map, so callers must check for
        // null before reading any key.
        if (datamodelId == null) {
            return null;
        }
        dataModelInfo.put("datamodelId", datamodelId);
        //查询数据模型名称
        String datamodelSql = "select fname from t_cbi_datamodel where fid = ?";
        // Each matching row overwrites the same key, so if several rows exist the last one read
        // supplies datamodelName.
        DB.query(DBRoute.of("aidb"), datamodelSql, new Object[]{datamodelId}, rs -> {
            while (rs.next()) {
                dataModelInfo.put("datamodelName", rs.getString("fname"));
            }
            return null;
        });

        //查询日期配置id、日期类型、日期格式等信息
        sql = "select fid,faggregationdatetype,faggdateformat from t_cbi_aggr_date_config where fdatamodelid = ?";
        // Reads the aggregation-date settings of the data model into a fresh map. Each row
        // overwrites the three keys, so only the last row's values survive. With no rows the map
        // is empty, nothing is added to dataModelInfo, and aggrid below is null.
        Map<String, Object> metricmaps = DB.query(DBRoute.of("aidb"), sql, new Object[]{datamodelId}, rs -> {
            Map<String, Object> map = new HashMap<>(2);
            while (rs.next()) {
                map.put("aggrid", rs.getLong("fid"));
                map.put("aggregationDateType", rs.getString("faggregationdatetype"));
                map.put("aggdateformat", rs.getString("faggdateformat"));
            }
            return map;
        });

        dataModelInfo.putAll(metricmaps);
        // The aggregation config id is the parent key of the data-source config rows, so this
        // lookup must run before the data-source query.
        Long aggrid = (Long) metricmaps.get("aggrid");
        //查询数据集信息，fdatasourceid、日期字段key、日期格式、序号
        sql = "select fdatasourceid,fdatefieldkey,fdateformat,fseq from t_cbi_datasource_config where fid = ?";
        // Builds the map of data-source id to its date settings: aggFieldKey is the date field
        // used for time filtering, plus dateformat and seq. These same inner maps are enriched
        // later in this method and are also stored under dataSources, so later changes show up
        // there too.
        Map<Long, Map<String, String>> datasources = DB.query(DBRoute.of("aidb"), sql, new Object[]{aggrid}, rs -> {
            Map<Long, Map<String, String>> map = new HashMap<>(2);
            while (rs.next()) {
                Map<String, String> submap = new HashMap<>(2);
                submap.put("aggFieldKey", rs.getString("fdatefieldkey"));
                submap.put("dateformat", rs.getString("fdateformat"));
                submap.put("seq", rs.getString("fseq"));
                map.put(rs.getLong("fdatasourceid"), submap);
            }
            return map;
        });
        dataModelInfo.put("dataSources", datasources);
        //查询数据模型的所有维度和指标信息
        getAllDimensionAndIndicators(datamodelId, dataModelInfo, false, datasources);
        //获取所有数据集的字段
        Map<Long, Map<String, Field>> allSourcefields = new HashMap<>(2);
        // Loads the field metadata of each data source into its own map keyed by the field's
        // unique code (fcode), so a code repeated in one source keeps only the last row. Each
        // Field also records its source id as a string.
        datasources.keySet().forEach(datasourceId -> {
            //查询meta信息
            String filedsql = "select ffieldcode,ffieldname,fdisplayname,ffieldtype,findextype,fcode,fbdformid,fbdfieldcode,fvaluesourcetype from t_cbi_datasource_meta where fid = ?";
            Map<String, Field> fieldMap = DB.query(DBRoute.of("aidb"), filedsql, new Object[]{datasourceId}, rs -> {
                Map<String, Field> map = new HashMap<>(10);
                while (rs.next()) {
                    Field field = new Field();
                    field.setUniqueCode(rs.getString("fcode"));
                    field.setFieldCode(rs.getString("ffieldcode"));
                    field.setFieldName(rs.getString("ffieldname"));
                    field.setShowName(rs.getString("fdisplayname"));
                    field.setSourceType(rs.getString("fvaluesourcetype"));
                    field.setMetric(rs.getString("findextype").equals("METRIC"));
                    // Normalizes the stored field type: DATE stays DATE, NUM becomes DECIMAL, and
                    // BASE_DATA becomes STRING with its referenced form id and field code kept.
                    // Any other value also becomes STRING.
                    String ffieldtype = rs.getString("ffieldtype");
                    if (ffieldtype.equals("DATE")) {
                        field.setFieldType("DATE");
                    } else if (ffieldtype.equals("NUM")) {
                        field.setFieldType("DECIMAL");
                    } else if (ffieldtype.equals("BASE_DATA")) {
                        field.setFieldType("STRING");
                        field.setFromId(rs.getString("fbdformid"));
                        field.setFromCode(rs.getString("fbdfieldcode"));
                    } else {
                        field.setFieldType("STRING");
                    }
                    field.setDataSourceId(String.valueOf(datasourceId));
                    map.put(field.getUniqueCode(), field);
                }
                return map;
            });
            allSourcefields.put(datasourceId, fieldMap);
        });
        dataModelInfo.put("allSourcefields", allSourcefields);
        //================数据集信息===============
        //查询数据集,得到fdatasourceid、数据集名称、数据集类型
        List<Map<String, String>> dataSourceTypes = new ArrayList<>(10);
        // Second pass over the same data sources. It reads each data source's own row and writes
        // type, subtype, physical table, app id and default filter into the existing inner map for
        // that id. It also appends a summary entry to dataSourceTypes.
        datasources.keySet().forEach(datasourceId -> {
            //查询数据集信息
            String datasourceSql = "select fbizcode,fsourcetype,ftablename,fdbconfigid,fappid,ftrdmetricid,fnumber,ftrdindexid,fdatafilter,fsourcetypetag from t_cbi_datasource where fid = ?";
            DB.query(DBRoute.of("aidb"), datasourceSql, new Object[]{datasourceId}, rs -> {
                if (rs.next()) {
                    // This is the same map instance stored in datasources and in dataModelInfo
                    // under dataSources, so these puts change what callers see there.
                    Map<String, String> dataSourceData = datasources.get(datasourceId);
                    dataSourceData.put("dataSourceType", rs.getString("fsourcetype"));
                    dataSourceData.put("dataSourceSubType", rs.getString("fsourcetypetag"));
                    dataSourceData.put("physicalTable", rs.getString("fbizcode"));
                    dataSourceData.put("appId", rs.getString("fappid"));
                    dataSourceData.put("dataSourceDefaultFilter", rs.getString("fdatafilter"));
                    // physicalTable starts as fbizcode and is replaced by ftablename for every
                    // source type except "4", so only type "4" keeps the business code. Type "6"
                    // replaces it again below.
                    if (!rs.getString("fsourcetype").equals("4")) {
                        dataSourceData.put("physicalTable", rs.getString("ftablename"));
                    }
                    // Type "5" sources keep an extra dbKey, read from the fnumber of the linked
                    // t_cbi_dbconfig row. It is null when that row is missing.
                    if (rs.getString("fsourcetype").equals("5")) {
                        Long dbconfigid = rs.getLong("fdbconfigid");
                        //通过dbconfigid查询外部数据源的externalDataSourceName
                        String dbconfigsql = "select fnumber from t_cbi_dbconfig where fid = ?";
                        String dbkey = DB.query(DBRoute.of("aidb"), dbconfigsql, new Object[]{dbconfigid}, rss -> {
                            if (rss.next()) {
                                return rss.getString("fnumber");
                            }
                            return null;
                        });
                        dataSourceData.put("dbKey", dbkey);
                    }
                    // The summary entry carries the data-source id, not a table name, under
                    // physicalTable.
                    dataSourceTypes.add(MapUtils.of("dataSourceType", rs.getString("fsourcetype"), "physicalTable", String.valueOf(datasourceId)));
                    // Type "6" sources take app id, implementing class name and cloud id from the
                    // linked t_cbi_trd_metric row, replacing the appId set above.
                    if (rs.getString("fsourcetype").equals("6")) {
                        Long trdmetricid = rs.getLong("ftrdmetricid");
                        //通过trdmetricid查询第三方指标的实现类、云和应用信息
                        String dbconfigsql = "select fnumber,fimplclass,fcloudid,fappid from t_cbi_trd_metric where fid = ?";
                        DB.query(DBRoute.of("aidb"), dbconfigsql, new Object[]{trdmetricid}, rss -> {
                            if (rss.next()) {
                                dataSourceData.put("appId", rss.getString("fappid"));
                                dataSourceData.put("className", rss.getString("fimplclass"));
                                dataSourceData.put("cloudId", rss.getString("fcloudid"));
                                // This value is read from the outer data-source row (rs), its
                                // ftrdindexid, not from the third-party metric row. It is only
                                // written when that metric row exists.
                                dataSourceData.put("physicalTable", rs.getString("ftrdindexid"));
                            }
                            return null;
                        });
                    }
                }
                return null;
            });
        });
        dataModelInfo.put("dataSourceTypes", dataSourceTypes);

        return dataModelInfo;
    }

    /**
     * 查询数据模型的所有维度和指标；isQueryDataModelId为true时，先按智能体id查询数据模型id
     *
     * @param agentOrDataModelId
     * @param dataModelInfo
     * @param isQueryDataModelId
     * @param datasources
     */
    public static void getAllDimensionAndIndicators(Long agentOrDataModelId, Map<String, Object> dataModelInfo, boolean isQueryDataModelId, Map<Long, Map<String, String>> datasources) {
        // When the flag is true, the id passed in is an agent id and is swapped for its data model
        // id. Every later query in the method then uses the data model id.
        if (isQueryDataModelId) {
            //1.获取数据模型id
            String sql = "select fdatamodel,fname from t_cbi_agent_base where fid = ?";
            agentOrDataModelId = DB.query(DBRoute.of("aidb"), sql, new Object[]{agentOrDataModelId}, rs -> {
                if (rs.next()) {
                    return rs.getLong("fdatamodel");
                }
                return null;
            });
        }

        //2.查询维度
        //首先查询维度id
        String sql = "select fid from t_cbi_dimension_config where fdatamodelid = ?";
        // Only the first dimension config row of the data model is used. With none the id stays
        // null, and the flat-dimension and bill queries then match nothing.
        Long dimensionsRelateId = DB.query(DBRoute.of("aidb"), sql, new Object[]{agentOrDataModelId}, rs -> {
            Long id = null;
            if (rs.next()) {
                id = rs.getLong("fid");
            }
            return id;
        });
        //查询平铺维度数据集
        sql = "select fentryid,fflatdimensionname,fdimensiontype,fdimensionkey from t_cbi_flat_dimensions where fid = ?";

        // Builds one entry per flat dimension, keyed by its display name, so two rows with the
        // same name keep only the last. Each entry starts with an empty dimdatasources map that
        // the bill query fills in.
        Map<String, Map<String, Object>> dimensions = DB.query(DBRoute.of("aidb"), sql, new Object[]{dimensionsRelateId}, rs -> {
            Map<String, Map<String, Object>> map = new HashMap<>(2);
            while (rs.next()) {
                Map<String, Object> submap = new HashMap<>(2);
                submap.put("dimensiontype", rs.getString("fdimensiontype"));
                submap.put("dimensionId", rs.getString("fentryid"));
                submap.put("dimdatasources", new HashMap<String, Object>(2));
                String dimensionkey = rs.getString("fdimensionkey");
                // A blank stored key falls back to "F" plus the entry id. For example, entry id
                // 123 gives the key F123.
                if (StringUtils.isBlank(dimensionkey)) {
                    dimensionkey = "F" + rs.getString("fentryid");
                }
                submap.put("dimensionkey", dimensionkey);
                map.put(rs.getString("fflatdimensionname"), submap);

            }
            return map;
        });
        log.info("dimensions:{}", JSONObject.toJSONString(dimensions));
        //查询维度被哪些数据集引用，把键值对存入dimdatasources
        sql = "select fdimensionname,fjoindataset,fdimensionkey from t_cbi_dimension_bill where fid = ?";
        DB.query(DBRoute.of("aidb"), sql, new Object[]{dimensionsRelateId}, rs -> {

            while (rs.next()) {
                // A bill row whose name is not among the flat dimensions gets a throwaway map from
                // getOrDefault, so its join data is dropped rather than added.
                Map<String, Object> map = dimensions.getOrDefault(rs.getString("fdimensionname"), new HashMap<>(2));
                // A bill row naming a DATE-typed dimension removes that whole dimension from the
                // result. Date filtering then goes through the synthetic date dimension added
                // below, when data sources are given.
                if (map.get("dimensiontype") != null && "DATE".equals(map.get("dimensiontype").toString())) {
                    dimensions.remove(rs.getString("fdimensionname"));
                } else {
                    Map<Long, String> dimdatasources1 = (Map<Long, String>) map.getOrDefault("dimdatasources", new HashMap<>(2));
                    dimdatasources1.put(rs.getLong("fjoindataset"), rs.getString("fdimensionkey"));
                }
            }

            return null;
        });
        //添加默认日期字段，用于时间的过滤
        if (datasources != null) {
            // The synthetic date dimension is keyed by a fixed name with the column key
            // fcbi_columndate and type DATE. It replaces any flat dimension of the same name.
            Map<String, Object> mapdate = new HashMap<>();
            dimensions.put("日期", mapdate);
            mapdate.put("dimensionkey", "fcbi_columndate");
            mapdate.put("dimensiontype", "DATE");
            //获取数据模型配置的所有数据集
            Map<Long, String> dimdatasources = new HashMap<>();
            // Maps every configured data source to its aggregation date field. The date dimension
            // can then be joined on whichever source a query uses.
            datasources.entrySet().forEach(entry -> {
                dimdatasources.put(entry.getKey(), entry.getValue().get("aggFieldKey"));
            });
            mapdate.put("dimdatasources", dimdatasources);
        }
        dataModelInfo.put("dimensions", dimensions);
        //3.根据数据模型id查询指标
        //首先查询指标配置id
        sql = "select fid from t_cbi_datamodel_semcnf where fdatamodelid = ?";
        // The semantic config id of the data model is the parent key of its metric rows. It is
        // null when the model has no such row, and the metric query then matches nothing.
        Long metricRelateId = DB.query(DBRoute.of("aidb"), sql, new Object[]{agentOrDataModelId}, rs -> {
            if (rs.next()) {
                return rs.getLong("fid");
            }
            return null;
        });
        //获取指标信息
        sql = "select fentryid,findicator_name,findicator_type,findicatorkey,fdisplayformatstr,fcalculateexpression,fmeasuretype,faggregationmethod,findextype from t_cbi_datamodel_cnfd where fid = ?";
        // Loads every metric of the config keyed by its display name, so a repeated name keeps
        // only the last row. The entry id stored here is what the join query below needs.
        Map<String, Map<String, Object>> indicators = DB.query(DBRoute.of("aidb"), sql, new Object[]{metricRelateId}, rs -> {
            Map<String, Map<String, Object>> map = new HashMap<>(2);
            while (rs.next()) {
                Map<String, Object> submap = new HashMap<>(2);
                submap.put("entryid", rs.getLong("fentryid"));
                submap.put("indicatorkey", rs.getString("findicatorkey"));
                submap.put("format", rs.getString("fdisplayformatstr"));
                submap.put("indicatortype", rs.getString("findextype"));
                submap.put("measuretype", rs.getString("fmeasuretype"));
                submap.put("calculateexpression", rs.getString("fcalculateexpression"));
                // A blank aggregation method defaults to sum.
                submap.put("aggregationmethod", StringUtils.isBlank(rs.getString("faggregationmethod")) ? "sum" : rs.getString("faggregationmethod"));
                map.put(rs.getString("findicator_name"), submap);
            }
            return map;
        });
        dataModelInfo.put("indicators", indicators);
        //获取指标关联的数据集信息
        indicators.forEach((s, stringObjectMap) -> {
            // For each metric, its joined data sources are loaded in ascending priority and stored
            // as a list under metricRelates. The list is empty when the metric has no joins.
            Long metricRelateSourceId = (Long) stringObjectMap.get("entryid");
            String joinsql = "select fdatasourceid,fmetricfieldcode,fpriority from t_cbi_join_message_cnf where fentryid = ? order by fpriority asc";
            DB.query(DBRoute.of("aidb"), joinsql, new Object[]{metricRelateSourceId}, rs -> {
                List<Map<String, Object>> map = new ArrayList<>(10);
                // A stored priority of 0 is replaced by the row's 1-based position in the sorted
                // list. For example, priorities 0, 0, 7 come back as orders 1, 2, 7.
                int i = 1;
                while (rs.next()) {
                    Map<String, Object> submap = new HashMap<>(2);
                    submap.put("datasourceid", rs.getLong("fdatasourceid"));
                    submap.put("indicatorkey", rs.getString("fmetricfieldcode"));
                    //如果没有设置优先级按顺序进行加载
                    submap.put("order", rs.getInt("fpriority") == 0 ? i : rs.getInt("fpriority"));
                    i++;
                    map.add(submap);
                }
                stringObjectMap.put("metricRelates", map);
                return null;
            });
        });
    }

    /**
     * 获取所有指标信息
     *
     * @param agentId
     * @return
     */
    public static Map<String, MetricModelInfo> getAllMetricInfo(Long agentId) {
        // Each missing link in the chain (agent id, data model, semantic config) returns an
        // immutable empty map instead of null.
        if (agentId == null) {
            return Collections.emptyMap();
        }
        Long datamodelId = getDatamodelIdByAgent(agentId);
        if (datamodelId == null) {
            return Collections.emptyMap();
        }
        Long metricRelateId = getMetricRelateIdByDatamodel(datamodelId);
        if (metricRelateId == null) {
            return Collections.emptyMap();
        }

        String sql = "SELECT" +
                " findicator_name," +
                " fentryid," +
                " fevaluation_method," +
                " freach_rule," +
                " findicator_computer," +
                " fdefinition" +
                " FROM t_cbi_datamodel_cnfd" +
                " WHERE fid = ?";
        Map<String, MetricModelInfo> indicators = DB.query(DBRoute.of("aidb"), sql, new Object[]{metricRelateId}, rs -> {
            Map<String, MetricModelInfo> map = new HashMap<>(16);
            while (rs.next()) {
                MetricModelInfo indicator = new MetricModelInfo();
                String metricName = rs.getString("findicator_name");
                indicator.setMetricName(metricName);
                // Each metric row runs further queries for its related dimensions and its
                // agent-level synonym. A model with n metrics therefore costs several extra
                // queries per metric.
                List<String> relateDimensions = getRelatedDimensions(agentId, metricName, datamodelId);
                indicator.setRelatedDimensions(relateDimensions);
                indicator.setSynonymName(getMetricSynonymName(agentId, metricName));
                String evalCode = rs.getString("fevaluation_method");
                // The stored evaluation and reach codes are turned into display names through
                // their enums. When the lookup yields null, the field is left null.
                EvaluationMethod method = EvaluationMethod.of(evalCode);
                indicator.setMetricEvaluationMethod(method != null ? method.getName() : null);
                String reachCode = rs.getString("freach_rule");
                ReachRule rule = ReachRule.of(reachCode);
                indicator.setMetricReachType(rule != null ? rule.getName() : null);
                indicator.setMetricCalculateMethod(rs.getString("findicator_computer"));
                indicator.setMetricStatisticsMethod(rs.getString("fdefinition"));
                map.put(metricName, indicator);
            }
            return map;
        });
        return indicators;
    }

    /**
     * 获取推荐问题
     *
     * @param agentId
     * @return
     */
    public static List<String> getSuggestedQuestions(Long agentId) {
        // Recommended questions hang off the agent's baseinfo row, not the agent id itself.
        // transRecommend moves them between parent ids.
        String sql = "SELECT fid FROM t_cbi_agent_baseinfo WHERE fagentbaseid=?";
        Long fid = DB.query(DBRoute.of("aidb"), sql, new Object[]{agentId}, rs -> {
            if (rs.next()) {
                return rs.getLong("fid");
            }
            return null;
        });

        List<String> suggestedQuestions = DB.query(DBRoute.of("aidb"), "SELECT frecommendedqueries FROM t_cbi_recommend_queries WHERE fid = ?", new Object[]{fid}, rs -> {
            List<String> questions = new ArrayList<>(16);
            while (rs.next()) {
                questions.add(rs.getString("frecommendedqueries"));
            }
            return questions;
        });

        // An empty result is returned as an immutable empty list, while a non-empty one is the
        // mutable list the query built.
        if (suggestedQuestions.isEmpty()) {
            return Collections.emptyList();
        }

        return suggestedQuestions;

    }

    /**
     * 通过智能体Id查询关联数据模型ID
     *
     * @param agentId 智能体Id
     * @return 数据模型ID
     */
    public static Long getDatamodelIdByAgent(Long agentId) {
        // Shared first step of most lookups here. It returns null when the agent has no row.
        String sql = "SELECT fdatamodel FROM t_cbi_agent_base " +
                "WHERE fid = ?";
        return DB.query(DBRoute.of("aidb"), sql, new Object[]{agentId}, rs -> rs.next() ? rs.getLong("fdatamodel") : null);

    }

    /**
     * 通过数据模型查询指标配置ID
     *
     * @param datamodelId 数据模型ID
     * @return 指标配置id
     */
    private static Long getMetricRelateIdByDatamodel(Long datamodelId) {
        // Shared second step: data model id to semantic config id, the parent key of the metric
        // rows. It returns null when absent.
        String sql = "SELECT fid FROM t_cbi_datamodel_semcnf " +
                "WHERE fdatamodelid = ?";
        return DB.query(DBRoute.of("aidb"), sql, new Object[]{datamodelId}, rs -> rs.next() ? rs.getLong("fid") : null);

    }


    /**
     * 通过数据模型查询维度ID
     *
     * @param datamodelId 数据模型ID
     * @return 维度配置ID
     */
    private static Long getDimensionIdByDataModel(Long datamodelId) {
        // Returns the first dimension config id of the data model, or null when there is none.
        String sql = "SELECT fid FROM t_cbi_dimension_config where fdatamodelid = ?";
        return DB.query(DBRoute.of("aidb"), sql, new Object[]{datamodelId}, rs -> rs.next() ? rs.getLong("fid") : null);

    }

    /**
     * 根据指标维度名称在 关联维度表中查询关联维度
     *
     * @param dimensionName 指标维度名称
     * @param datamodelId   数据模型Id
     * @return
     */
    private static List<String> getRelatedDimensions(String dimensionName, Long datamodelId) {
        //通过数据模型ID查找数据配置关联id
        String sql = "SELECT fid FROM t_cbi_dimension_config " +
                "WHERE fdatamodelid = ?";
        // Resolves the dimension config, then scans every association row. Each row is a
        // comma-separated list of dimension names.
        Long fid = DB.query(DBRoute.of("aidb"), sql, new Object[]{datamodelId}, rs -> rs.next() ? rs.getLong("fid") : null);

        //通过数据关联id查询关联维度名称
        String sql2 = "SELECT fassociationdimension FROM t_cbi_dimension_associate WHERE fid=?";
        List<String> res = DB.query(DBRoute.of("aidb"), sql2, new Object[]{fid}, rs -> {
            List<String> list = new ArrayList<>(16);
            while (rs.next()) {
                String dimensionJoinName = rs.getString("fassociationdimension");
                // Only rows that list this exact name after trimming contribute. For example, with
                // dimensionName City the row "Region, City ,Store" adds Region and Store, because
                // the parts are trimmed, empty parts skipped and one occurrence of City removed.
                if (containsDimension(dimensionJoinName, dimensionName)) {
                    //将逗号分割的维度名称填入列表
                    String[] parts = dimensionJoinName.split(",");
                    for (String part : parts) {
                        String trimmed = part.trim();
                        if (!trimmed.isEmpty()) {
                            list.add(trimmed);
                        }
                    }
                    //除去自身
                    list.remove(dimensionName);
                }
            }
            return list;
        });


        //如果关联维度为空，返回空列表
        if (res.isEmpty()) {
            return Collections.emptyList();
        }

        return res;


    }

    /**
     * 判断维度名称列表中是否包含某个关联维度名称（忽略空格）
     *
     * @param dimensionJoinName 关联维度名称列表
     * @param dimensionName     判断的关联维度名称
     * @return
     */
    private static boolean containsDimension(String dimensionJoinName, String dimensionName) {
        // Either argument null counts as no match.
        if (dimensionJoinName == null || dimensionName == null) {
            return false;
        }

        // Matching is exact after trimming each comma-separated part. A prefix such as Cit does
        // not match City, and empty parts are ignored.
        String[] parts = dimensionJoinName.split(",");
        Set<String> dimensionSet = new HashSet<>(16);
        for (String part : parts) {
            String trimmed = part.trim();
            if (!trimmed.isEmpty()) {
                dimensionSet.add(trimmed);
            }
        }

        return dimensionSet.contains(dimensionName);
    }

    /**
     * 查询平铺维度名称
     *
     * @param fid 维度配置ID
     */
    private static List<String> getDimensionFlatName(Long fid) {
        // Lists every flat dimension name under the config id in result order. Names that appear
        // on several rows come back once per row.
        String sql = "SELECT fflatdimensionname FROM t_cbi_flat_dimensions WHERE fid = ?";
        List<String> res = DB.query(DBRoute.of("aidb"), sql, new Object[]{fid}, rs -> {
            List<String> flatNames = new ArrayList<>(16);
            while (rs.next()) {
                flatNames.add(rs.getString("fflatdimensionname"));
            }
            return flatNames;
        });

        if (res.isEmpty()) {
            return Collections.emptyList();
        }

        return res;
    }

    /**
     * 查询平铺维度的维度类型
     *
     * @param fid           维度配置ID
     * @param dimensionName 维度名称
     * @return
     */
    private static List<String> getDimensionTypeByName(Long fid, String dimensionName) {
        // A name can have several rows with different types, for example NORMAL and DATE.
        // getDimensionInfo branches on how many come back; null types are skipped.
        String sql = "SELECT fdimensiontype FROM t_cbi_flat_dimensions WHERE fid = ? AND fflatdimensionname = ?";
        return DB.query(DBRoute.of("aidb"), sql, new Object[]{fid, dimensionName}, rs -> {
            List<String> dimensionTypes = new ArrayList<>();
            while (rs.next()) {
                String type = rs.getString("fdimensiontype");
                if (type != null) {
                    dimensionTypes.add(type);
                }
            }
            return dimensionTypes;
        });
    }

    /**
     * 获取指标同义名
     *
     * @param agentId 智能体ID
     * @param metric  指标名称
     * @return 指标同义名
     */
    public static String getMetricSynonymName(Long agentId, String metric) {
        if (agentId == null || metric == null) {
            return null;
        }

        // Synonyms are stored per agent, through its bizdata row, and matched by the exact field
        // name. getDimensionInfo passes dimension names here as well as metric names.
        Long agentBizdataId = DB.query(DBRoute.of("aidb"), "SELECT fid FROM t_cbi_agent_bizdata WHERE fagentbaseid = ?", new Object[]{agentId}, rs -> rs.next() ? rs.getLong("fid") : null);

        if (agentBizdataId == null) {
            return null;
        }

        return DB.query(DBRoute.of("aidb"), "SELECT findexalias FROM t_cbi_agent_biz_namecf WHERE fid = ? AND findexfield = ?", new Object[]{agentBizdataId, metric}, rs -> rs.next() ? rs.getString("findexalias") : null);
    }

    /**
     * 获取关联维度
     *
     * @param agentId     智能体ID
     * @param metric      指标名称
     * @param datamodelId 数据模型ID
     * @return 关联维度列表
     */
    public static List<String> getRelatedDimensions(Long agentId, String metric, Long datamodelId) {
        // agentId is only checked for null. The queries below depend on the metric name and the
        // data model id.
        if (agentId == null || metric == null || datamodelId == null) {
            return Collections.emptyList();
        }

        // 1. 查询指标配置ID
        Long metricFid = DB.query(DBRoute.of("aidb"), "SELECT fid FROM t_cbi_datamodel_semcnf WHERE fdatamodelid = ?", new Object[]{datamodelId}, rs -> rs.next() ? rs.getLong("fid") : null);

        if (metricFid == null) {
            return Collections.emptyList();
        }

        // 2. 查询指标关联实体ID
        Long fentryId = DB.query(DBRoute.of("aidb"), "SELECT fentryid FROM t_cbi_datamodel_cnfd WHERE fid = ? AND findicator_name = ?", new Object[]{metricFid, metric}, rs -> rs.next() ? rs.getLong("fentryid") : null);

        if (fentryId == null) {
            return Collections.emptyList();
        }

        // 3. 查询关联数据源ID列表
        List<Long> datasourceIds = DB.query(DBRoute.of("aidb"), "SELECT fdatasourceid FROM t_cbi_join_message_cnf WHERE fentryid = ?", new Object[]{fentryId}, rs -> {
            List<Long> list = new ArrayList<>(16);
            while (rs.next()) {
                list.add(rs.getLong("fdatasourceid"));
            }
            return list;
        });

        if (datasourceIds.isEmpty()) {
            return Collections.emptyList();
        }

        // 4. 查询所有关联维度（使用占位符传参避免SQL注入）
        String placeholders = String.join(",", Collections.nCopies(datasourceIds.size(), "?"));

        // Builds one bind placeholder per data-source id. For example, three ids give fid IN
        // (?,?,?) with the ids passed as parameters in the same order.
        String sql = "SELECT DISTINCT fdisplayname FROM t_cbi_datasource_meta WHERE fid IN (" + placeholders + ") AND findextype = 'DIMENSION'";

        return DB.query(DBRoute.of("aidb"), sql, datasourceIds.toArray(), rs -> {
            // Keeps the first-seen order of names from the result and drops duplicates and null
            // names.
            Set<String> names = new LinkedHashSet<>(); // 保持顺序并去重
            while (rs.next()) {
                String name = rs.getString("fdisplayname");
                if (name != null) {
                    names.add(name);
                }
            }
            return new ArrayList<>(names);
        });
    }

    /**
     * 获取维度层次结构信息
     *
     * @param agentId 智能体ID
     * @return 层次结构信息
     */
    public static DimensionHierarchyInfo getDimensionHierarchyInfo(Long agentId) {
        return null;
    }

    /**
     * 获取所有分析维度的树形层次结构
     *
     * @param agentId
     * @return
     */
    public static List<DimensionTreeInfo> getDimensionTreeInfo(Long agentId) {
        //根据智能体ID查询数据模型ID
        Long datamodelId = getDatamodelIdByAgent(agentId);
        if (datamodelId == null) {
            return Collections.emptyList();
        }

        //根据数据模型ID查询维度配置ID
        Long dimensionId = getDimensionIdByDataModel(datamodelId);
        if (dimensionId == null) {
            return Collections.emptyList();
        }

        String sql = "SELECT fid, fentryid, fseq, fparententryid, fdimensiontreename FROM t_cbi_dimension_conf_tree WHERE fid = ?";

        List<DimensionTreeInfo> dimensionTreeInfos = DB.query(DBRoute.of("aidb"), sql, new Object[]{dimensionId}, rs -> {
            List<DimensionTreeInfo> dimensionTreeInfo = new ArrayList<>(16);
            while (rs.next()) {
                DimensionTreeInfo info = new DimensionTreeInfo();
                info.setFid(rs.getLong("fid"));
                info.setFentryid(rs.getLong("fentryid"));
                info.setFseq(rs.getLong("fseq"));
                info.setFparententryid(rs.getLong("fparententryid"));
                info.setFdimensiontreename(rs.getString("fdimensiontreename"));
                dimensionTreeInfo.add(info);
            }
            return dimensionTreeInfo;
        });

        // A model with missing links returns an empty list, but a config without tree rows returns
        // null, so callers must handle both.
        if (dimensionTreeInfos.isEmpty()) {
            return null;
        }

        return dimensionTreeInfos;


    }


    /**
     * Reads the agent's named fields and splits them by type into one combined
     * DimensionAndMetricInfo.
     */
    public static List<DimensionAndMetricInfo> getDimensionAndMetric(Long agentId) {
        String sql = "SELECT fid FROM t_cbi_agent_bizdata where fagentbaseid=?";
        Long fid = DB.query(DBRoute.of("aidb"), sql, new Object[]{agentId}, rs -> {
            if (rs.next()) {
                return rs.getLong("fid");
            }
            return null;
        });

        if (fid == null) {
            return Collections.emptyList();
        }


        String sql1 = "SELECT findexfield,  findextype FROM t_cbi_agent_biz_namecf WHERE fid = ?";
        List<DimensionAndMetricInfo> dimensionAndMetricInfos = new ArrayList<>();
        DB.query(DBRoute.of("aidb"), sql1, new Object[]{fid}, rs -> {
            // One info object collects every row. Rows typed dimension go to the dimension list,
            // rows typed measure go to the metric list, and any other type is ignored. The result
            // therefore holds at most one element.
            DimensionAndMetricInfo info = new DimensionAndMetricInfo();
            info.setDimensionName(new ArrayList<>());
            info.setMetricName(new ArrayList<>());

            while (rs.next()) {
                String field = rs.getString("findexfield");
                String type = rs.getString("findextype");

                if ("dimension".equals(type)) {
                    info.getDimensionName().add(field);
                } else if ("measure".equals(type)) {
                    info.getMetricName().add(field);
                }
            }
            // 有维度或指标时才加入结果
            if (!info.getDimensionName().isEmpty() || !info.getMetricName().isEmpty()) {
                dimensionAndMetricInfos.add(info);
            }
            return null;
        });

        return dimensionAndMetricInfos.isEmpty() ? Collections.emptyList() : dimensionAndMetricInfos;
    }


    /**
     * Builds a DimensionInfo for each flat dimension name. The number and type of rows stored for
     * that name decide what gets filled in.
     */
    public static List<DimensionInfo> getDimensionInfo(Long agentId) {
        //根据智能体ID查询数据模型ID
        Long datamodelId = getDatamodelIdByAgent(agentId);
        if (datamodelId == null) {
            return Collections.emptyList();
        }

        //根据数据模型ID查询维度配置ID
        Long dimensionId = getDimensionIdByDataModel(datamodelId);
        if (dimensionId == null) {
            return Collections.emptyList();
        }

        List<String> dimensionName = getDimensionFlatName(dimensionId);
        List<DimensionInfo> dimensionInfos = new ArrayList<>();

        for (String name : dimensionName) {
            DimensionInfo infos = new DimensionInfo();
            DimensionInfo infos2 = new DimensionInfo();
            List<String> dimensionType = getDimensionTypeByName(dimensionId, name);
            // A single NORMAL type gets enum values, and a single DATE type gets the aggregation
            // time type plus the first and last time values. A single type of any other kind adds
            // nothing for that name.
            if (dimensionType.size() == 1 && dimensionType.get(0).equals("NORMAL")) {
                infos.setDimensionName(name);
                infos.setDimensionSynonyms(getMetricSynonymName(agentId, name));
                infos.setDimensionType(dimensionType.get(0));
                infos.setDimensionJoin(getRelatedDimensions(name, datamodelId));
                infos.setDimensionEnumName(AgentDataModelService.queryDimensionValues(datamodelId, name));
                dimensionInfos.add(infos);

            } else if (dimensionType.size() == 1 && dimensionType.get(0).equals("DATE")) {
                infos.setDimensionName(name);
                infos.setDimensionSynonyms(getMetricSynonymName(agentId, name));
                infos.setDimensionType(dimensionType.get(0));
                infos.setTimeType(getDataModelAggregateType(datamodelId));
                infos.setDimensionJoin(getRelatedDimensions(name, datamodelId));
                infos.setFirstTime(AgentDataModelService.queryDimensionValuesTime(datamodelId, name, false));
                infos.setLastTime(AgentDataModelService.queryDimensionValuesTime(datamodelId, name, true));
                dimensionInfos.add(infos);
            } else {

                // With exactly two types, one entry is added per type. When the first type is
                // DATE, that entry gets time data and the second gets enum values; otherwise the
                // first entry gets enum values and the second gets time data. For example,
                // [NORMAL, DATE] gives a NORMAL entry followed by a DATE entry. Three or more
                // types add nothing.
                if (dimensionType.size() == 2) {
                    if (dimensionType.get(0).equals("DATE")) {
                        //将两个DimensionInfo都填充完

                        infos.setDimensionName(name);
                        infos.setDimensionSynonyms(getMetricSynonymName(agentId, name));
                        infos.setDimensionType(dimensionType.get(0));
                        infos.setTimeType(getDataModelAggregateType(datamodelId));
                        infos.setDimensionJoin(getRelatedDimensions(name, datamodelId));
                        infos.setFirstTime(AgentDataModelService.queryDimensionValuesTime(datamodelId, name, false));
                        infos.setLastTime(AgentDataModelService.queryDimensionValuesTime(datamodelId, name, true));

                        infos2.setDimensionName(name);
                        infos2.setDimensionSynonyms(getMetricSynonymName(agentId, name));
                        infos2.setDimensionType(dimensionType.get(1));
                        infos2.setDimensionJoin(getRelatedDimensions(name, datamodelId));
                        infos2.setDimensionEnumName(AgentDataModelService.queryDimensionValues(datamodelId, name));

                        dimensionInfos.add(infos);
                        dimensionInfos.add(infos2);

                    } else if (!dimensionType.get(0).equals("DATE")) {
                        infos2.setDimensionName(name);
                        infos2.setDimensionSynonyms(getMetricSynonymName(agentId, name));
                        infos2.setDimensionType(dimensionType.get(1));
                        infos2.setTimeType(getDataModelAggregateType(datamodelId));
                        infos2.setDimensionJoin(getRelatedDimensions(name, datamodelId));
                        infos2.setFirstTime(AgentDataModelService.queryDimensionValuesTime(datamodelId, name, false));
                        infos2.setLastTime(AgentDataModelService.queryDimensionValuesTime(datamodelId, name, true));

                        infos.setDimensionName(name);
                        infos.setDimensionSynonyms(getMetricSynonymName(agentId, name));
                        infos.setDimensionType(dimensionType.get(0));
                        infos.setDimensionJoin(getRelatedDimensions(name, datamodelId));
                        infos.setDimensionEnumName(AgentDataModelService.queryDimensionValues(datamodelId, name));

                        dimensionInfos.add(infos);
                        dimensionInfos.add(infos2);

                    }
                }
            }
        }

        if (dimensionInfos.isEmpty()) {
            return Collections.emptyList();
        }

        return dimensionInfos;
    }


    /**
     * 获取帮助文档
     *
     * @return
     */
    public static String getHelpDocument(String type) {
        // Reads the help markdown for a bottom-option type, taking the first matching row.
        String sql = "SELECT fhelpmarkdown_tag FROM t_cbi_bottom_opt_config where ftype = ?";
        String helpDoc = DB.query(DBRoute.of("aidb"), sql, new Object[]{type}, rs -> {
            if (rs.next()) {
                return rs.getString("fhelpmarkdown_tag");
            }
            return null;
        });

        // An empty stored document is returned as null, so callers only need a null check.
        if (helpDoc == null || helpDoc.isEmpty()) {
            return null;
        }

        return helpDoc;
    }

    /**
     * 获取agent人设
     *
     * @return
     */
    public static String getAgentPersona(String type) {
        String sql = "SELECT fpersona_tag FROM t_cbi_bottom_opt_config where ftype = ?";
        String agentPersona = DB.query(DBRoute.of("aidb"), sql, new Object[]{type}, rs -> {
            if (rs.next()) {
                return rs.getString("fpersona_tag");
            }
            return null;
        });

        if (agentPersona == null || agentPersona.isEmpty()) {
            return null;
        }

        return agentPersona;
    }

    /**
     * 获取agent人设
     *
     * @return
     */
    public static Map<String, String> getAgentPersonas(List<String> types) {
        // Builds one placeholder per type. For example, two types give ftype in (?,?). Types
        // without a row are simply missing from the returned map.
        String typeSql = types.stream().map((t) -> "?").collect(Collectors.joining(","));
        String sql = String.format("SELECT ftype,fpersona_tag FROM t_cbi_bottom_opt_config where ftype in (%s)", typeSql);
        Map<String, String> agentPersona = DB.query(DBRoute.of("aidb"), sql, types.toArray(), rs -> {
            Map<String, String> agentPersona1 = new HashMap<>(8);
            while (rs.next()) {
                agentPersona1.put(rs.getString("ftype"), rs.getString("fpersona_tag"));
            }
            return agentPersona1;
        });

        return agentPersona;
    }

    /**
     * 获取agent人设
     *
     * @return
     */
    public static String getAgentBasePersona(Long agentId) {
        if (agentId == null) {
            return null;
        }

        Long agentBizdataId = DB.query(DBRoute.of("aidb"), "SELECT fid FROM t_cbi_agent_bizdata WHERE fagentbaseid = ?", new Object[]{agentId}, rs -> rs.next() ? rs.getLong("fid") : null);

        if (agentBizdataId == null) {
            return null;
        }

        // The persona is the fixed fallback text of the agent's bizdata row whose question type is
        // persona. It is null when either row is missing.
        return DB.query(DBRoute.of("aidb"), "SELECT ffixedfallback FROM t_cbi_agent_biz_fallback WHERE fid = ? AND fquestiontype = 'persona'", new Object[]{agentBizdataId}, rs -> rs.next() ? rs.getString("ffixedfallback") : null);
    }

    /**
     * 通过id查询agentname
     *
     * @param agentId
     * @return
     */
    public static String getAgentName(Long agentId) {
        if (agentId == null) {
            return null;
        }

        String sql = "SELECT fname FROM t_cbi_agent_base WHERE fid=?";
        String agentName = DB.query(DBRoute.of("aidb"), sql, new Object[]{agentId}, rs -> {
            if (rs.next()) {
                return rs.getString("fname");
            }
            return null;
        });

        // An empty stored name is returned as null.
        if (agentName == null || agentName.isEmpty()) {
            return null;
        }

        return agentName;
    }


    /**
     * Returns the aggregation date type of the first date config row of the model.
     * getDimensionInfo uses it as the time type of date dimensions.
     */
    public static String getDataModelAggregateType(Long dataModelId) {
        String sql = "SELECT faggregationdatetype FROM t_cbi_aggr_date_config WHERE fdatamodelid = ?";
        return DB.query(DBRoute.of("aidb"), sql, new Object[]{dataModelId}, rs -> {
            if (rs.next()) {
                return rs.getString("faggregationdatetype");
            }
            return null;
        });
    }

    /**
     * 获取所有的指标信息
     *
     * @param agentId
     * @return
     */
    public static Map<String, IndicatorModel> getAllIndicators(Long agentId) {
        //1.获取数据模型id
        String sql = "select fdatamodel,fname from t_cbi_agent_base where fid = ?";
        Long datamodelId = DB.query(DBRoute.of("aidb"), sql, new Object[]{agentId}, rs -> {
            if (rs.next()) {
                return rs.getLong("fdatamodel");
            }
            return null;
        });
        sql = "select fid from t_cbi_datamodel_semcnf where fdatamodelid = ?";
        Long metricRelateId = DB.query(DBRoute.of("aidb"), sql, new Object[]{datamodelId}, rs -> {
            if (rs.next()) {
                return rs.getLong("fid");
            }
            return null;
        });
        //获取所有的指标信息
        sql = "select ftextfield,findicator_name,findicator_type,fevaluation_method,freach_rule,freach_name,findicator_computer,fdisplayformat,findicator_join_ds,findicatorkey" +
                " from t_cbi_datamodel_cnfd where fid = ?";
        // Metrics are keyed by display name, so a repeated name keeps only the last row. A missing
        // agent or config leaves the key null, and the query then matches nothing.
        return DB.query(DBRoute.of("aidb"), sql, new Object[]{metricRelateId}, rs -> {
            Map<String, IndicatorModel> map = new HashMap<>(8);
            while (rs.next()) {
                IndicatorModel indicator = new IndicatorModel();
                indicator.setSourceId(rs.getLong("findicator_join_ds"));
                indicator.setIndicatorType(rs.getString("findicator_type"));
                indicator.setIndicatorName(rs.getString("findicator_name"));
                indicator.setEvalMethod(rs.getString("fevaluation_method"));
                indicator.setAchieveGoalsType(rs.getString("freach_rule"));
                indicator.setAchieveGoalsValue(rs.getString("freach_name"));
                indicator.setCalculationRelated(rs.getString("findicator_computer"));
                indicator.setFormat(rs.getString("fdisplayformat"));
                indicator.setFieldName(rs.getString("ftextfield"));
                indicator.setFieldCode(rs.getString("findicatorkey"));
                map.put(rs.getString("findicator_name"), indicator);

            }
            return map;
        });

    }

    /**
     * 根据输入的code获取到对应的指标名称
     *
     * @param agentId
     * @param targetCode
     * @return
     */
    public static String getCompareTargetCode(Long agentId, String targetCode) {
        // Maps a metric key (findicatorkey) to its display name within the agent's data model. It
        // returns null when any link is missing.
        String sql = "select fdatamodel,fname from t_cbi_agent_base where fid = ?";
        Long datamodelId = DB.query(DBRoute.of("aidb"), sql, new Object[]{agentId}, rs -> {
            if (rs.next()) {
                return rs.getLong("fdatamodel");
            }
            return null;
        });
        sql = "select fid from t_cbi_datamodel_semcnf where fdatamodelid = ?";
        Long metricRelateId = DB.query(DBRoute.of("aidb"), sql, new Object[]{datamodelId}, rs -> {
            if (rs.next()) {
                return rs.getLong("fid");
            }
            return null;
        });
        //根据指标编码获取指标名称
        sql = "select findicator_name FROM t_cbi_datamodel_cnfd WHERE findicatorkey =? and fid =?";
        return DB.query(DBRoute.of("aidb"), sql, new Object[]{targetCode, metricRelateId}, rs -> {
            if (rs.next()) {
                return rs.getString("findicator_name");
            }
            return null;
        });


    }

    /**
     * Unlike most methods here, this takes a data model id directly rather than an agent id.
     */
    public static Map<String, RiskConfig> getRiskConfig(Long dataModelId) {
        String sql = "SELECT fid FROM t_cbi_datamodel_semcnf WHERE fdatamodelid = ?";
        Long metricRelateId = DB.query(DBRoute.of("aidb"), sql, new Object[]{dataModelId}, rs -> {
            if (rs.next()) {
                return rs.getLong("fid");
            }
            return null;
        });

        String sql2 = "SELECT findicator_name, fdisplayformatstr,findicatorkey, fevaluation_method, factivateriskwarn, fwarningmethod, fcomparetarget, fhighriskvalue, fmidriskvalue, flowriskvalue FROM t_cbi_datamodel_cnfd WHERE fid=?";

        return DB.query(DBRoute.of("aidb"), sql2, new Object[]{metricRelateId}, rs -> {
            Map<String, RiskConfig> map = new HashMap<>();
            while (rs.next()) {
                String indicatorKey = rs.getString("findicator_name");
                String activateRiskWarn = rs.getString("factivateriskwarn");
                // Only metrics whose risk warning flag is "1" are returned, keyed by display name.
                // Rows with an empty or null name are skipped even when the flag is on.
                if ("1".equals(activateRiskWarn)) {
                    RiskConfig config = new RiskConfig();
                    config.setActivateRiskWarn(activateRiskWarn);
                    config.setWarningMethod(rs.getString("fwarningmethod"));
                    config.setEvaluationMethod(rs.getString("fevaluation_method"));
                    config.setHighRiskValue(rs.getString("fhighriskvalue"));
                    config.setMidRiskValue(rs.getString("fmidriskvalue"));
                    config.setLowRiskValue(rs.getString("flowriskvalue"));
                    config.setCompareTarget(rs.getString("fcomparetarget"));
                    config.setIndicatorKey(rs.getString("findicatorkey"));
                    config.setDisplayFormatStr(rs.getString("fdisplayformatstr"));
                    if (indicatorKey != null && !indicatorKey.isEmpty()) {
                        map.put(indicatorKey, config);
                    }
                }
            }
            return map;
        });
    }

    /**
     * Returns the agent's default query text from its bizdata row, or null when there is none.
     */
    public static String getAgg(Long agentId) {
        String sql = "SELECT fdefaultquery FROM t_cbi_agent_bizdata WHERE fagentbaseid=?";
        return DB.query(DBRoute.of("aidb"), sql, new Object[]{agentId}, rs -> {
            if (rs.next()) return rs.getString("fdefaultquery");
            return null;
        });
    }

    /**
     * Reads the analysis dimension setting from the first dimension config row of the agent's data
     * model.
     */
    public static String getAgentDrillDownDimension(Long agentId) {
        Long datamodelId = getDatamodelIdByAgent(agentId);
        String sql = "SELECT fanalysisdimension FROM t_cbi_dimension_config where fdatamodelid =?";
        return DB.query(DBRoute.of("aidb"), sql, new Object[]{datamodelId}, rs -> {
            if (rs.next()) return rs.getString("fanalysisdimension");
            return null;
        });
    }

    /**
     * Every dimension config row of the model is updated. Failures are logged and swallowed, so
     * the caller is not told whether the write happened.
     */
    public static void updateAgentDrillDownDimensionByDataModelId(Long dataModelId, String newAnalysisDimension) {
        try {
            String sql = "UPDATE t_cbi_dimension_config SET fanalysisdimension=? WHERE fdatamodelid=?";
            DB.execute(CBIConstant.DB_ROUTE, sql, new Object[]{newAnalysisDimension, dataModelId});
        } catch (Exception e) {
            log.error("updateAgentDrillDownDimensionByDataModelId-error:{}", e.getMessage(), e);
        }
    }

    public static String getAgentDrillDownDimensionByDataModelId(Long datamodelId) {
        String sql = "SELECT fanalysisdimension FROM t_cbi_dimension_config where fdatamodelid =?";
        return DB.query(DBRoute.of("aidb"), sql, new Object[]{datamodelId}, rs -> {
            if (rs.next()) return rs.getString("fanalysisdimension");
            return null;
        });
    }

    /**
     * 根据指标名称查询关联的所有数据集id
     *
     * @param agentId
     * @param metricName
     * @return
     */
    public static List<Long> getMetricConDimensionName(Long agentId, String metricName) {
        // Follows the chain agent, data model, semantic config, then the metric's entry id. It
        // returns the ids of all data sources joined to that metric, in result order.
        Long datamodelId = getDatamodelIdByAgent(agentId);
        //获取指标配置id
        String sql = "select fid from t_cbi_datamodel_semcnf where fdatamodelid = ?";
        Long metricRelateId = DB.query(DBRoute.of("aidb"), sql, new Object[]{datamodelId}, rs -> {
            if (rs.next()) {
                return rs.getLong("fid");
            }
            return null;
        });
        //查询指标分录id
        String sql2 = "SELECT fentryid from t_cbi_datamodel_cnfd where fid=? and findicator_name=?";
        Long entryId = DB.query(DBRoute.of("aidb"), sql2, new Object[]{metricRelateId, metricName}, rs -> {
            if (rs.next()) {
                return rs.getLong("fentryid");
            }
            return null;
        });

        //查询关联数据集所有id
        String sql3 = "select fdatasourceid from t_cbi_join_message_cnf where fentryid =?";

        List<Long> datasourceIdList = new ArrayList<>(16);
        datasourceIdList = DB.query(DBRoute.of("aidb"), sql3, new Object[]{entryId}, rs -> {
            List<Long> datasourceList = new ArrayList<>(16);
            while (rs.next()) {
                datasourceList.add(rs.getLong("fdatasourceid"));
            }
            return datasourceList;
        });
        return datasourceIdList;


    }

    /**
     * 通过数据集id查询该数据集对应的所有文本类型维度名称
     *
     * @param datasourceId
     * @return
     */
    public static List<String> getDimensionNameStrByDatasourceId(Long datasourceId) {

        // Only text-typed dimension fields of the data source are listed.
        String sql = "SELECT fdisplayname FROM t_cbi_datasource_meta WHERE fid=? and findextype='DIMENSION' and ffieldtype='TEXT'";
        return DB.query(DBRoute.of("aidb"), sql, new Object[]{datasourceId},rs -> {
            List<String> resStr = new ArrayList<>(16);
            while (rs.next()) {
                String res = rs.getString("fdisplayname");
                resStr.add(res);
            }
            return resStr;
        });
    }

    /**
     * 可以通过智能体id，和维度名称查询到维度的枚举值数量
     *
     * @param agentId
     * @param dimensionName
     * @return
     */
    public static Integer getDimensionCountByName(Long agentId, String dimensionName) {
        //通过智能体id查询数据配置id
        String sql = "SELECT fid FROM t_cbi_agent_dataconfig WHERE fagentbaseid=?";
        // Dimension values are found through the agent's data config row, not through the data
        // model.
        Long metricRelateId = DB.query(DBRoute.of("aidb"), sql, new Object[]{agentId}, rs -> {
            if (rs.next()) {
                return rs.getLong("fid");
            }
            return null;
        });
        // COUNT on the column counts only non-null value names. With no row the result is 0.
        String sql2 = "SELECT COUNT(fdimensionvaluename) as count FROM t_cbi_dimension_val_conf WHERE fid=? and fdimensionname=?";
        return DB.query(DBRoute.of("aidb"), sql2, new Object[]{metricRelateId, dimensionName}, rs -> {
            if (rs.next()) {
                return rs.getInt("count");
            }
            return 0;
        });


    }

    /***
     * 获取维度属性限制
     * @param agentId
     * @return
     */
    public static Integer getDimensionSion(Long agentId) {
        Long datamodelId = getDatamodelIdByAgent(agentId);
        String sql = "SELECT fdimensionattrlimit FROM t_cbi_dm_dim_attr_config WHERE FDATAMODELID = ?";
        return DB.query(DBRoute.of("aidb"), sql, new Object[]{datamodelId}, rs -> {
            if (rs.next()) {
                // getInt returns 0 for a SQL NULL, so wasNull is checked to tell an unset limit
                // from a real 0. Both an unset limit and a missing row give 1000.
                int limit = rs.getInt("fdimensionattrlimit");
                // 未配置限制时使用默认值
                return rs.wasNull() ? 1000 : limit;
            }
            return 1000;
        });
    }

    /**
     * 通过数据模型entryid
     * 查询平铺维度中的平铺维度名称
     * @param entryId
     * @return
     */
    public static String getFlatDimensionName(Long entryId) {
        // Looks up one flat dimension by its entry id, not by config id.
        String sql = "SELECT fflatdimensionname FROM t_cbi_flat_dimensions WHERE fentryid=?";
        return DB.query(CBIConstant.DB_ROUTE, sql, new Object[]{entryId}, rs -> {
            if (rs.next()) return rs.getString("fflatdimensionname");
            return null;
        });
    }

    /**
     * 通过数据集id查询该数据集对应的所有维度名称
     *
     * @param datasourceId
     * @return
     */
    public static List<Map<String, String>> getDimensionNameByDatasourceId(Long datasourceId) {
        String sql = "SELECT fdisplayname FROM t_cbi_datasource_meta WHERE fid=? and findextype='DIMENSION'";
        List<Map<String, String>> dimensionNameLists = new ArrayList<>(16);
        dimensionNameLists = DB.query(DBRoute.of("aidb"), sql, new Object[]{datasourceId}, rs -> {
            List<Map<String, String>> dimensionNameList = new ArrayList<>(16);
            while (rs.next()) {
                //维度名称同时作为键和值
                Map<String,String> dimensionMap = new HashMap<>(16);
                // Each map holds a single entry whose key and value are both the display name.
                dimensionMap.put(rs.getString("fdisplayname"),rs.getString("fdisplayname"));
                dimensionNameList.add(dimensionMap);
            }
            return dimensionNameList;
        });
        return dimensionNameLists;
    }

    /**
     * 通过code查询到维度名称
     *
     * @param agentId
     * @param dimensionNameCode
     * @return
     */
    public static String getDimensionNameByDimensionCode(Long agentId, String dimensionNameCode) {
        Long datamodelId = getDatamodelIdByAgent(agentId);
        //获取指标配置id
        String sql = "select fid from t_cbi_datamodel_semcnf where fdatamodelid = ?";
        Long metricRelateId = DB.query(DBRoute.of("aidb"), sql, new Object[]{datamodelId}, rs -> {
            if (rs.next()) {
                return rs.getLong("fid");
            }
            return null;
        });
        // The code is matched against the metric table's findicatorkey, and the metric's display
        // name is returned.
        String sql2 = "SELECT findicator_name from t_cbi_datamodel_cnfd where fid=? and findicatorkey=?";
        return DB.query(DBRoute.of("aidb"), sql2, new Object[]{metricRelateId, dimensionNameCode}, rs -> {
            if (rs.next()) {
                return rs.getString("findicator_name");
            }
            return null;
        });

    }

    /**
     * Returns the stored content of the chat record for a request id, or null when absent.
     */
    public static String getQueryContent(String requestId) {
        String sql = "select fcontent from t_cbi_chat_record where frequest_id =?";
        return DB.query(DBRoute.of("aidb"), sql, new Object[]{requestId}, rs -> {
            if (rs.next()) {
                return rs.getString("fcontent");
            }
            return null;
        });
    }

    public static String metricIsCalculate(Long agentId, String metricCode) {
        Long datamodelId = getDatamodelIdByAgent(agentId);
        //获取数据模型配置语义关联id
        String sql = "SELECT fid FROM t_cbi_datamodel_semcnf WHERE fdatamodelid = ?";
        Long metricRelateId = DB.query(DBRoute.of("aidb"), sql, new Object[]{datamodelId}, rs -> {
            if (rs.next()) {
                return rs.getLong("fid");
            }
            return null;
        });
        // Returns the metric's measure type string as stored. This code writes original for new
        // metrics and filters on calculate for computed ones.
        String sql2 = "SELECT fmeasuretype FROM t_cbi_datamodel_cnfd where fid=? and findicatorkey=?";
        return DB.query(DBRoute.of("aidb"), sql2, new Object[]{metricRelateId, metricCode}, rs -> {
            if (rs.next()) {
                return rs.getString("fmeasuretype");
            }
            return null;
        });

    }

    public static List<RewrittenQuestionDTO> getRewrittenQuestion(Long agentId) {
        // The agent id is formatted straight into the SQL text rather than bound, and no
        // parameters are passed.
        String sql = String.format("SELECT FID FROM %s WHERE fagentbaseid = %s", "t_cbi_advanced_settings", agentId);
        Long advancedSettingId = DB.query(DBRoute.of("aidb"), sql, null, resultSet -> {
            if (resultSet.next()) {
                return resultSet.getLong("fid");
            } else {
                return null;
            }
        });

        if (advancedSettingId == null) {
            return Collections.emptyList();
        }

        String questionSql = "select fid,fentryid, fseq,fparententryid,fquestionphrase, frewritingphrase, frewritingenable from t_cbi_question_rewriting where fid = ?";
        List<RewrittenQuestionDTO> rewrittenQuestionDTOS = DB.query(DBRoute.of("aidb"), questionSql, new Object[]{advancedSettingId}, rs -> {
            List<RewrittenQuestionDTO> rewrittenQuestionDTO = new ArrayList<>(16);
            while (rs.next()) {
                RewrittenQuestionDTO info = new RewrittenQuestionDTO();
                info.setFid(rs.getLong("fid"));
                info.setFentryid(rs.getLong("fentryid"));
                info.setFseq(rs.getLong("fseq"));
                info.setFparententryid(rs.getLong("fparententryid"));
                info.setFquestionphrase(rs.getString("fquestionphrase"));
                info.setFrewritingphrase(rs.getString("frewritingphrase"));
                info.setFrewritingenable(rs.getString("frewritingenable"));
                rewrittenQuestionDTO.add(info);
            }
            return rewrittenQuestionDTO;
        });

        // Entries whose rewriting flag is "0" are dropped. The rest are sorted by fseq ascending,
        // in place on the list the query returned.
        rewrittenQuestionDTOS.removeIf(dto -> dto.getFrewritingenable().equals("0"));

        rewrittenQuestionDTOS.sort(Comparator.comparing(RewrittenQuestionDTO::getFseq));

        return rewrittenQuestionDTOS;

    }

    /**
     * Returns the semantic config id of the data model, the same lookup as
     * getMetricRelateIdByDatamodel.
     */
    public static Long getDimensionConfigIds(Long dataModelId) {
        String sql = "SELECT fid FROM t_cbi_datamodel_semcnf WHERE fdatamodelid = ?";
        return DB.query(DBRoute.of("aidb"), sql, new Object[]{dataModelId}, rs -> {
            if (rs.next()) {
                return rs.getLong("fid");
            }
            return null;
        });
    }

    /**
     * Expects the semantic config id, not a data model id. It maps each metric name to its entry
     * id and ignores the other selected columns.
     */
    public static Map<String, Long> getAllMetricInfoByDataModelId(Long dimensionConfigIds) {
        String sql = "SELECT" +
                " findicator_name," +
                " fentryid," +
                " fevaluation_method," +
                " freach_rule," +
                " findicator_computer," +
                " fdefinition" +
                " FROM t_cbi_datamodel_cnfd" +
                " WHERE fid = ?";
        return DB.query(DBRoute.of("aidb"), sql, new Object[]{dimensionConfigIds}, rs -> {
            Map<String, Long> result = new HashMap<>(16);
            while (rs.next()) {
                String metricName = rs.getString("findicator_name");
                Long entryId = rs.getLong("fentryid");
                result.put(metricName, entryId);
            }
            return result;
        });
    }

    public static Map<Long, MetricDataModelDTO> getMetricDataModelByDataModelId(Long dataModelId) {
        String sql = "SELECT fid FROM t_cbi_datamodel_semcnf WHERE fdatamodelid = ?";
        Long metricRelateId = DB.query(DBRoute.of("aidb"), sql, new Object[]{dataModelId}, rs -> {
            if (rs.next()) {
                return rs.getLong("fid");
            }
            return null;
        });

        String sql2 = "SELECT findicator_name, fentryid, fmeasuretype, findex_type, findicatorkey FROM t_cbi_datamodel_cnfd WHERE fid = ?";

        // Results are keyed by entry id, so metrics with the same display name stay distinct.
        // findex_type is exposed as the field type.
        return DB.query(DBRoute.of("aidb"), sql2, new Object[]{metricRelateId}, rs -> {
            Map<Long, MetricDataModelDTO> result = new HashMap<>(16);
            while (rs.next()) {
                MetricDataModelDTO info = new MetricDataModelDTO();
                String metricName = rs.getString("findicator_name");
                Long entryId = rs.getLong("fentryid");
                String measureType = rs.getString("fmeasuretype");
                String metricCode = rs.getString("findicatorkey");
                String indexType = rs.getString("findex_type");
                info.setDisplayName(metricName);
                info.setEntryId(entryId);
                info.setMeasureType(measureType);
                info.setMetricCode(metricCode);
                info.setFieldType(indexType);
                result.put(entryId, info);
            }
            return result;
        });
    }

    /**
     * Same steps as the agent-based getRelatedDimensions, but it starts from a known semantic
     * config id.
     */
    public static List<String> getRelatedDimensionsByDataModelId(String metric, Long metricFid) {
        if (metric == null || metricFid == null) {
            return Collections.emptyList();
        }

        // 1. 查询指标关联实体ID
        Long fentryId = DB.query(DBRoute.of("aidb"), "SELECT fentryid FROM t_cbi_datamodel_cnfd WHERE fid = ? AND findicator_name = ?", new Object[]{metricFid, metric}, rs -> rs.next() ? rs.getLong("fentryid") : null);

        if (fentryId == null) {
            return Collections.emptyList();
        }

        // 2. 查询关联数据源ID列表
        List<Long> datasourceIds = DB.query(DBRoute.of("aidb"), "SELECT fdatasourceid FROM t_cbi_join_message_cnf WHERE fentryid = ?", new Object[]{fentryId}, rs -> {
            List<Long> list = new ArrayList<>(16);
            while (rs.next()) {
                list.add(rs.getLong("fdatasourceid"));
            }
            return list;
        });

        if (datasourceIds.isEmpty()) {
            return Collections.emptyList();
        }

        // 3. 查询所有关联维度（使用占位符传参避免SQL注入）
        String placeholders = String.join(",", Collections.nCopies(datasourceIds.size(), "?"));

        String sql = "SELECT DISTINCT fdisplayname FROM t_cbi_datasource_meta WHERE fid IN (" + placeholders + ") AND findextype = 'DIMENSION'";

        return DB.query(DBRoute.of("aidb"), sql, datasourceIds.toArray(), rs -> {
            Set<String> names = new LinkedHashSet<>(); // 保持顺序并去重
            while (rs.next()) {
                String name = rs.getString("fdisplayname");
                if (name != null) {
                    names.add(name);
                }
            }
            return new ArrayList<>(names);
        });

    }

    public static int getJoinDataSourceSize(Long entryId) {
        if (entryId == null) {
            return 0;
        }
        // Counts the data-source joins of one metric entry. addDataSourceToMetric stores this
        // count as the new join's priority.
        String sql = "SELECT COUNT(fdetailid) FROM t_cbi_join_message_cnf WHERE fentryid = ?";
        return DB.query(DBRoute.of("aidb"), sql, new Object[]{entryId}, rs -> {
            if (rs.next()) {
                return rs.getInt(1);
            }
            return 0;
        });
    }

    public static int getMetricSize(Long fid) {
        if (fid == null) {
            return 0;
        }
        // Counts the metrics under a semantic config. addDataModelMetricInfo stores this count
        // plus one as the new metric's sequence number.
        String sql = "SELECT COUNT(fid) FROM t_cbi_datamodel_cnfd WHERE fid = ?";
        return DB.query(DBRoute.of("aidb"), sql, new Object[]{fid}, rs -> {
            if (rs.next()) {
                return rs.getInt(1);
            }
            return 0;
        });
    }

    public static void addDataSourceToMetric(Long entryId, String metricCode, Long dataSourceId, int joinDataSourceSize) {
        Long id = ID.genLongId();
        String sql = "INSERT INTO t_cbi_join_message_cnf (fdetailid, fentryid, fmetricfieldcode, fdatasourceid, fpriority) VALUES (?,?,?,?,?)";
        // The priority is the join count passed by the caller. For example, the first join of a
        // metric gets 0, which getAllDimensionAndIndicators later reads as its position 1.
        DB.execute(CBIConstant.DB_ROUTE, sql, new Object[]{id, entryId, metricCode, dataSourceId, joinDataSourceSize});
    }

    public static Long addDataModelMetricInfo(Long fid, int size, String metricName, String metricType, String metricCode, Long datasourceId) {
        // Creates a metric row with fixed defaults: numeric type, reach rule "0", risk warning off
        // with method FIXED, sum aggregation and measure type original. The returned entry id must
        // be passed to addDataSourceToMetric to link a data source.
        Long entryId = ID.genLongId();
        String indicatorType = "NUM";
        String evaluationMethod = "1";
        String reachRule = "0";
        String displayFormat = "123456789.00";
        String indexType = "METRIC";
        String displayFormatStr = "{0}0.00";
        String aggregationMethod = "sum";
        String activateRiskWarn = "0";
        String warningMethod = "FIXED";
        String measureType = "original";

        String sql = "INSERT INTO t_cbi_datamodel_cnfd (fid, fentryid, fseq, ftextfield, findicator_name, findicator_type, fevaluation_method, freach_rule, fdisplayformat, findex_type, findicator_join_ds, findicatorkey, fdisplayformatstr, faggregationmethod, factivateriskwarn, fwarningmethod, fmeasuretype, findextype) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        // The name fills both ftextfield and findicator_name, and metricType goes into findextype.
        // For example, with 4 existing metrics the new row gets fseq 5.
        DB.execute(CBIConstant.DB_ROUTE, sql, new Object[]{fid, entryId, size + 1, metricName, metricName, indicatorType, evaluationMethod, reachRule, displayFormat, indexType, datasourceId, metricCode, displayFormatStr, aggregationMethod, activateRiskWarn, warningMethod, measureType, metricType});
        return entryId;
    }

    /**
     * Lists every metric key under a semantic config, nulls and duplicates included.
     */
    public static List<String> getMetricCode(Long fid) {
        String sql = "SELECT findicatorkey FROM t_cbi_datamodel_cnfd WHERE fid=?";
        return DB.query(CBIConstant.DB_ROUTE, sql, new Object[]{fid}, rs -> {
            List<String> result = new ArrayList<>(16);
            while (rs.next()) {
                result.add(rs.getString("findicatorkey"));
            }
            return result;
        });
    }

    public static List<Long> getDataSourceList(Long datasourceId) {
        String sql = "SELECT fid FROM t_cbi_datasource_config WHERE fdatasourceid = ?";
        return DB.query(CBIConstant.DB_ROUTE, sql, new Object[]{datasourceId}, rs -> {
            List<Long> result = new ArrayList<>(16);
            while (rs.next()) {
                // Each data-source config row that uses this data source is mapped to its data
                // model id through the aggregation date config.
                result.add(queryDataModelIdByAggregationDate(rs.getLong("fid")));
            }
            return result;
        });
    }

    private static Long queryDataModelIdByAggregationDate(Long aggregationDateId) {
        DynamicObject aggre = QueryServiceHelper.queryOne(DataSourceNDimensionConfigEnum.CBI_AGGREGATION_DATE_CONF.getKey(), "datamodelid", new QFilter[]{new QFilter("id", "=", aggregationDateId)});
        // Reads through the ORM entity rather than SQL. A missing aggregation date row gives 0,
        // not null, so the list can contain 0.
        return aggre != null ? aggre.getLong("datamodelid") : 0L;
    }

    public static void deleteJoinMessageConfig(Long entryId, Long dataSourceId) {
        String sql = "SELECT fdetailid FROM t_cbi_join_message_cnf WHERE fentryid=? AND fdatasourceid=?";
        // Only the first matching join row is looked up and deleted. Further rows for the same
        // entry and data source stay.
        Long detailId = DB.query(CBIConstant.DB_ROUTE, sql, new Object[]{entryId, dataSourceId}, rs -> rs.next() ? rs.getLong("fdetailid") : null);
        if (detailId == null) {
            return;
        }
        String sql2 = String.format("DELETE FROM %s WHERE fdetailid = %s", "t_cbi_join_message_cnf", detailId);
        DB.execute(DBRoute.of("aidb"), sql2);

    }


    public static void deleteMetricModelInfoByName(Long entryId, Long dataSourceId) {
        // Removes the metric's join to the data source first, then deletes the metric row itself
        // by entry id.
        deleteJoinMessageConfig(entryId, dataSourceId);
        String sql = String.format("DELETE FROM %s WHERE fentryid=%s", "t_cbi_datamodel_cnfd", entryId);
        DB.execute(DBRoute.of("aidb"), sql);
    }

    public static void updateMetricModelInfoByName(Long entryId, String oldName, String name) {
        // Replaces the calculation expression only when it equals oldName exactly. An expression
        // that merely contains the old name is left unchanged.
        String sql = "UPDATE t_cbi_datamodel_cnfd SET findicator_computer=? WHERE fentryid=? AND findicator_computer=?";
        DB.execute(CBIConstant.DB_ROUTE, sql, new Object[]{name, entryId, oldName});
    }

    public static List<computerMetricInfo> getComputerMetricInfo(Long dimensionConfigId) {
        String indexType = "calculate";
        // Lists computed metrics, those whose measure type is calculate, with their expressions
        // and keys.
        String sql = "SELECT fentryid, findicator_computer, findicator_name, findicatorkey FROM t_cbi_datamodel_cnfd WHERE fid=? AND fmeasuretype=?";
        return DB.query(CBIConstant.DB_ROUTE, sql, new Object[]{dimensionConfigId, indexType}, rs -> {
            List<computerMetricInfo> resultList = new ArrayList<>(16);
            while (rs.next()) {
                computerMetricInfo info = new computerMetricInfo();
                info.setComputerName(rs.getString("findicator_name"));
                info.setEntryId(rs.getLong("fentryid"));
                info.setIndicatorComputer(rs.getString("findicator_computer"));
                info.setComputerCode(rs.getString("findicatorkey"));
                resultList.add(info);
            }
            return resultList;
        });
    }

    public static Map<Long, String> getReachName(Long dimensionConfig) {
        String reachRule = "1";
        // Returns the reach target name, keyed by entry id, of each metric whose reach rule is
        // "1".
        String sql = "SELECT fentryid, freach_name FROM t_cbi_datamodel_cnfd WHERE fid=? AND freach_rule=?";
        return DB.query(CBIConstant.DB_ROUTE, sql, new Object[]{dimensionConfig, reachRule}, rs -> {
            Map<Long, String> result = new HashMap<>(16);
            while (rs.next()) {
                Long entryId = rs.getLong("fentryid");
                String reachName = rs.getString("freach_name");
                result.put(entryId, reachName);
            }
            return result;
        });
    }

    public static void updateMetricCompare(Long dimensionConfig, Long entryId) {
        String sql = "UPDATE t_cbi_datamodel_cnfd SET freach_rule = ?, freach_name = ? WHERE fid = ? AND fentryid = ?";
        // Resets the metric's reach rule to "0" and clears its target name, matching the defaults
        // given to new metrics.
        DB.execute(CBIConstant.DB_ROUTE, sql, new Object[]{"0", "", dimensionConfig, entryId});
    }

    public static void updateMetricCompareNewName(Long dimensionConfig, Long entryId, String name) {
        // Failures are logged and swallowed, so the caller cannot tell whether the name changed.
        try {
            String sql = "UPDATE t_cbi_datamodel_cnfd SET freach_name = ? WHERE fid = ? AND fentryid = ?";
            DB.execute(CBIConstant.DB_ROUTE, sql, new Object[]{name, dimensionConfig, entryId});
        } catch (Exception e) {
            log.error("updateMetricCompare-error:{}", e.getMessage(), e);
        }
    }

    public static String getMetricCompareName(Long dimensionConfig, Long entryId) {
        // Returns the display name of one metric under the config, or null when absent.
        String sql = "SELECT findicator_name FROM t_cbi_datamodel_cnfd WHERE fid = ? AND fentryid = ?";
        return DB.query(CBIConstant.DB_ROUTE, sql, new Object[]{dimensionConfig, entryId}, rs -> {
            if (rs.next()) {
                return rs.getString("findicator_name");
            }
            return null;
        });
    }

    public static void updateMetricRiskCompare(Long dimensionConfig, Long entryId) {
        String sql = "UPDATE t_cbi_datamodel_cnfd SET factivateriskwarn=?,fwarningmethod=? ,fcomparetarget=?, fhighriskvalue=?, fmidriskvalue=?, flowriskvalue=? WHERE fid = ? AND fentryid = ?";
        // Turns risk warning off and resets the method to FIXED, with the compare target and the
        // three thresholds set to empty strings.
        DB.execute(CBIConstant.DB_ROUTE, sql, new Object[]{"0", "FIXED", "", "", "", "", dimensionConfig, entryId});
    }

    public static void updateMetricCompareName(Long dimensionConfig, Long entryId, String oldName, String name) {
        // Renames the reach target only when it still equals oldName, so an outdated oldName
        // changes nothing.
        String sql = "UPDATE t_cbi_datamodel_cnfd SET freach_name=? WHERE fid=? AND fentryid = ? AND freach_name=?";
        DB.execute(CBIConstant.DB_ROUTE, sql, new Object[]{name, dimensionConfig, entryId, oldName});
    }

    /**
     * Overload taking a semantic config id. It maps each metric that warns by COMPARE to its
     * compare target code.
     */
    public static Map<Long, String> getCompareTargetCode(Long dimensionConfigIds) {
        String warningMethod = "COMPARE";
        String sql = "SELECT fentryid, fcomparetarget FROM t_cbi_datamodel_cnfd WHERE fid=? AND fwarningmethod=?";
        return DB.query(CBIConstant.DB_ROUTE, sql, new Object[]{dimensionConfigIds, warningMethod}, rs -> {
            Map<Long, String> result = new HashMap<>(16);
            while (rs.next()) {
                Long entryId = rs.getLong("fentryid");
                String compareTarget = rs.getString("fcomparetarget");
                result.put(entryId, compareTarget);
            }
            return result;
        });
    }

    public static void updateMetricNameByDataSourceChangeName(String name, String oldName, Long dimensionConfigIds) {
        // Renames every metric under the config whose display name equals oldName.
        String sql = "UPDATE t_cbi_datamodel_cnfd SET findicator_name=? WHERE fid=? AND findicator_name=?";
        DB.execute(CBIConstant.DB_ROUTE, sql, new Object[]{name, dimensionConfigIds, oldName});
    }

    public static void updateMetricCodeByDataSourceChangeCode(Long entryId, String code, String oldCode) {
        // Rewrites the metric field code on this entry's joins, only where the old code matches.
        String sql = "UPDATE t_cbi_join_message_cnf SET fmetricfieldcode=? WHERE fentryid=? AND fmetricfieldcode=?";
        DB.execute(CBIConstant.DB_ROUTE, sql, new Object[]{code, entryId, oldCode});
    }

    public static String getMetricNameByCode(String metricCode, Long datasourceId) {
        // Looks up a field's display name by its unique code within one data source's metadata.
        String sql = "SELECT fdisplayname FROM t_cbi_datasource_meta WHERE fid =? and fcode =?";
        return DB.query(CBIConstant.DB_ROUTE, sql, new Object[]{datasourceId, metricCode}, rs -> {
            if (rs.next()) {
                return rs.getString("fdisplayname");
            }
            return null;
        });
    }

    public static String getMetricNameByCompareTargetCode(String code, Long dimensionConfigIds) {
        // Maps a metric key to its display name under a given semantic config id.
        String sql = "SELECT findicator_name FROM t_cbi_datamodel_cnfd WHERE fid=? AND findicatorkey=?";
        return DB.query(CBIConstant.DB_ROUTE, sql, new Object[]{dimensionConfigIds, code}, rs -> {
            if (rs.next()) {
                return rs.getString("findicator_name");
            }
            return null;
        });
    }

    /**
     * Resolves the semantic config from the data model, then returns the entry id of the metric
     * with this key. It is null when either is missing.
     */
    public static Long getEntryIdByMetricCode(String code, Long dataModelId) {
        String sql = "SELECT fid FROM t_cbi_datamodel_semcnf WHERE fdatamodelid = ?";
        Long metricRelateId = DB.query(DBRoute.of("aidb"), sql, new Object[]{dataModelId}, rs -> {
            if (rs.next()) {
                return rs.getLong("fid");
            }
            return null;
        });
        String sql2 = "SELECT fentryid FROM t_cbi_datamodel_cnfd WHERE findicatorkey=? and fid=?";
        return DB.query(DBRoute.of("aidb"), sql2, new Object[]{code, metricRelateId}, rs -> {
            if (rs.next()) {
                return rs.getLong("fentryid");
            }
            return null;
        });
    }

    /**
     * Same lookup as getEntryIdByMetricCode, but it returns the metric's display name.
     */
    public static String getMetricNameIdByMetricCode(String code, Long dataModelId) {
        String sql = "SELECT fid FROM t_cbi_datamodel_semcnf WHERE fdatamodelid = ?";
        Long metricRelateId = DB.query(DBRoute.of("aidb"), sql, new Object[]{dataModelId}, rs -> {
            if (rs.next()) {
                return rs.getLong("fid");
            }
            return null;
        });
        String sql2 = "SELECT findicator_name FROM t_cbi_datamodel_cnfd WHERE findicatorkey=? and fid=?";
        return DB.query(DBRoute.of("aidb"), sql2, new Object[]{code, metricRelateId}, rs -> {
            if (rs.next()) {
                return rs.getString("findicator_name");
            }
            return null;
        });
    }

    public static Optional<String> queryMetricKeyByEntryId(Long entryId) {
        String sql = "SELECT findicatorkey from t_cbi_datamodel_cnfd where fentryid=?";
        // The result is empty both when no row matches and when the stored key is null.
        return DB.query(DBRoute.of("aidb"), sql, new Object[]{entryId}, rs -> {
            if (rs.next()) {
                return Optional.ofNullable(rs.getString("findicatorkey"));
            }
            return Optional.empty();
        });
    }

    public static Long getAgentOperationDataSize() {
        String sql = "SELECT COUNT(fid) FROM t_cbi_operation_manage";
        // A COUNT query always returns one row, so the null branch is not reached in normal use.
        return DB.query(CBIConstant.DB_ROUTE, sql, new Object[]{}, rs -> {
            if (rs.next()) {
                return rs.getLong(1);
            }
            return null;
        });
    }

    public static LocalDate getChatRecordMinTime() {
        // Uses the same filters as the daily aggregation query (user and topic set, error flag "0"
        // or "1"), so the earliest date matches the records that aggregation would count.
        String sql = "SELECT top 1 fask_time FROM t_cbi_chat_record WHERE fask_time IS NOT NULL AND ftopic_id IS NOT NULL AND fuser_id IS NOT NULL AND fiserror IN ('0', '1') ORDER BY fask_time ASC";
        return DB.query(CBIConstant.DB_ROUTE, sql, new Object[]{}, rs -> {
            if (rs.next()) {
                return rs.getDate("fask_time").toLocalDate();
            }
            return null;
        });
    }

    public static LocalDate getChatRecordMaxTime() {
        // Mirror of getChatRecordMinTime with descending order, giving the latest counted record's
        // date.
        String sql = "SELECT top 1 fask_time FROM t_cbi_chat_record WHERE fask_time IS NOT NULL AND ftopic_id IS NOT NULL AND fuser_id IS NOT NULL AND fiserror IN ('0', '1') ORDER BY fask_time DESC";
        return DB.query(CBIConstant.DB_ROUTE, sql, new Object[]{}, rs -> {
            if (rs.next()) {
                return rs.getDate("fask_time").toLocalDate();
            }
            return null;
        });
    }

    public static LocalDate getLatestOperationDataDate() {
        // Returns the creation date of the most recently written statistics row, or null when the
        // table is empty.
        String sql = "SELECT top 1 fcreatetime FROM t_cbi_operation_manage order by fcreatetime desc";
        return DB.query(CBIConstant.DB_ROUTE, sql, new Object[]{}, rs -> {
            if (rs.next()) {
                return rs.getDate("fcreatetime").toLocalDate();
            }
            return null;
        });
    }

    public static Map<String, LocalDate> getChatRecordTimeRange() {
        // An aggregate query without GROUP BY returns one row, holding nulls when nothing matches.
        // That row is skipped, so no matching records give an empty map rather than null dates.
        String sql = "SELECT MIN(fask_time::date) AS minDate, MAX(fask_time::date) AS maxDate FROM t_cbi_chat_record WHERE fask_time IS NOT NULL AND ftopic_id IS NOT NULL AND fuser_id IS NOT NULL AND fiserror IN ('0', '1')";
        return DB.query(CBIConstant.DB_ROUTE, sql, new Object[]{}, rs -> {
            Map<String, LocalDate> map = new HashMap<>(16);
            while (rs.next()) {
                if (rs.getDate("minDate") == null || rs.getDate("maxDate") == null) continue;
                LocalDate minDate = rs.getDate("minDate").toLocalDate();
                LocalDate maxDate = rs.getDate("maxDate").toLocalDate();
                map.put("minDate", minDate);
                map.put("maxDate", maxDate);

            }
            return map;
        });
    }

    public static List<AgentOperationDTO> selectOperationDataByDateRange(LocalDateTime startTime, LocalDateTime endTime) {
        // The range includes startTime and excludes endTime. The stored computed time is not read
        // into the DTOs.
        String sql = "SELECT fusername, fuserid, fagentname, fagentid, fusecount, fcountgranularity,fsuccessnum, ferrornum FROM t_cbi_operation_manage WHERE fcreatetime>=? AND fcreatetime<?";
        return DB.query(CBIConstant.DB_ROUTE, sql, new Object[]{startTime, endTime}, rs -> {
            List<AgentOperationDTO> list = new ArrayList<>(16);
            while (rs.next()) {
                AgentOperationDTO agentOperationDTO = new AgentOperationDTO();
                String userName = rs.getString("fusername");
                String userId = rs.getString("fuserid");
                String agentName = rs.getString("fagentname");
                String agentId = rs.getString("fagentid");
                Long useCount = rs.getLong("fusecount");
                String countGranularity = rs.getString("fcountgranularity");
                Long successNum = rs.getLong("fsuccessnum");
                Long errorNum = rs.getLong("ferrornum");
                agentOperationDTO.setUserName(userName);
                agentOperationDTO.setUserId(userId);
                agentOperationDTO.setAgentName(agentName);
                agentOperationDTO.setAgentId(agentId);
                agentOperationDTO.setUseCount(useCount);
                agentOperationDTO.setCountGranularity(countGranularity);
                agentOperationDTO.setSuccessNum(successNum);
                agentOperationDTO.setErrorNum(errorNum);
                list.add(agentOperationDTO);
            }
            return list;
        });
    }

    public static List<AgentOperationDTO> selectAggregatedDailyDataByDateRange(LocalDateTime startTime, LocalDateTime endTime) {
        // Groups the chat records by user, topic and calendar day, and replaces null names and ids
        // with empty strings. Success counts flag "0" and error counts flag "1". Since only those
        // two flags pass the filter, fusecount equals their sum; for example, 3 successes and 2
        // errors on one day give 5.
        String sql = "SELECT\n" +
                "    ISNULL (fuser_name, '') AS fusername,\n" +
                "    ISNULL (fuser_id, '') AS fuserid,\n" +
                "    ISNULL (ftopic_name, '') AS fagentname,\n" +
                "    ISNULL (ftopic_id, '') AS fagentid,\n" +
                "    COUNT(fid) AS fusecount,\n" +
                "    'day' AS fcountgranularity,\n" +
                "    TO_CHAR(fask_time, 'YYYY-MM-DD') AS fcomputertime ,\n" +
                "  COUNT(CASE WHEN fiserror = '0' THEN 1 END) AS fsuccessnum, \n" +
                "  COUNT(CASE WHEN fiserror = '1' THEN 1 END) AS ferrornum \n" +
                " FROM t_cbi_chat_record\n" +
                " WHERE \n" +
                "    fask_time >= ?\n" +
                "    AND fask_time < ?\n" +
                "    AND ftopic_id IS NOT NULL\n" +
                "    AND fuser_id IS NOT NULL\n" +
                "    AND fiserror IN ('0', '1')\n" +
                " GROUP BY fuser_id, fuser_name, ftopic_id, ftopic_name, TO_CHAR(fask_time, 'YYYY-MM-DD')";
        return DB.query(CBIConstant.DB_ROUTE, sql, new Object[]{startTime, endTime}, rs -> {
            List<AgentOperationDTO> agentOperationDTOList = new ArrayList<>(16);
            while (rs.next()) {
                AgentOperationDTO agentOperationDTO = new AgentOperationDTO();
                String userName = rs.getString("fusername");
                String userId = rs.getString("fuserid");
                String agentName = rs.getString("fagentname");
                String agentId = rs.getString("fagentid");
                Long useCount = rs.getLong("fusecount");
                String computerTime = rs.getString("fcomputertime");
                Long successNum = rs.getLong("fsuccessnum");
                Long errorNum = rs.getLong("ferrornum");
                agentOperationDTO.setUserName(userName);
                agentOperationDTO.setUserId(userId);
                agentOperationDTO.setAgentName(agentName);
                agentOperationDTO.setAgentId(agentId);
                agentOperationDTO.setUseCount(useCount);
                agentOperationDTO.setCountGranularity("day");
                // 定义日期格式
                DateTimeFormatter formatter1 = DateTimeFormatter.ofPattern("yyyy-MM-dd");
                // The day string produced by TO_CHAR in YYYY-MM-DD form is parsed back into a
                // LocalDate with the matching yyyy-MM-dd pattern.
                LocalDate date = LocalDate.parse(computerTime, formatter1);
                agentOperationDTO.setComputerTime(date);
                agentOperationDTO.setSuccessNum(successNum);
                agentOperationDTO.setErrorNum(errorNum);
                agentOperationDTOList.add(agentOperationDTO);
            }
            return agentOperationDTOList;

        });
    }

    public static void batchInsertOperationData(List<AgentOperationDTO> data) {
        String sql = "INSERT INTO t_cbi_operation_manage (fid, fusername, fuserid, fagentname, fagentid, fusecount, fcountgranularity, fcreatetime, fcomputertime, fsuccessnum, ferrornum) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
        List<Object[]> batchParams = new ArrayList<>(16);
        for (AgentOperationDTO agentOperationDTO : data) {
            List<Object> params = new ArrayList<>(16);
            params.add(ID.genLongId());
            params.add(agentOperationDTO.getUserName());
            params.add(agentOperationDTO.getUserId());
            params.add(agentOperationDTO.getAgentName());
            params.add(agentOperationDTO.getAgentId());
            params.add(agentOperationDTO.getUseCount());
            params.add(agentOperationDTO.getCountGranularity());
            // Each row gets a new id and a creation time taken when that row is built, so times
            // within one batch can differ slightly. getLatestOperationDataDate reads this column.
            params.add(LocalDateTime.now());
            params.add(agentOperationDTO.getComputerTime());
            params.add(agentOperationDTO.getSuccessNum());
            params.add(agentOperationDTO.getErrorNum());
            batchParams.add(params.toArray());


        }

        DB.executeBatch(CBIConstant.DB_ROUTE, sql, batchParams);

        log.info("插入物理表成功");

    }

    public static void transRecommend(long displayId, long baseInfoId) {

        // Re-parents every recommended question from displayId to baseInfoId.
        // getSuggestedQuestions reads them by that parent id.
        String updateSql = "update t_cbi_recommend_queries set fid = ? where fid = ?";

        DB.update(DBRoute.of("aidb"), updateSql, new Object[]{baseInfoId, displayId});
    }

    /**
     * Returns the metric key of one entry under the data model's semantic config, or null when
     * either is missing.
     */
    public static String getMetricCodeByEntryId(Long datamodelId, Long entryId) {
        String sql = "SELECT fid FROM t_cbi_datamodel_semcnf WHERE fdatamodelid = ?";
        Long metricRelateId = DB.query(DBRoute.of("aidb"), sql, new Object[]{datamodelId}, rs -> {
            if (rs.next()) {
                return rs.getLong("fid");
            }
            return null;
        });

        String sql2 = "SELECT findicatorkey FROM t_cbi_datamodel_cnfd WHERE fid=? AND fentryid=?";
        return DB.query(CBIConstant.DB_ROUTE, sql2, new Object[]{metricRelateId, entryId}, rs -> {
            if (rs.next()) {
                return rs.getString("findicatorkey");
            }
            return null;
        });

    }

    /**
     * Returns the metric's entry id for a key in the agent's data model, or null when any link is
     * missing.
     */
    public static Long getJoinDimensionByMetricCode(Long agentId, String metricCode) {
        Long datamodelId = getDatamodelIdByAgent(agentId);
        String sql = "SELECT fid FROM t_cbi_datamodel_semcnf WHERE fdatamodelid = ?";
        Long metricRelateId = DB.query(DBRoute.of("aidb"), sql, new Object[]{datamodelId}, rs -> {
            if (rs.next()) {
                return rs.getLong("fid");
            }
            return null;
        });

        String sql2 = "SELECT fentryid FROM t_cbi_datamodel_cnfd WHERE fid=? AND findicatorkey=?";
        return DB.query(CBIConstant.DB_ROUTE, sql2, new Object[]{metricRelateId, metricCode}, rs -> {
            if (rs.next()) {
                return rs.getLong("fentryid");
            }
            return null;
        });
    }

    /**
     * Returns the stored evaluation method code of the metric, raw and without the enum mapping
     * used in getAllMetricInfo.
     */
    public static String queryMetricSort(Long agentId, String metricCode) {
        Long datamodelId = getDatamodelIdByAgent(agentId);
        String sql = "select fid from t_cbi_datamodel_semcnf where fdatamodelid = ?";
        Long metricRelateId = DB.query(DBRoute.of("aidb"), sql, new Object[]{datamodelId}, rs -> {
            if (rs.next()) {
                return rs.getLong("fid");
            }
            return null;
        });
        String sql2 = "SELECT fevaluation_method from t_cbi_datamodel_cnfd where fid=? and findicatorkey=?";
        return DB.query(CBIConstant.DB_ROUTE, sql2, new Object[]{metricRelateId, metricCode}, rs -> {
            if (rs.next()) {
                return rs.getString("fevaluation_method");
            }
            return null;
        });

    }
}
