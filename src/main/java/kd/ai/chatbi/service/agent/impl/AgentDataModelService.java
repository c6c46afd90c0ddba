/*
 * Resolves agents to data models and reads their indicator definitions, dimension hierarchies,
 * dimension values and the current user's role-based dimension values. Dimension value lookups
 * first use queryDatasource to turn a dimension name into a map from datasource id to field code.
 * queryDimensionValue then picks a reader by the datasource's source type: a local-file table, a
 * business object or an external database. queryMappedDimensionValue can then replace raw values
 * through the datasource's value mapping. The route for an external database is destroyed and
 * registered again under a class-level lock before each query.
 */
package kd.ai.chatbi.service.agent.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import kd.ai.chatbi.common.cons.CBIConstant;
import kd.ai.chatbi.common.entity.DataModelIndicatorVO;
import kd.ai.chatbi.common.entity.DimensionNode;
import kd.ai.chatbi.common.enums.DataSourceNDimensionConfigEnum;
import kd.ai.chatbi.common.exception.CBIErrorEnum;
import kd.ai.chatbi.dbsource.DBConfig;
import kd.ai.chatbi.dbsource.DBSourceRegisterHelper;
import kd.ai.chatbi.service.agent.dao.AgentMapper;
import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.privacy.PrivacyCenterServiceHelper;

/**
 * 智能体数据模型相关处理服务
 */
public class AgentDataModelService {
    private static final Log log = LogFactory.getLog(AgentDataModelService.class);

    private static final String FORM_AGENT = "cbi_agent_base";

    private static final String FORM_DIMENSION_CONFIG = "cbi_dimension_config";

    /**
     * Semantic configuration form that holds a data model's indicators, read by
     * getIndicatorsByDataModel.
     */
    private static final String FORM_INDICATOR_SEMCNF = "cbi_datamodel_semcnf";


    /**
     * 获取智能体的可用指标
     *
     * @param agentId 智能体ID
     * @return DataModelIndicatorVO
     */
    public static List<DataModelIndicatorVO> getIndicatorsByAgent(Long agentId) {
        // A missing agent, or an agent without a data model, gives an empty list rather than null.
        DynamicObject agent = BusinessDataServiceHelper.loadSingle(agentId, FORM_AGENT);
        if (agent != null) {
            DynamicObject datamodel = agent.getDynamicObject("datamodel");
            if (datamodel != null) {
                Long dataModelId = (Long) datamodel.getPkValue();
                return getIndicatorsByDataModel(dataModelId);
            }
        }
        return Collections.emptyList();
    }

    /**
     * Collects at most 20 mapped values from all datasources bound to the dimension named
     * fieldName. A failure for one datasource is logged and adds nothing. Any other failure, such
     * as a missing dimension config, gives an empty list.
     */
    public static List<String> queryDimensionValues(long dataModelId, String fieldName) {
        try {
            Map<Long, String> datasourceInfo = queryDatasource(dataModelId, fieldName);
            return datasourceInfo.entrySet().stream()
                    .map(entry -> {
                        try {
                            // 应用值映射转换
                            return queryMappedDimensionValue(entry.getKey(), entry.getValue());
                        } catch (Exception e) {
                            log.warn("查询维度值映射时发生异常: datasourceId={}, fieldCode={}", entry.getKey(), entry.getValue(), e);
                            return Collections.<String>emptyList();
                        }
                    })
                    .filter(Objects::nonNull)
                    .flatMap(List::stream)
                    .limit(20)
                    .collect(Collectors.toList());

        } catch (Exception e) {
            log.error("查询维度值时发生异常: dataModelId={}, fieldName={}", dataModelId, fieldName, e);
            return Collections.emptyList();
        }
    }


