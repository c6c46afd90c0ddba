/*
 * Reads the setup of a ChatBI data source record from the cbi_datasource form and turns its field
 * metadata into lookup maps for dimensions, measures and value mappings. It also finds the latest
 * value of a date column. getLastDate first checks the field against the record's metadata, then
 * dispatches on the sourcetype code to one of three max-value queries: the platform database for
 * local files, an ORM dataset query for business objects, or an external database whose route is
 * rebuilt from a chatbi_dbconfig_base record. Found dates are kept in a local cache keyed by data
 * source id and field, so later calls skip the query.
 */
package kd.ai.chatbi.service.agent.impl;

import java.util.HashMap;
import java.util.Map;

import kd.ai.chatbi.common.cons.CBIConstant;
import kd.ai.chatbi.common.utils.StringUtils;
import kd.ai.chatbi.dbsource.DBConfig;
import kd.ai.chatbi.dbsource.DBSourceRegisterHelper;
import kd.ai.chatbi.utils.LocalCacheUtil;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class AgentDataSourceService {

    private static final String AGENT_DATASOURCE_FORMID = "cbi_datasource";
    private static final Log logger = LogFactory.getLog(AgentDataSourceService.class);

    /**
     * Codes stored in the record's sourcetype field; getLastDate switches on them, and any other
     * value leaves the result null.
     */
    private static final String LOCAL_FILE = "2";
    private static final String BUSINESS_OBJECT = "4";
    private static final String DATABASE = "5";
    private static final String CHATBI_DBCONFIG_BASE = "chatbi_dbconfig_base";


    /**
     * Maps each dimension field's code to its display name, default value (read from amountname),
     * source field code and code; a missing record or empty fieldmeta yields an empty map, and
     * when two dimension rows share a code the later one wins.
     */
    public static Map<String, Map<String, Object>> getDefaultDimensionConfig(long dataSourceId) {

        Map<String, Map<String, Object>> dimensionConfig = new HashMap<>(4);
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(dataSourceId,AGENT_DATASOURCE_FORMID);
        if (dynamicObject != null) {
            DynamicObjectCollection fieldmeta = dynamicObject.getDynamicObjectCollection("fieldmeta");
            if (fieldmeta != null && !fieldmeta.isEmpty()) {
                fieldmeta.forEach(dym -> {

                    String type = dym.getString("indextype");
                    String displayName = dym.getString("displayname");
                    String defaultValue = dym.getString("amountname");
                    String fieldCode = dym.getString("fieldcode");
                    String code = dym.getString("code");

                    Map<String, Object> dimension = new HashMap<>(4);
                    dimension.put("displayname", displayName);
                    dimension.put("defaultvalue", defaultValue);
                    dimension.put("fieldcode", fieldCode);
                    dimension.put("code", code);
                    // The inner map is built for every row but stored only when indextype is
                    // exactly DIMENSION, so measure rows are dropped here.
                    if ("DIMENSION".equals(type)) {
                        dimensionConfig.put(dym.getString("code"), dimension);
                    }
                });
            }
        }
        return dimensionConfig;
    }

    /**
     * Loads the single cbi_dsvalue_mapping record for the data source and groups its entries by
     * dimension code, keyed by mapped value with the original value as the value, so callers
     * translate mapped values back: dimensioncode region, originalvalue BJ, mappingvalue Beijing
     * give {region: {Beijing: BJ}}. Any exception is logged and whatever was collected so far is
     * returned.
     */
    public static Map<String, Map<String, String>> getDimensiontMapping(long dataSourceId){
        String formId = "cbi_dsvalue_mapping";
        Map<String, Map<String, String>> map = new HashMap<>(4);
        try {
            QFilter qFilter = new QFilter("datasourceid", "=", dataSourceId);
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(formId,new QFilter[]{qFilter});
            if (dynamicObject != null) {
                DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
                if (entryentity != null && !entryentity.isEmpty()) {
                    entryentity.forEach(dym -> {
                        String dimensionCode = dym.getString("dimensioncode");
                        String originalValue = dym.getString("originalvalue");
                        String mappingValue = dym.getString("mappingvalue");
                        // Entries with any blank part are skipped; a repeated mapped value within
                        // one dimension is overwritten by the later entry.
                        if(StringUtils.isNotBlank(dimensionCode)&&StringUtils.isNotBlank(originalValue)
                            &&StringUtils.isNotBlank(mappingValue)){
                            Map<String, String> mapping = map.computeIfAbsent(dimensionCode, k -> new HashMap<>(4));
                            mapping.put(mappingValue,originalValue);
                        }
                    });
                }
            }
        }catch (Exception e){
            logger.error("getDimensiontMapping error",e);
        }
        return map;
    }


    /**
     * Maps each field's code to its display name, its fieldcode as sourcecode and its code as
     * fieldcode; indextype is not checked, so dimensions are included alongside measures.
     */
    public static Map<String, Map<String, String>> getMeasureFromDataSource(long dataSourceId) {
        Map<String, Map<String, String>> map = new HashMap<>(16);
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(dataSourceId, AGENT_DATASOURCE_FORMID);
        if (dynamicObject != null) {
            DynamicObjectCollection fieldmeta = dynamicObject.getDynamicObjectCollection("fieldmeta");
            if (fieldmeta != null && !fieldmeta.isEmpty()) {

                for (DynamicObject field : fieldmeta) {
                    Map<String, String> fieldmap = new HashMap<>(8);
                    fieldmap.put("displayname", field.getString("displayname"));
                    fieldmap.put("sourcecode", field.getString("fieldcode"));
                    fieldmap.put("fieldcode", field.getString("code"));
                    map.put(field.getString("code"), fieldmap);
                }
            }
        }
        return map;
    }

    /**
     * Returns the newest non-null value of dateField as a string, or null when the record is
     * missing, the field is not one of its fields, the source type is unknown or the query throws.
     */
    public static String getLastDate(long dataSourceId, String dateField) {

        // For example, data source 42 and field bizdate give the key lastdate_42_bizdate, stored
        // in the cache region named after the data source form.
        String cacheKey = "lastdate_" + dataSourceId + "_" + dateField;
        String lastDate = (String) LocalCacheUtil.getCacheByKey(AGENT_DATASOURCE_FORMID, cacheKey);
        if (lastDate == null) {
            try {
                DynamicObject dataSet = BusinessDataServiceHelper.loadSingleFromCache(dataSourceId, AGENT_DATASOURCE_FORMID);
                // The field must match a fieldcode or code in the metadata before it is placed
                // into SQL text.
                if (!isDataSourceField(dataSet, dateField)) {
                    return null;
                }
                String sourceType = dataSet.getString("sourcetype");
                switch (sourceType) {
                    case LOCAL_FILE:
                        lastDate = queryLocalFileDataSetMaxValue(dateField, dataSet.getString("tablename"));
                        break;
                    case BUSINESS_OBJECT:
                        lastDate = queryBusinessObjectDataSetMaxValue(dateField, dataSet.getString("tablename"));
                        break;
                    case DATABASE:
                        // For external databases the dbconfigid reference supplies the id of the
                        // connection record.
                        DynamicObject dbConfig = dataSet.getDynamicObject("dbconfigid");
                        long dbConfigId = dbConfig.getLong("id");
                        lastDate = queryDatabaseDataSetMaxValue(dateField, dataSet.getString("tablename"), dbConfigId);
                    default:
                        break;
                }
            }catch (Exception e){
                logger.error("getLastDate error", e);
            }
            // Only non-null results are cached, so a failed or empty lookup is retried on the next
            // call, while the empty string returned for an empty local-file table is cached.
            if (lastDate != null) {
                LocalCacheUtil.setCacheByKey(AGENT_DATASOURCE_FORMID, cacheKey, lastDate);
            }
        }
        return lastDate;
    }

    /**
     * True when the field equals the fieldcode or code of any metadata row; a null record, field
     * or metadata collection gives false.
     */
    private static boolean isDataSourceField(DynamicObject dataSet, String field) {
        if (dataSet == null || field == null) {
            return false;
        }
        DynamicObjectCollection fieldmeta = dataSet.getDynamicObjectCollection("fieldmeta");
        if (fieldmeta == null) {
            return false;
        }
        for (DynamicObject meta : fieldmeta) {
            if (field.equals(meta.getString("fieldcode")) || field.equals(meta.getString("code"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Issues a top-1 query ordered descending, so the result is the greatest non-null value by the
     * database's ordering for that column's type, or null when no row exists.
     */
    private static String  queryDatabaseDataSetMaxValue(String dateField, String tableName,long dbConfigId) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(dbConfigId,CHATBI_DBCONFIG_BASE);
        String sql = String.format("select distinct top %s %s from %s where %s is not null order by %s desc", 1, dateField, tableName, dateField,dateField);
        // Holding the class lock of DBSourceRegisterHelper serializes, across callers of this
        // method, the destroy-and-register in getDBRoute together with the query that uses the
        // fresh route.
        synchronized (DBSourceRegisterHelper.class) {
            DBRoute dbRoute = getDBRoute(dynamicObject);
            return DB.query(dbRoute, sql, resultSet -> {
                if (resultSet.next()) {
                    return resultSet.getString(dateField);
                }
                return null;
            });
        }
    }

    /**
     * Queries the business object via the ORM with a not-null filter, descending order on the
     * field and a limit of one row, then reads the value from the first row.
     */
    private static String queryBusinessObjectDataSetMaxValue(String dateField, String tableName) {
        QFilter qFilter = new QFilter(dateField, "is not null", null);
        DataSet finish = QueryServiceHelper.queryDataSet("CBI.queryBusinessObjectData", tableName, dateField, new QFilter[]{qFilter}, dateField+" desc",
            1).distinct();
        try {
            return finish.next().getString(dateField);
        } finally {
            finish.close();
        }
    }

    /**
     * Same top-1 query against the platform route; unlike the external-database variant, an empty
     * table gives an empty string instead of null.
     */
    private static String queryLocalFileDataSetMaxValue(String field, String tableName) {

        String sql = String.format("select top %s %s from %s where %s is not null order by %s desc", 1, field, tableName, field,field);

        return DB.query(CBIConstant.DB_ROUTE, sql, resultSet -> {
            if (resultSet.next()) {
                return resultSet.getString(field);
            }
            return "";
        });
    }


    /**
     * Finds the DBType whose value equals the stored numeric dbtype (null if none matches), builds
     * a DBConfig from the connection fields, drops any route already registered under its key and
     * registers a fresh one, so changed connection settings take effect on each call.
     */
    private static DBRoute getDBRoute(DynamicObject dataEntity) {
        String dbtype = dataEntity.getString("dbtype");

        DBType dbType = null;
        for (DBType type : DBType.values()) {
            if (type.getValue() == Integer.parseInt(dbtype)) {
                dbType = type;
                break;
            }
        }
        DBConfig dbConfig = new DBConfig(dataEntity.getString("number"), dbType, dataEntity.getString("ip"), dataEntity.getInt("port"),
            dataEntity.getString("dbname"), dataEntity.getString("username"), dataEntity.getString("pwd"), null);
        DBSourceRegisterHelper.destoryDataSource(dbConfig.getRouteKey());
        return DBSourceRegisterHelper.register(dbConfig);

    }
}
