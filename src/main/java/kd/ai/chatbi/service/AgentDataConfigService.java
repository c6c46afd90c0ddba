/*
 * Collects the distinct values of a named dimension for a data model, and offers a few related
 * lookups. queryDimensionValues loads the model's dimension config and finds the NORMAL entries
 * that match the name. It resolves each joined dataset's field code and dispatches on the
 * dataset's sourcetype to an external database, business object, local file or SaaS indicator
 * query. It turns the rows into strings, rewrites them through the dataset's value mapping and
 * merges everything into one set. The only shared state is the static logger and the
 * DBSourceRegisterHelper class lock, which serialises route rebuilding and the queries that run on
 * that route.
 */
package kd.ai.chatbi.service;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.TemporalUnit;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import kd.ai.chatbi.common.config.ChatBiConfig;
import kd.ai.chatbi.common.cons.CBIConstant;
import kd.ai.chatbi.common.enums.DataSourceNDimensionConfigEnum;
import kd.ai.chatbi.common.exception.CBIErrorEnum;
import kd.ai.chatbi.common.utils.StringUtils;
import kd.ai.chatbi.dbsource.DBConfig;
import kd.ai.chatbi.dbsource.DBSourceRegisterHelper;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBType;
import kd.bos.entity.property.ModifyDateProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.privacy.PrivacyCenterServiceHelper;

public class AgentDataConfigService {

    private static final Log log = LogFactory.getLog(AgentDataConfigService.class);

    /**
     * The four sourcetype codes (SAAS_INDICATOR, BUSINESS_OBJECT, LOCAL_FILE, DATABASE) are what
     * queryDimensionToObjectValue switches on; any other code falls through to default, leaves the
     * result map empty and yields an empty list.
     */
    private static final String SAAS_INDICATOR = "6";

    private static final String BUSINESS_OBJECT = "4";

    private static final String LOCAL_FILE = "2";

    private static final String DATABASE = "5";

    private static final String SOURCE_TYPE = "sourcetype";

    /**
     * DATA_SOURCE and DATASET_FORM hold the same entity name; the first is used by queryOne in
     * isSaasIndicatorDataSource, the second by loadSingleFromCache in queryDimensionToObjectValue.
     */
    private static final String DATA_SOURCE = "cbi_datasource";

    private static final String CBI_DSVALUE_MAPPING = "cbi_dsvalue_mapping";

    private static final String ENTRY_ENTITY = "entryentity";

    private static final String FIELD_META_ENTRY = "fieldmeta";

    private static final String AGENT_DATA_CONFIG_FORM_ID = "cbi_agent_dataconfig";

    private static final String BASE_DATA_FORM_ID = "bdformid";

    private static final String BD_FIELD_ID = "bdfieldcode";

    private static final String DATASET_FORM = "cbi_datasource";

    private static final String CHATBI_DBCONFIG_BASE = "chatbi_dbconfig_base";

    private static final String MAX_RECALL_SINGLE_DIMENSION_VALUES_COUNT = "max_recall_single_dimension_values_count";

    /**
     * Parsed with Integer.parseInt on each business object query; a configured value that is not
     * an integer throws before that method's try block, so the exception reaches the caller.
     */
    private static final String MAX_RECALL_SINGLE_DIMENSION_VALUES_COUNT_DEF = "100000";