    /**
     * Scans the full distinct values of each bound datasource and parses each one as "yyyy-MM-dd
     * HH:mm:ss". It returns the latest date when desc is true and the earliest otherwise. Values
     * that do not parse are skipped silently, and null is returned when nothing parses.
     */
    public static Date queryDimensionValuesTime(long dataModelId, String fieldName, boolean desc) {
        Map<Long, String> datasourceInfo = queryDatasource(dataModelId, fieldName);

        if (datasourceInfo == null || datasourceInfo.isEmpty()) {
            return null;
        }

        Date targetDate = null;
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe and
        // must not be shared.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        for (Map.Entry<Long, String> entry : datasourceInfo.entrySet()) {
            Long datasourceId = entry.getKey();
            String fieldCode = entry.getValue();
            // Raw values are read here with no value mapping and no top limit, so every distinct
            // value is compared.
            List<String> timeValues = queryDimensionValue(datasourceId, fieldCode,null);

            if (timeValues == null || timeValues.isEmpty()) {
                continue;
            }

            for (String timeStr : timeValues) {
                try {
                    Date date = sdf.parse(timeStr);

                    if (desc) {
                        // 查询最大值（最晚时间）
                        if (targetDate == null || date.after(targetDate)) {
                            targetDate = date;
                        }
                    } else {
                        // 查询最小值（最早时间）
                        if (targetDate == null || date.before(targetDate)) {
                            targetDate = date;
                        }
                    }
                } catch (Exception ignored) {
                }
            }
        }
        return targetDate;
    }

    /**
     * Builds a distinct, non-null select for a single column. For example, top=5, dimension "city"
     * and table "t" give "select distinct top 5 city from t where city is not null". The values
     * are read back from the column of the same name.
     */
    private static List<String> queryByDatabase(String tableName, String dimension, DBRoute dbRoute, Integer top) {
        String sql;
        if (top != null) {
            sql = String.format("select distinct top %s %s from %s where %s is not null",
                    String.valueOf(top), dimension, tableName, dimension);
        } else {
            sql = String.format("select distinct %s from %s where %s is not null", dimension, tableName, dimension);
        }
        return DB.query(dbRoute, sql, resultSet -> {
            List<String> result = new ArrayList<>(8);
            while (resultSet.next()) {
                result.add(resultSet.getString(dimension));
            }
            return result;
        });
    }


    /**
     * 本地文件查询维度值
     */
    private static Map<String, List<String>> queryLocalFileDataSetValue(List<Map<String, String>> dataSetMeta, String tableName, Integer top) {
        Map<String, List<String>> result = new HashMap<>(8);
        // The stream's map replaces the empty HashMap. Collectors.toMap throws
        // IllegalStateException if two meta entries share a name.
        result = dataSetMeta.stream().map(map -> {
            String dimension = map.get("value");
            String name = map.get("name");
            List<String> list = queryByDatabase(tableName, dimension, CBIConstant.DB_ROUTE, top);
            return new AbstractMap.SimpleEntry<>(name, list);
        }).collect(Collectors.toMap(AbstractMap.SimpleEntry::getKey, AbstractMap.SimpleEntry::getValue));
        return result;
    }

    /**
     * 业务对象查询维度值
     */
    private static Map<String, List<String>> queryBusinessObjectDataSetValue(List<Map<String, String>> dataSetMeta, String tableName, Integer top) {

        Map<String, List<String>> result = new HashMap<>(8);
        result = dataSetMeta.stream().map(map -> {
            List<String> queryResult;
            DataSet finish;
            String dimension = map.get("value");
            String name = map.get("name");

            // Each field is checked for privacy desensitization before it is queried. A
            // desensitized field stops the whole call with a KDBizException that carries the
            // field's display name.
            boolean isDesensitize = PrivacyCenterServiceHelper.isDesensitizeField(tableName, dimension, Lang.get().toString(), "FORM", null);
            if (isDesensitize) {
                throw new KDBizException(new ErrorCode(CBIErrorEnum.PRIVACY_FIELDS_NOT_SUPPORTED.getErrorCode(),
                        String.format("不支持隐私字段【%s】", name)));
            }
            QFilter qFilter = new QFilter(dimension, "is not null", null);
            if (top != null) {
                // Here top limits the rows fetched before distinct runs. With repeated values,
                // top=20 can therefore return fewer than 20 distinct values.
                finish = QueryServiceHelper.queryDataSet("CBI.queryBusinessObjectData", tableName, dimension,
                        new QFilter[]{qFilter}, null, top).distinct();
            } else {
                finish = QueryServiceHelper.queryDataSet("CBI.queryBusinessObjectData", tableName, dimension,
                        new QFilter[]{qFilter}, null).distinct();
            }
            //QFilter筛选非空行并，数据对象查询指定字段并distinct
            queryResult = StreamSupport.stream(finish.spliterator(), false)
                    .map(data -> data.getString(dimension))
                    .collect(Collectors.toList());
            // The DataSet is closed only after the stream has read all of its rows into the list.
            finish.close();
            return new AbstractMap.SimpleEntry<>(name, queryResult);
        }).collect(Collectors.toMap(AbstractMap.SimpleEntry::getKey, AbstractMap.SimpleEntry::getValue));
        return result;
    }

    /**
     * Destroys any data source registered under the config's route key before registering it
     * again, so the route is built from the current connection record. queryDatabaseDataSetValue
     * calls this inside a lock on DBSourceRegisterHelper.class, so the destroy, register and query
     * steps do not interleave with another caller's.
     */
    private static DBRoute getDBRoute(DynamicObject dataEntity) {
        DBConfig dbConfig = buildDbconfig(dataEntity);
        DBSourceRegisterHelper.destoryDataSource(dbConfig.getRouteKey());
        return DBSourceRegisterHelper.register(dbConfig);
    }

    /**
     * 构建数据连接数据库配置
     *
     * @param dataEntity 实体类型
     * @return 数据库配置类型
     */
    private static DBConfig buildDbconfig(DynamicObject dataEntity) {
        // Maps the connection record's fields onto DBConfig in order. dbtype is stored as a
        // numeric code, which formatDataTyp turns into the enum.
        return new DBConfig(dataEntity.getString("number"),
                formatDataTyp(dataEntity.getString("dbtype")),
                dataEntity.getString("ip"),
                dataEntity.getInt("port"),
                dataEntity.getString("dbname"),
                dataEntity.getString("username"),
                dataEntity.getString("pwd")
                , null);
    }

    /**
     * 根据根据数据类型名称,获取数据库类型常量值
     *
     * @param dbtype 数据类型名称
     */
    private static DBType formatDataTyp(String dbtype) {
        // Matches the stored code against each DBType value. Text that is not a number throws
        // NumberFormatException, and a number with no matching type throws KDBizException.
        DBType[] values = DBType.values();
        for (DBType type : values) {
            if (type.getValue() == Integer.parseInt(dbtype)) {
                return type;
            }
        }
        throw new KDBizException("Unsupported database types，type ： " + dbtype);
    }


    /**
     * 数据库查询维度值
     */
    private static Map<String, List<String>> queryDatabaseDataSetValue(List<Map<String, String>> dataSetMeta,
                                                                       String tableName, Long dbConfigId, Integer top) {

        Map<String, List<String>> result = new HashMap<>(8);
        // The connection record comes from the cache. The route and all queries for this call then
        // run inside the lock below.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(dbConfigId, "chatbi_dbconfig_base");
        synchronized (DBSourceRegisterHelper.class) {
            DBRoute dbRoute = getDBRoute(dynamicObject);
            result = dataSetMeta.stream().map(map -> {
                String dimension = map.get("value");
                String name = map.get("name");
                List<String> list = queryByDatabase(tableName, dimension, dbRoute, top);
                return new AbstractMap.SimpleEntry<>(name, list);
            }).collect(Collectors.toMap(AbstractMap.SimpleEntry::getKey, AbstractMap.SimpleEntry::getValue));
        }
        return result;
    }

    /**
     * 通过数据连接查询维度值
     *
     * @param datasource 数据源ID
     * @param field      字段编码
     * @param top        返回条数上限，为空时不限制
     * @return 维度值列表
     */
    public static List<String> queryDimensionValue(Long datasource, String field, Integer top) {
        // An id of 0 means the dimension has no datasource and yields null, which
        // queryMappedDimensionValue turns into an empty list.
        if (datasource == 0) {
            return null;
        }
        Map<String, List<String>> result = new HashMap<>(8);
        DynamicObject dataSet = BusinessDataServiceHelper.loadSingleFromCache(datasource, "cbi_datasource");
        // Name and value are both the field code, so the result map is keyed by field and the
        // lookup at the end finds it.
        Map<String, String> meta = new HashMap<>(2);
        meta.put("name", field);
        meta.put("value", field);
        List<Map<String, String>> dataSetMeta = Collections.singletonList(meta);
        String sourceType = dataSet.getString("sourcetype");

        // Source types "2", "4" and "5" each go to their own reader. Any other type leaves the
        // result empty, so the method returns null.
        switch (sourceType) {
            //本地文件
            case "2":
                result = queryLocalFileDataSetValue(dataSetMeta, dataSet.getString("tablename"), top);
                break;
            //业务对象
            case "4":
                result = queryBusinessObjectDataSetValue(dataSetMeta, dataSet.getString("tablename"), top);
                break;
            //数据库
            case "5":
                DynamicObject dbConfig = dataSet.getDynamicObject("dbconfigid");
                // The datasource's linked connection record supplies the id used to load the
                // connection settings.
                long dbConfigId = dbConfig.getLong("id");
                result = queryDatabaseDataSetValue(dataSetMeta, dataSet.getString("tablename"), dbConfigId, top);
                break;
        }
        return result.get(field);
    }

    /**
     * 通过数据连接查询指标维度值
     *
     * @param datasource  数据源ID
     * @param fieldCode   字段编码
     * @return 维度值列表
     */
    public static List<String> queryMappedDimensionValue(Long datasource, String fieldCode) {
        // 查询数据源的原始值
        List<String> rawDimensionValue = queryDimensionValue(datasource,  fieldCode,null);
        // No raw values, for example from id 0 or an unhandled source type, give an empty list.
        if (rawDimensionValue == null) {
            return Collections.emptyList();
        }
        // Value mappings are stored per datasource and looked up by its id.
        QFilter qf = new QFilter("datasourceid", "=", datasource);
        // 查询是否有值映射
        DynamicObject dsMapping = BusinessDataServiceHelper.loadSingleFromCache("cbi_dsvalue_mapping", new QFilter[]{qf});
        if (dsMapping == null) {
            return rawDimensionValue;
        }
        DynamicObjectCollection mappingEntry = dsMapping.getDynamicObjectCollection("entryentity");
        if (mappingEntry == null || mappingEntry.isEmpty()) {
            return rawDimensionValue;
        }
        // Only mapping rows for this field code are used, and when two rows share an original
        // value the first one wins.
        Map<String, String> mappingMap = mappingEntry.stream()
                .filter(dynamicObject -> fieldCode.equals(dynamicObject.getString("dimensionfieldcode")))
                .map(dynamicObject -> new AbstractMap.SimpleEntry<>(dynamicObject.getString("originalvalue"), dynamicObject.getString("mappingvalue")))
                .collect(Collectors.toMap(AbstractMap.SimpleEntry::getKey, AbstractMap.SimpleEntry::getValue, (v1, v2) -> v1));
        // Values with no mapping pass through unchanged. For example, a mapping "1"→"Yes" turns
        // the raw values ["1","2"] into ["Yes","2"].
        return rawDimensionValue.stream().map(value -> mappingMap.getOrDefault(value, value)).collect(Collectors.toList());
    }

    /**
     * 查询模型对应的维度配置
     *
     * @param dataModelId 模型 Id
     * @return DynamicObject
     */
    private static DynamicObject queryDimensionConfig(long dataModelId) {
        // Loads the single dimension config row whose data-model key equals the model id.
        QFilter qFilter = new QFilter(DataSourceNDimensionConfigEnum.DATA_MODEL.getKey(), "=", dataModelId);
        return BusinessDataServiceHelper.loadSingle(DataSourceNDimensionConfigEnum
                .CBI_DIMENSION_CONFIG.getKey(), new QFilter[]{qFilter});
    }

    /**
     * 查询维度编码
     *
     * @param dataSourceId 数据源id
     * @param code         字段名称
     * @return 字段编码
     */
    private static String queryFieldCode(long dataSourceId, String code) {
        // Finds the field code whose display name matches inside the given datasource. The first
        // row wins, and "" is returned when nothing matches.
        String sql = "select ffieldcode from t_cbi_datasource_meta where fid = ? and fdisplayname = ?";
        return DB.query(CBIConstant.DB_ROUTE, sql, new Object[]{dataSourceId, code}, resultSet -> {
            if (resultSet.next()) {
                return resultSet.getString("ffieldcode");
            }
            return "";
        });
    }

    /**
     * 查询维度值关联的数据源
     *
     * @param dataModelId 模型
     * @return 数据源
     */
    private static Map<Long, String> queryDatasource(long dataModelId, String fieldName) {
        // The model must have a dimension config, since this result is used without a null check.
        // Each config row whose dimension name equals fieldName adds the primary key of its joined
        // dataset. Each dataset id then maps to the field code that queryFieldCode finds by that
        // same name, and a repeated dataset id keeps the first entry.
        DynamicObject metricMap = queryDimensionConfig(dataModelId);
        DynamicObjectCollection dimensionEntry = metricMap.getDynamicObjectCollection(DataSourceNDimensionConfigEnum
                .DIMENSION_ENTITY.getKey());
        return dimensionEntry.stream()
                .filter(dynamicObject -> (dynamicObject.getString(DataSourceNDimensionConfigEnum
                        .DIMENSION_NAME.getKey())).equals(fieldName))
                .map(dynamicObject -> (Long) dynamicObject.getDynamicObject(DataSourceNDimensionConfigEnum
                        .JOIN_DATASET.getKey()).getPkValue())
                .collect(Collectors.toMap(dataSourceId -> dataSourceId, dataSourceId -> queryFieldCode(dataSourceId, fieldName),
                        (a, b) -> a));
    }


    /**
     * 根据模型ID获取指标列表
     *
     * @param dataModelId 数据模型ID
     * @return 指标列表
     */
    public static List<DataModelIndicatorVO> getIndicatorsByDataModel(Long dataModelId) {
        List<DataModelIndicatorVO> indicators = new ArrayList<DataModelIndicatorVO>(16);

        // Reads the one semantic config for the model. A missing config, or one with no
        // "entryentity1" rows, gives an empty list.
        QFilter qFilter = new QFilter("datamodelid", "=", dataModelId);
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(FORM_INDICATOR_SEMCNF, new QFilter[]{qFilter});

        if (dynamicObject != null) {
            // 获取子实体集合
            DynamicObjectCollection entryentitys = dynamicObject.getDynamicObjectCollection("entryentity1");
            if (entryentitys != null && !entryentitys.isEmpty()) {
                for (DynamicObject entryentity : entryentitys) {
                    DataModelIndicatorVO indicator = new DataModelIndicatorVO();
                    indicator.setIndicatorName(entryentity.getString("indicator_name"));
                    indicator.setFieldName(entryentity.getString("fieldname"));
                    indicator.setIndicatorKey(entryentity.getString("indicatorkey"));
                    // A missing joined datasource is stored as "" rather than null.
                    indicator.setIndicatorJoinDs(entryentity.getDynamicObject("indicator_join_ds") != null ? String.valueOf(entryentity.getDynamicObject("indicator_join_ds").getPkValue()) : "");
                    indicator.setIndicatorType(entryentity.getString("indicator_type"));
                    indicator.setEvaluationMethod(entryentity.getString("evaluation_method"));
                    indicator.setReachRule(entryentity.getString("reach_rule"));
                    indicator.setReachName(entryentity.getString("reach_name"));
                    indicator.setDisplayFormat(entryentity.getString("displayformat"));
                    indicator.setIndicatorComputer(entryentity.getString("indicator_computer"));
                    indicator.setDefinition(entryentity.getString("definition"));
                    indicator.setAggregationMethod(entryentity.getString("aggregationmethod"));
                    // The mapping list is created here so the loop below can add to it. Each
                    // subentry row becomes a map with "dataSourceId" and "metricFieldCode".
                    indicator.setIndicatorMapping(new ArrayList<>(2));
                    indicator.setComparetarget(entryentity.getString("comparetarget"));
                    indicator.setActivateRiskwarn(entryentity.getString("activateriskwarn"));
                    indicator.setWarningMethod(entryentity.getString("warningmethod"));
                    indicator.setMeasureType(entryentity.getString("measuretype"));
                    DynamicObjectCollection subentryentity = entryentity.getDynamicObjectCollection("subentryentity");
                    for (DynamicObject dym : subentryentity) {
                        Map<String, String> mapping = new HashMap<>(16);
                        mapping.put("dataSourceId", dym.getString("datasourceid"));
                        mapping.put("metricFieldCode", dym.getString("metricFieldCode"));
                        indicator.getIndicatorMapping().add(mapping);
                    }
                    indicators.add(indicator);
                }
            }
        }
        return indicators;
    }

    /**
     * 获取维度配置
     *
     * @param dataModelId 数据模型ID
     * @return 维度配置对象
     */
    public static DynamicObject getDimensionConfig(String dataModelId) {

        // The id must be numeric text, because Long.parseLong throws NumberFormatException
        // otherwise.
        return BusinessDataServiceHelper.loadSingle(FORM_DIMENSION_CONFIG, new QFilter[]{new QFilter("datamodelid", "=",
                Long.parseLong(dataModelId))});
    }

    /**
     * 获取维度层级结构
     *
     * @param dataModelId 数据模型ID
     * @return 维度层级结构列表
     */
    public static List<DimensionNode> getDimensionHierarchy(String dataModelId) {
        // Builds the tree in two passes. First every config row becomes a flat node, then each
        // node is linked to its parent by id. For example, A (pid "0") and B (pid A's id) give [A
        // with children [B]]. A node whose parent is not in the list is logged and left out of the
        // tree. A repeated id makes Collectors.toMap throw.
        List<DimensionNode> rootNodes = new ArrayList<>(16);

        DynamicObject dimensionConfig = getDimensionConfig(dataModelId);

        if (dimensionConfig != null) {
            // 构建树形层级结构
            DynamicObjectCollection dimensionConftree = dimensionConfig.getDynamicObjectCollection("dimensionconftree");
            if (dimensionConftree != null) {
                List<DimensionNode> treeNodes = dimensionConftree.stream().map(dynamicObject -> {
                    DimensionNode treeNode = new DimensionNode();
                    treeNode.setId(dynamicObject.getString("id"));
                    treeNode.setParentId(dynamicObject.getString("pid"));
                    treeNode.setName(dynamicObject.getString("dimensiontreename"));
                    treeNode.setChildren(new ArrayList<>(2));
                    return treeNode;
                }).collect(Collectors.toList());

                // 构建父子关系
                Map<String, DimensionNode> nodeMap = treeNodes.stream()
                        .collect(Collectors.toMap(DimensionNode::getId, n -> n));
                for (DimensionNode node : treeNodes) {
                    String parentId = node.getParentId();
                    // A null pid or the value "0" marks a root node.
                    if (parentId == null || "0".equals(parentId)) {
                        // 添加根节点到结果列表
                        rootNodes.add(node);
                    } else {
                        // 非根节点添加到父节点的子节点列表
                        DimensionNode parentNode = nodeMap.get(parentId);
                        if (parentNode != null) {
                            parentNode.getChildren().add(node);
                        } else {
                            String errlog = "节点" + node.getId() + " 的父节点 " + parentId + " 不存在";
                            log.info("getDimensionHierarchy errlog:{}", errlog);
                        }
                    }
                }
            }
        }
        return rootNodes;
    }

    public static Map<String, String> getUserIdentity(String agentId) {
        // Reads the role config for the current request user and the given agent. Only the first
        // matching row's "fsuperior" JSON is used, and a missing row leads to an empty map.
        String sql = "select arc.fid,fagentbaseid , fuserid , fdimension , fdimensionvalue , fsuperior " +
                "from t_cbi_agent_role_config arc ,  t_cbi_role_config rc where arc.fid = rc.fid and rc.fuserid = ? and fagentbaseid = ? ";
        String roleJson = DB.query(DBRoute.of("aidb"), sql, new Object[]{RequestContext.get().getCurrUserId(),
                Long.parseLong(agentId)}, rs -> {
            if (rs.next()) {
                return rs.getString("fsuperior");
            }
            return null;
        });
        return convertJsonToMap(roleJson);
    }

    private static Map<String, String> convertJsonToMap(String roleJson) {
        Map<String, String> map = new HashMap<>(4);
        // Any exception during parsing or walking is swallowed, so bad JSON gives an empty map
        // instead of an error.
        try {
            JSONObject roleObj = JSON.parseObject(roleJson);
            findDimensionFromeRole(roleObj, map);
        } catch (Exception ignored) {
        }
        return map;
    }

    /**
     * Walks the "parent" chain recursively and adds each level's dimensionName→dimensionValue
     * pair. A parent with the same dimensionName is written later and so overwrites the child's
     * value. For example,
     * {dimensionName:"region",dimensionValue:"East",parent:{dimensionName:"company",dimensionValue:"X"}}
     * gives {region=East, company=X}.
     */
    private static void findDimensionFromeRole(JSONObject roleObj, Map<String, String> map) {
        if (roleObj == null) {
            return;
        }
        if (roleObj.containsKey("dimensionName") && roleObj.containsKey("dimensionValue")) {
            map.put(roleObj.getString("dimensionName"), roleObj.getString("dimensionValue"));
        }
        if (roleObj.containsKey("parent")) {
            findDimensionFromeRole(roleObj.getJSONObject("parent"), map);
        }
    }

    /**
     * The id must be numeric text, because Long.parseLong throws NumberFormatException otherwise.
     */
    public static String getDataModelAggregate(String dataModelId) {
        //根据模型id查询模型表
        return AgentMapper.getDataModelAggregateType(Long.parseLong(dataModelId));
    }

}