    /**
     * Each dataset contributes a list, and the lists are merged into a set, so a value found in
     * two datasets appears once and order is lost. A non-null modifyDate makes database and local
     * file datasets contribute nothing and limits business object datasets to rows changed after
     * that date.
     */
    public Set<String> queryDimensionValues(long dataModelId, String fieldName, Date modifyDate) {
        Map<Long, String> datasourceInfo = queryDatasource(dataModelId, fieldName);
        return datasourceInfo.entrySet().stream()
                // 过滤掉值为 null 或空字符串的条目
                .filter(entry -> StringUtils.isNotBlank(entry.getValue()))
                // 调用 queryMappedDimensionValue
                .map(entry -> queryMappedDimensionValue(entry.getKey(), entry.getValue(), modifyDate))
                .filter(Objects::nonNull)
                // 扁平化列表并提取字段值
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());
    }

    /**
     * Reads the value names stored against a data config row rather than querying any data source;
     * the HashSet drops duplicates and an empty set comes back when no row matches.
     */
    public Set<String> queryDimensionValuesFromDataConfig(long dataConfigId, String fieldName) {
        String sql = "select fdimensionvaluename from t_cbi_dimension_val_conf where fid = ? and fdimensionname = ?";
        return DB.query(CBIConstant.DB_ROUTE, sql, new Object[]{dataConfigId, fieldName}, resultSet -> {
            Set<String> result = new HashSet<>(16);
            while (resultSet.next()) {
                result.add(resultSet.getString("fdimensionvaluename"));
            }
            return result;
        });
    }

    /**
     * 根据维度获取关联的数据集及字段编码
     * @param dataModelId 数据模型id
     * @param fieldName 维度名称
     * @return key：数据集id, value：字段编码
     */
    private Map<Long, String> queryDatasource(long dataModelId, String fieldName) {
        DynamicObject metricMap = queryDimensionConfig(dataModelId);
        // No dimension config for the model means no datasets, so queryDimensionValues returns an
        // empty set.
        if (metricMap == null) {
            return Collections.emptyMap();
        }
        DynamicObjectCollection dimensionEntry = metricMap.getDynamicObjectCollection(DataSourceNDimensionConfigEnum.DIMENSION_ENTITY.getKey());

        // Only entries whose dimension name equals fieldName and whose class is NORMAL are kept;
        // when several entries join the same dataset the merge keeps the first, so each dataset id
        // maps to one field code and is queried once.
        return dimensionEntry.stream()
                .filter(dynamicObject -> dynamicObject.getString(DataSourceNDimensionConfigEnum.DIMENSION_NAME.getKey()).equals(fieldName))
                .filter(dynamicObject -> dynamicObject.getString(DataSourceNDimensionConfigEnum.DIMENSION_CLASS.getKey()).equals("NORMAL"))
                .map(dynamicObject -> (Long) dynamicObject.getDynamicObject(DataSourceNDimensionConfigEnum.JOIN_DATASET.getKey()).getPkValue())
                .collect(Collectors.toMap(
                        dataSourceId -> dataSourceId,
                        dataSourceId -> queryFieldCode(dataSourceId, fieldName),
                        (k1, k2) -> k1
                ));
    }

    /**
     * 根据显示名称查询数据集中的字段编码, SaaS 指标数据集取 fcode, 其余取 ffieldcode
     */
    private String queryFieldCode(long dataSourceId, String code) {
        // SaaS indicator datasets keep the usable code in fcode, others in ffieldcode; both are
        // looked up by display name, and a missing row yields "" which queryDimensionValues then
        // filters out as blank.
        if (isSaasIndicatorDataSource(dataSourceId)) {
            String sql = "select fcode from t_cbi_datasource_meta where fid = ? and fdisplayname = ?";
            return DB.query(CBIConstant.DB_ROUTE, sql, new Object[]{dataSourceId, code},
                    resultSet -> resultSet.next() ? resultSet.getString("fcode") : "");
        }
        String sql = "select ffieldcode from t_cbi_datasource_meta where fid = ? and fdisplayname = ?";
        return DB.query(CBIConstant.DB_ROUTE, sql, new Object[]{dataSourceId, code},
                resultSet -> resultSet.next() ? resultSet.getString("ffieldcode") : "");
    }

    /**
     * Loads the full config record, including its dimension and flat-dimension entry collections,
     * for the given data model.
     */
    private DynamicObject queryDimensionConfig(long dataModelId) {
        QFilter qFilter = new QFilter(DataSourceNDimensionConfigEnum.DATA_MODEL.getKey(), "=", dataModelId);
        return BusinessDataServiceHelper.loadSingle(DataSourceNDimensionConfigEnum.CBI_DIMENSION_CONFIG.getKey(), new QFilter[]{qFilter});
    }

    /**
     * 判断是否是SAAS指标数据集
     *
     * @param dataSourceID 数据集id
     * @return 是否
     */
    public boolean isSaasIndicatorDataSource(long dataSourceID) {
        // Only id and sourcetype are fetched; an unknown id gives null, which the overload below
        // treats as not SaaS.
        DynamicObject dataModel = QueryServiceHelper.queryOne(DATA_SOURCE, "id, sourcetype",
                new QFilter[]{new QFilter("id", "=", dataSourceID)});
        return isSaasIndicatorDataSource(dataModel);
    }

    /**
     * 判断是否是SAAS指标数据集 BOD
     *
     * @param dataSource 数据集
     * @return 是否
     */
    private boolean isSaasIndicatorDataSource(DynamicObject dataSource) {
        if (dataSource == null) {
            return false;
        }
        // Case-insensitive comparison against SAAS_INDICATOR; a null sourcetype also returns
        // false.
        return SAAS_INDICATOR.equalsIgnoreCase(dataSource.getString(SOURCE_TYPE));
    }

    /**
     * @param datasource 数据集
     * @param fieldCode  字段名
     * @return 维度值
     */
    private List<String> queryMappedDimensionValue(Long datasource, String fieldCode, Date modifyDate) {
        // top is passed as null, so no caller cap applies here; business object queries still stop
        // at the configured maximum.
        List<String> rawDimensionValue = queryDimensionValue(datasource, fieldCode, null, modifyDate);
        if (rawDimensionValue == null) {
            return Collections.emptyList();
        }
        QFilter qf = new QFilter("datasourceid", "=", datasource);
        // The mapping record is read from cache by dataset id; without a record or entries the raw
        // values are returned unchanged.
        DynamicObject dsMapping = BusinessDataServiceHelper.loadSingleFromCache(CBI_DSVALUE_MAPPING, new QFilter[]{qf});
        // 如果当前数据源没有维度映射,则按照原样输出
        if (dsMapping == null) {
            return rawDimensionValue;
        }
        DynamicObjectCollection mappingEntry = dsMapping.getDynamicObjectCollection(ENTRY_ENTITY);
        if (mappingEntry == null || mappingEntry.isEmpty()) {
            return rawDimensionValue;
        }
        // Only mapping rows for this field code are used, and a repeated original value keeps its
        // first mapping; unmapped values pass through, e.g. raw ["01","02"] with 01→North becomes
        // ["North","02"].
        Map<String, String> mappingMap = mappingEntry.stream()
                .filter(dynamicObject -> fieldCode.equals(dynamicObject.getString("dimensionfieldcode")))
                .map(dynamicObject -> new AbstractMap.SimpleEntry<>(dynamicObject.getString("originalvalue"), dynamicObject.getString("mappingvalue")))
                .collect(Collectors.toMap(AbstractMap.SimpleEntry::getKey, AbstractMap.SimpleEntry::getValue, (v1, v2) -> v1));
        // 进行结果的映射处理
        return rawDimensionValue.stream().map(value -> mappingMap.getOrDefault(value, value)).collect(Collectors.toList());
    }

    /**
     * 获取维度值
     */
    private List<String> queryDimensionValue(Long datasource, String field, Integer top, Date modifyDate) {
        // Strings are kept as they are, other objects go through toString (a Long 42 becomes
        // "42"), and null elements are skipped.
        List<Object> dimensionsObj = queryDimensionToObjectValue(datasource, field, top, modifyDate);
        List<String> dimensions = new ArrayList<>(16);
        for (Object obj : dimensionsObj) {
            if (obj instanceof String) {
                dimensions.add((String) obj);
            } else if (obj != null) {
                dimensions.add(obj.toString());
            }
        }
        return dimensions;
    }

    /**
     * 获取业务实体的维度值
     *
     * @param datasource dataset id
     * @param field      name
     * @param top        rows
     * @return distinct of dimension values
     */
    private List<Object> queryDimensionToObjectValue(Long datasource, String field, Integer top, Date modifyDate) {
        // An id of 0 short-circuits to an empty list without loading anything.
        if (datasource == 0) {
            return new ArrayList<>(16);
        }
        Map<String, List<Object>> result = new HashMap<>(8);
        DynamicObject dataSet = BusinessDataServiceHelper.loadSingleFromCache(datasource, DATASET_FORM);
        if (null == dataSet) {
            return new ArrayList<>(16);
        }
        Map<String, String> meta = new HashMap<>(2);
        meta.put("name", field);
        meta.put("value", field);
        List<Map<String, String>> dataSetMeta = Collections.singletonList(meta);
        String sourceType = dataSet.getString(SOURCE_TYPE);
        // Each branch returns a map keyed by the field name; failures inside those methods are
        // logged there and show up here as an empty map.
        switch (sourceType) {
            case DATABASE:
                // External database datasets carry a reference to a chatbi_dbconfig_base record
                // whose id selects the connection settings.
                DynamicObject dbConfig = dataSet.getDynamicObject("dbconfigid");
                long dbConfigId = dbConfig.getLong("id");
                result = queryDatabaseDataSetValue(
                        dataSetMeta,
                        dataSet.getString("tablename"),
                        dbConfigId,
                        top,
                        modifyDate
                );
                break;
            case BUSINESS_OBJECT:
                result = queryBusinessObjectDataSetValue(
                        dataSetMeta,
                        dataSet.getString("tablename"),
                        top,
                        modifyDate
                );
                break;
            case LOCAL_FILE:
                result = queryLocalFileDataSetValue(
                        dataSetMeta,
                        dataSet.getString("tablename"),
                        top,
                        modifyDate
                );
                break;
            case SAAS_INDICATOR:
                // 看看字段名字是那些, 是否是BOD字段, 如果是BOD那么按照BOD的表处理, 其余的也按照BOD处理但是会留个钩子, 便于之后拓展
                DynamicObjectCollection fieldMeta = dataSet.getDynamicObjectCollection(FIELD_META_ENTRY);
                result = querySaaSIndicatorDataSetValue(dataSetMeta, fieldMeta, top, modifyDate);
                break;
            default:
                break;
        }
        // An empty or null map becomes a new empty list; otherwise the list stored under the field
        // name is returned.
        return result == null || result.size() == 0 ? new ArrayList<>(16) : result.get(field);
    }

    /**
     * 本地文件类型数据集查询维度实体值
     */
    private static Map<String, List<Object>> queryLocalFileDataSetValue(List<Map<String, String>> dataSetMeta,
                                                                        String tableName, Integer top, Date modifyDate) {
        // A non-null modifyDate returns an empty map immediately, so local file datasets
        // contribute values only to full loads.
        if (modifyDate != null) {
            return Collections.emptyMap();
        }
        Map<String, List<Object>> result = new HashMap<>(8);
        try {
            result = dataSetMeta.stream()
                    .map(map -> {
                        String dimension = map.get("value");
                        String name = map.get("name");
                        // Local file data is read through the CBI route, with the dataset's
                        // tablename naming the table there.
                        List<Object> list = queryByDatabase(tableName, dimension, CBIConstant.DB_ROUTE, top);
                        return new AbstractMap.SimpleEntry<>(name, list);
                    }).collect(Collectors.toMap(AbstractMap.SimpleEntry::getKey, AbstractMap.SimpleEntry::getValue));
        } catch (Exception e) {
            log.error("查询数据集异常_本地文件查询失败,queryLocalFileDataSetValue", e);
        }
        return result;
    }

    private static Map<String, List<Object>> queryDatabaseDataSetValue(List<Map<String, String>> dataSetMeta,
                                                            String tableName, Long dbConfigId, Integer top, Date modifyDate) {
        // As with local files, any non-null modifyDate returns an empty map before the config is
        // loaded.
        if (modifyDate != null) {
            return Collections.emptyMap();
        }
        Map<String, List<Object>> result = new HashMap<>(8);
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(dbConfigId, CHATBI_DBCONFIG_BASE);
        // The route is registered before the query so that it points at the connection described
        // by the config record. The lock is the one every destroy-and-register of a route takes.
        synchronized (DBSourceRegisterHelper.class) {
            // getDBRoute destroys and re-registers the route, and the query below runs while the
            // lock is still held, so concurrent database-dataset queries run one at a time.
            DBRoute dbRoute = getDBRoute(dynamicObject);
            try {
                result = dataSetMeta.stream()
                        .map(map -> {
                            String dimension = map.get("value");
                            String name = map.get("name");
                            List<Object> list = queryByDatabase(tableName, dimension, dbRoute, top);
                            return new AbstractMap.SimpleEntry<>(name, list);
                        }).collect(Collectors.toMap(AbstractMap.SimpleEntry::getKey, AbstractMap.SimpleEntry::getValue));
            } catch (Exception e) {
                log.error("查询数据集异常_外部数据库查询失败,queryDatabaseDataSetValue", e);
            }
        }
        return result;
    }

    /**
     * Builds a distinct, non-null select on one column and reads it back by that column label;
     * e.g. top 50, column fname, table t gives "select distinct top 50 fname from t where fname is
     * not null".
     */
    private static List<Object> queryByDatabase(String tableName, String dimension, DBRoute dbRoute, Integer top) {
        String sql;
        if (top != null) {
            sql = String.format("select distinct top %s %s from %s where %s is not null", top, dimension, tableName, dimension);
        } else {
            sql = String.format("select distinct %s from %s where %s is not null", dimension, tableName, dimension);
        }
        return DB.query(dbRoute, sql, resultSet -> {
            List<Object> result = new ArrayList<>(8);
            while (resultSet.next()) {
                result.add(resultSet.getObject(dimension));
            }
            return result;
        });
    }

    /**
     * SaaS 指标.
     * 根据 SaaS 中具体的字段映射底层数据库中的字段, 使用映射的BOD的方法进行查询
     */
    private Map<String, List<Object>> querySaaSIndicatorDataSetValue(List<Map<String, String>> dataSetMeta,
                                                                     DynamicObjectCollection fieldMeta, Integer top, Date modifyDate) {
        // Only the first meta entry is used; callers pass a singleton list.
        Map<String, String> meta = dataSetMeta.get(0);
        if (fieldMeta == null || meta == null) {
            return Collections.emptyMap();
        }
        String code = meta.get("value");
        String name = meta.get("name");
        // The SaaS field is matched by code against fieldmeta; no match, or a blank bdfieldcode or
        // bdformid, gives an empty map.
        Optional<DynamicObject> baseDataOption = fieldMeta.stream()
                .filter(field -> field.getString("code").equals(code))
                .findFirst();
        if (!baseDataOption.isPresent()) {
            return Collections.emptyMap();
        }
        DynamicObject baseData = baseDataOption.get();
        if (StringUtils.isBlank(baseData.getString(BD_FIELD_ID)) || StringUtils.isBlank(baseData.getString(BASE_DATA_FORM_ID))) {
            return Collections.emptyMap();
        }
        // The name is kept as the key so the caller still finds the list under the original field,
        // while value becomes the base-data field to select.
        Map<String, String> newMeta = Stream.of(
                new AbstractMap.SimpleEntry<>("name", name),
                new AbstractMap.SimpleEntry<>("value", baseData.getString(BD_FIELD_ID))
        ).collect(Collectors.toMap(AbstractMap.SimpleEntry::getKey, AbstractMap.SimpleEntry::getValue));
        // The bdformid form is queried as a business object, so the privacy check, modify-date
        // filter and row cap all apply.
        return queryBusinessObjectDataSetValue(
                Collections.singletonList(newMeta),
                baseData.getString(BASE_DATA_FORM_ID),
                top,
                modifyDate);
    }

    /**
     * Maps each NORMAL flat dimension's name to its entry's primary key; a repeated name keeps the
     * first id, and a missing config gives an empty map.
     */
    public Map<String, Long> queryFlatDimensions(long dataModelId) {
        DynamicObject metricMap = queryDimensionConfig(dataModelId);
        if (metricMap != null) {
            DynamicObjectCollection flatDimensions = metricMap.getDynamicObjectCollection(DataSourceNDimensionConfigEnum.FLAT_DIMENSIONS.getKey());
            return flatDimensions.stream()
                    // 过滤掉非普通维度
                    .filter(dynamicObject -> dynamicObject.getString(DataSourceNDimensionConfigEnum.DIMENSION_TYPE.getKey()).equals("NORMAL"))
                    // 将每个 DynamicObject 转换为 AbstractMap.SimpleEntry<String, Long>
                    .map(dynamicObject -> new AbstractMap.SimpleEntry<>(
                            dynamicObject.getString(DataSourceNDimensionConfigEnum.FLAT_DIMENSION_NAME.getKey()),  // key
                            (Long) dynamicObject.getPkValue()    // value
                    ))
                    .collect(Collectors.toMap(
                            Map.Entry::getKey,   // 使用 SimpleEntry 的 getKey 方法作为键
                            Map.Entry::getValue, // 使用 SimpleEntry 的 getValue 方法作为值
                            (a, b) -> a          // 如果有重复的 key，保留现有值
                    ));
        }
        return Collections.emptyMap();
    }


    /**
     * 业务实体类型数据集查询, 最大数据量从配置中获取
     */
    private Map<String, List<Object>> queryBusinessObjectDataSetValue(List<Map<String, String>> dataSetMeta,
                                                                      String tableName, Integer top, Date modifyDate) {
        Map<String, List<Object>> result = new HashMap<>(16);
        // The cap applies only when top is null; with the default it is 100000 distinct rows per
        // field.
        int maxSingle = Integer.parseInt(ChatBiConfig.getConfigValue(MAX_RECALL_SINGLE_DIMENSION_VALUES_COUNT,
                MAX_RECALL_SINGLE_DIMENSION_VALUES_COUNT_DEF));
        try {
            result = dataSetMeta.stream()
                    .map(map -> {
                        String dimension = map.get("value");
                        String name = map.get("name");
                        // A desensitised field throws inside the stream, but the catch below also
                        // catches KDBizException, so the method logs it and returns the empty
                        // initial map instead of propagating it.
                        boolean isDesensitize = PrivacyCenterServiceHelper.isDesensitizeField(tableName, dimension, Lang.get().toString(), "FORM", null);
                        if (isDesensitize) {
                            throw new KDBizException(new ErrorCode(CBIErrorEnum.PRIVACY_FIELDS_NOT_SUPPORTED.getErrorCode(), String.format("不支持隐私字段【%s】", name)));
                        }
                        QFilter qFilter = new QFilter(dimension, "is not null", null);
                        // With a modifyDate, an entity that has no modify-date property returns an
                        // empty list for this name rather than an unfiltered result.
                        if (modifyDate != null) {
                            Optional<QFilter> modifyDateFilter = getModifyDateFilter(tableName, modifyDate);
                            if (!modifyDateFilter.isPresent()) {
                                log.warn("查询数据集异常_业务实体 {} 不存在修改时间字段", tableName);
                                return new AbstractMap.SimpleEntry<>(name, Collections.emptyList());
                            }
                            qFilter.and(modifyDateFilter.get());
                        }

                        DataSet finish;
                        // Both branches apply distinct before top, so the limit counts distinct
                        // values; e.g. top = 20 gives at most 20, and top = null gives at most
                        // maxSingle.
                        if (top != null) {
                            finish = QueryServiceHelper.queryDataSet(
                                            "CBI.queryBusinessObjectData",
                                            tableName,
                                            dimension,
                                            new QFilter[]{qFilter}, null)
                                    .distinct()
                                    .top(top);
                        } else {
                            finish = QueryServiceHelper.queryDataSet(
                                            "CBI.queryBusinessObjectData",
                                            tableName,
                                            dimension,
                                            new QFilter[]{qFilter}, null)
                                    .distinct()
                                    .top(maxSingle);
                        }
                        // Rows whose string form is empty are dropped, but the raw object is kept
                        // so queryDimensionValue can stringify non-string types itself.
                        List<Object> queryResult = StreamSupport.stream(finish.spliterator(), false)
                                .filter(data -> StringUtils.isNotEmpty(data.getString(dimension)))
                                .map(data -> data.get(dimension))
                                .collect(Collectors.toList());
                        // The DataSet is closed once it has been fully read into the list.
                        finish.close();
                        return new AbstractMap.SimpleEntry<>(name, queryResult);
                    }).collect(Collectors.toMap(AbstractMap.SimpleEntry::getKey, AbstractMap.SimpleEntry::getValue));
        } catch (Exception e) {
            // The table and meta are logged at info level before the error so the failing source
            // can be identified.
            log.info("当前查询数据源: {}, {}", tableName, dataSetMeta);
            log.error("查询数据集异常_业务实体查询失败,queryBusinessObjectDataSetValue", e);
        }
        return result;
    }

    /**
     * 根据业务实体的修改时间字段构建过滤器
     *
     * @param formId 业务实体 ID
     * @return 修改时间过滤器
     */
    private Optional<QFilter> getModifyDateFilter(String formId, Date modifyDate) {
        // A blank instance of the form is created only to reach its type metadata; the first
        // ModifyDateProp property found supplies the field name.
        DynamicObject formDo = BusinessDataServiceHelper.newDynamicObject(formId);
        DynamicObjectType dynamicObjectType = formDo.getDynamicObjectType();
        DataEntityPropertyCollection properties = dynamicObjectType.getProperties();

        Optional<String> modifyTimeOpt = properties.stream()
                .filter(property -> property instanceof ModifyDateProp)
                .map(property -> ((ModifyDateProp) property).getName())
                .findFirst();

        if (modifyTimeOpt.isPresent()) {
            // The comparison is strict, so a row modified exactly at modifyDate is not returned.
            QFilter qFilter = new QFilter(modifyTimeOpt.get(), ">", modifyDate);
            return Optional.of(qFilter);
        }
        return Optional.empty();
    }

    /**
     * A null date or unit yields the current time instead of throwing. The shift is done on local
     * date-time in the system default zone, so adding one day across a daylight-saving change
     * keeps the wall-clock time rather than adding exactly 24 hours.
     */
    private static Date shift(Date date, long amount, TemporalUnit unit) {
        if (date == null) {
            return new Date();
        }
        if (unit == null) {
            return new Date();
        }
        LocalDateTime localDateTime = date.toInstant()
                .atZone(ZoneId.systemDefault())
                .toLocalDateTime();

        LocalDateTime shiftedDateTime = localDateTime.plus(amount, unit);
        return Date.from(shiftedDateTime
                .atZone(ZoneId.systemDefault())
                .toInstant());
    }

    /**
     * 对日期进行加法操作
     *
     * @param date   日期
     * @param amount 时间数值 (可以为正负数)
     * @param unit   单位
     * @return 新的Date对象
     */
    public static Date plusDate(Date date, long amount, TemporalUnit unit) {
        // Delegates to shift with the amount as given; a negative amount moves backwards.
        return shift(date, amount, unit);
    }

    /**
     * 对日期进行减法操作
     *
     * @param date   日期
     * @param amount 时间数值 (可以为正负数)
     * @param unit   单位
     * @return 新的Date对象
     */
    public static Date minusDate(Date date, long amount, TemporalUnit unit) {
        // Negates the amount, so minusDate(d, 1, DAYS) is shift(d, -1, DAYS) and a negative amount
        // moves forwards.
        return shift(date, -amount, unit);
    }

    /**
     * The existing data source under the config's route key is destroyed before a fresh one is
     * registered, so each call picks up the record's current settings. Callers hold the
     * DBSourceRegisterHelper lock across this call.
     */
    private static DBRoute getDBRoute(DynamicObject dataEntity) {
        DBConfig dbConfig = buildDbconfig(dataEntity);
        DBSourceRegisterHelper.destoryDataSource(dbConfig.getRouteKey());
        return DBSourceRegisterHelper.register(dbConfig);
    }

    /**
     * Connection settings are read field by field from the config record; port comes from getInt
     * and dbtype is converted to a DBType by formatDataTyp.
     */
    private static DBConfig buildDbconfig(DynamicObject dataEntity) {
        return new DBConfig(dataEntity.getString("number")
                , formatDataTyp(dataEntity.getString("dbtype"))
                , dataEntity.getString("ip")
                , dataEntity.getInt("port")
                , dataEntity.getString("dbname")
                , dataEntity.getString("username")
                , dataEntity.getString("pwd")
                , null
        );
    }

    /**
     * dbtype is parsed as an integer and compared with each DBType's value; a non-numeric string
     * throws NumberFormatException and an unmatched number throws KDBizException.
     */
    private static DBType formatDataTyp(String dbtype) {
        for (DBType type : DBType.values()) {
            if (type.getValue() == Integer.parseInt(dbtype)) {
                return type;
            }
        }
        throw new KDBizException("Unsupported database types，type ： " + dbtype);
    }
}
