/*
 * Builds SQL export scripts for selected records of the form whose number is given to the
 * constructor. getTableInfo reads the form's runtime metadata, sets the database route and gathers
 * each physical table of the bill: its main table and split tables, entry tables, "_L" tables,
 * multi-select basedata tables and group tables. For each table it records column roles and
 * database types. getExpDataSetSqlWithIds then walks every id and every table not on the ignore
 * list. For each pair it builds a context map holding a delete/insert script, the table name, the
 * record number and, for long text of 1000 characters or more, JAXB-marshalled XML keyed by file
 * name. The instance methods that query tables read the route that getTableInfo sets, so table
 * gathering has to run before them.
 */
package kd.ai.chatbi.common.utils;

import java.io.StringWriter;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;

import kd.ai.chatbi.common.entity.LongTextData;
import kd.ai.chatbi.common.entity.LongTextDataCollection;
import kd.ai.chatbi.common.entity.PKColumn;
import kd.bos.baserecordset.exportandimport.BaseDataSetDao;
import kd.bos.dataentity.metadata.database.DbMetadataColumn;
import kd.bos.dataentity.metadata.database.DbMetadataColumnCollection;
import kd.bos.dataentity.metadata.database.DbMetadataTable;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.FieldInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.AlterTableUtil;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.BillEntity;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.SplitTable;
import kd.bos.metadata.entity.SubEntryEntity;
import kd.bos.metadata.entity.businessfield.GroupField;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.MuliLangTextField;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.openapi.common.util.Pair;
import kd.bos.util.CollectionUtils;

public class CbiDataSetOperater {
    private final static Log log = LogFactory.getLog(CbiDataSetOperater.class);

    /**
     * 固定字段定义列
     */
    public static final String MAP_TABLE_NAME = "table";
    /**
     * Marker stored as a column's role value to flag the key column; the export picks the column
     * carrying it as the key of each per-row delete statement.
     */
    public static final String PRIVATE_KEY_FIELD = "PrivateKeyField";

    private static final String NUMBER = "number";
    private static final String LINE_SEPARATOR = "line.separator";

    private final String sNumber;
    /**
     * Stays null until getTableInfo finds entity metadata; every schema and row lookup of the
     * instance methods reads its route key.
     */
    private DBRoute dbRoute;

    /**
     * SimpleDateFormat keeps mutable state while parsing and formatting, and this one instance is
     * shared by all callers, so every use below synchronizes on it.
     */
    private static final DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    //表内有数据时，不按FID预先删除的表
    private final static List<String> tableNames = Arrays.asList(
            "t_cbi_agent_base",
            "t_cbi_agent_baseinfo",
            "t_cbi_agent_dataconfig",
            "t_cbi_agent_bizdata",
            "t_cbi_agent_role_config",
            "t_cbi_display_config",
            "t_cbi_agent_analysis",
            "t_cbi_datamodel",
            "t_cbi_datamodel_semcnf",
            "t_cbi_datasource",
            "t_cbi_trd_metric",
            "t_cbi_agent_rule",
            "t_cbi_config",
            "t_cbi_workflow",
            "t_cbi_assistant",
            "t_cbi_dsvalue_mapping"
    );

    //不需要导出的表
    private final static List<String> ignorTableNames = Arrays.asList(
            "t_cbi_dimension_val_conf",
            "t_cbi_join_message_cnf",
            "t_cbi_datasource_file",
            //关联表
            "t_gai_cbi_assistant_conn",
            "t_gai_cbi_assistant_agent",
            "t_gai_cbi_assistant_theme",
            //用户表
            "t_cbi_assistant_a",
            "t_cbi_assistant_d"
    );

    //无独立_TAG字段的表
    private final static List<String> noTagFieldTableNames = Collections.singletonList("t_cbi_workflow");

    //除去类型为"LargeTextField" ，另有其它的大文本字段，在此定义
    private final static Map<String, String> otherTextFields = new HashMap<>();

    static {
        //将自定义TextArea等字段添加此 MAP结构如下:
        //key: 表名 (无"_L"后缀名)
        //vaule: 字段名称字符串（“,”分割） <B>注意前面和后面都包含一个逗号</B>
        otherTextFields.put("t_cbi_config", ",FVALUE,FTEXTVALUE,");
        // Each value starts and ends with a comma so a lookup of ",NAME," matches whole column
        // names only; for example ",VALUE," is not found in ",FVALUE,FTEXTVALUE,", while
        // ",FVALUE," is.
        otherTextFields.put("t_cbi_agent_rule", ",FRULEDETAIL,");
        otherTextFields.put("t_cbi_advanced_settings", ",FDATAINTERPRETIDEASTEXT,");
        otherTextFields.put("t_cbi_trd_metric", ",FMETRICCONTENT,");
    }

    /**
     * The number names the form whose metadata getTableInfo reads when an export starts.
     */
    public CbiDataSetOperater(String number) {
        this.sNumber = number;
    }

    /**
     * Returns one context map per id and per exported table, ordered by id first and then by the
     * order tables were discovered; two ids over five tables with one ignored give eight maps. A
     * table with no matching rows still yields a map, with an empty script and a null number.
     */
    public List<Map<String, Object>> getExpDataSetSqlWithIds(List<String> ids) {
        List<Map<String, Object>> lstMapRet = new ArrayList<>(10);
        //数据结构Map 以表名为key ，以 Map<Map<FieldName , FilldValue>, Map<字段名, 字段类型>为内容
        Map<String, Pair<Map<String, Object>, Map<String, String>>> tableFieldMap = getTableInfo(getNumber());

        for (String id : ids) {
            List<String> lstQueryIds = new ArrayList<>();
            // The helper selects rows from a list of ids, so each id is wrapped alone to keep each
            // record's scripts in separate maps.
            lstQueryIds.add(id);
            for (Map.Entry<String, Pair<Map<String, Object>, Map<String, String>>> tableName : tableFieldMap.entrySet()) {
                // A new context per table and id keeps one table's script, XML entries and number
                // apart from every other's.
                Map<String, Object> mapRet = new HashMap<>(4);
                if (ignorTableNames.contains(tableName.getKey())) {
                    continue;
                }
                getOneTableSetSqlAndContextWithIds(tableName.getKey(), tableName.getValue(), mapRet, lstQueryIds, id);
                lstMapRet.add(mapRet);
            }
        }
        return lstMapRet;
    }

    /**
     * 输出当前元数据的完整表结构
     *
     * @param tableName   表名
     * @param tableFields Map<Map<FieldName , FilldValue>, Map<字段名, 字段类型>
     * @param mapContext  上下文信息，用以得到数据导出的基本信息
     * @param ids         表要导出的业务数据Id
     * @param id          主表 要导出的业务数据Id
     */
    private void getOneTableSetSqlAndContextWithIds(
            final String tableName,
            final Pair<Map<String, Object>, Map<String, String>> tableFields,
            Map<String, Object> mapContext,
            List<String> ids,
            String id
    ) {
        // Fields come out in the iteration order of the table's role map, and the insert lists
        // columns and values in that same order.
        List<String> lstFields = new ArrayList<>(10);
        // Holds the columns whose content may be written as XML instead of inline SQL text.
        List<String> lstFileFields = new ArrayList<>(10);//大文本相关字段
        // FID is used as the key when no column carries the key marker.
        String sPKey = "FID";//主键字段
        // Any XML map already in the context is extended instead of replaced.
        Map<String, Object> xmlMap = Optional.ofNullable((Map<String, Object>) mapContext.get("xml")).orElseGet(HashMap::new);
        for (Map.Entry<String, Object> feildName : tableFields.getKey().entrySet()) {
            if (feildName.getValue().equals(PRIVATE_KEY_FIELD)) {
                sPKey = feildName.getKey();
            }
            lstFields.add(feildName.getKey());
            // "LargeTextField" reaches here as the simple class name stored by toGetEntityTables;
            // for such fields the companion "_TAG" column is the one treated as long text, except
            // in tables listed in noTagFieldTableNames, where the field column itself is.
            if ("LargeTextField".equals(feildName.getValue())) {
                if (noTagFieldTableNames.contains(tableName)) {
                    lstFileFields.add(feildName.getKey());
                } else {
                    lstFileFields.add(feildName.getKey() + "_TAG");
                }
            }
            //自定义类型字段 通过配置添加支持其导出为大文本数据
            String textFields = otherTextFields.get(tableName);
            // Columns named in otherTextFields for this table are treated as long text as well,
            // whatever their field type.
            if (null != textFields && textFields.contains("," + feildName.getKey() + ",")) {
                lstFileFields.add(feildName.getKey());
            }
        }
        // Rows are always selected by FID, whatever the key column is, so child tables are matched
        // through their own FID column.
        List<Object> lstItems = BaseDataSetDao.getItemsByIds(dbRoute, tableName, lstFields, ids, "FID");
        Object obNumber = mapContext.get(NUMBER);
        // Without a number already in the context, it is taken from the first row's number column,
        // which subclasses can rename through getItemNumberField.
        if (null == obNumber && !lstItems.isEmpty()) {
            Map<String, Object> mapItem = (Map<String, Object>) lstItems.get(0);
            obNumber = mapItem.get(getItemNumberField());
        }
        StringBuilder sbSql = new StringBuilder();
        // When rows exist, a leading delete of every row with this FID is written, unless the
        // lower-cased table name is in tableNames; those tables rely only on the per-row key
        // deletes written below. A non-numeric id makes Long.parseLong throw
        // NumberFormatException.
        if (!lstItems.isEmpty() && !tableNames.contains(tableName.toLowerCase())) {
            sbSql.append(String.format("delete from %s where FID = %s", tableName, Long.parseLong(id))).append(';');
            sbSql.append(System.getProperty(LINE_SEPARATOR));
        }

        // Any script already in the context is kept ahead of the new statements.
        Object obSql = mapContext.get("sql");
        if (null != obSql) {
            sbSql.append(obSql);
        }

        List<Map<String, Object>> lstMapExpData = new ArrayList<>();
        // A JSON list under "exp" seeds the long-text rows that are turned into XML below.
        Object obExp = mapContext.get("exp");
        if (null != obExp) {
            lstMapExpData = SerializationUtils.fromJsonString(obExp.toString(), List.class);
        }
        for (Object item : lstItems) {
            Map<String, Object> mapItem = (Map<String, Object>) item;
            StringBuilder sqlFields = new StringBuilder();
            StringBuilder sqlFieldValues = new StringBuilder();
            Map<String, Object> mapExpData = new HashMap<>();
            String sPKeyValue = (String) mapItem.get(sPKey);
            // The key column's database type decides below whether the per-row delete quotes the
            // key value.
            String sPKeyFieldType = tableFields.getValue().get(sPKey.toUpperCase());
            for (int i = 0; i < lstFields.size(); i++) {
                String lstField = lstFields.get(i);
                String sTempField = lstField;
                Object obItemValue = mapItem.get(sTempField);
                String sTempValue;
                if (null == obItemValue) {
                    sTempValue = null;
                } else {
                    sTempValue = obItemValue.toString();
                }
                // A long-text value whose converted form has 1000 characters or more is written as
                // a single-space literal in the insert, and its real content is kept with the key
                // and table name for the XML export. Shorter text is inlined with its single
                // quotes doubled, so it's becomes 'it''s'.
                if (lstFileFields.contains(sTempField)) {
                    String fieldType = tableFields.getValue().get(lstField.toUpperCase());
                    Object clob = convertValue(sTempValue, fieldType);
                    if (null != clob && !(clob.toString().length() < 1000)) {
                        sqlFields.append(String.format(" %s,", lstField));
                        sqlFieldValues.append(" ' ',");
                        mapExpData.put(sPKey, mapItem.get(sPKey));
                        mapExpData.put(sTempField, mapItem.get(sTempField));
                        mapExpData.put(MAP_TABLE_NAME , tableName);
                    } else {
                        sqlFields.append(String.format(" %s,", lstField));
                        String value = clob == null ? "" : clob.toString();
                        value = value.replace("'", "''");
                        // Empty text becomes one space, matching how empty strings are written for
                        // ordinary columns.
                        if (value.length() == 0) {
                            value = " ";
                        }
                        sqlFieldValues.append(String.format(" '%s',", value));
                    }
                } else {
                    sqlFields.append(String.format(" %s,", lstField));
                    String fieldType = tableFields.getValue().get(lstField.toUpperCase());
                    // Ordinary columns: null becomes NULL, an empty string becomes a single-space
                    // literal, and other values are typed by convertValue. Strings are quoted with
                    // single quotes doubled, Dates use the JDBC escape {ts'yyyy-MM-dd HH:mm:ss'},
                    // and numbers are written bare, so a bigint "42" becomes 42.
                    if (null == sTempValue) {
                        sqlFieldValues.append(" NULL,");
                    } else if (sTempValue.isEmpty()) {
                        sqlFieldValues.append(" ' ',");
                    } else {
                        Object value = convertValue(sTempValue, fieldType);
                        if (value instanceof String) {
                            sqlFieldValues.append(String.format(" '%s',", ((String) value).replace("'", "''")));
                        } else if (value instanceof Date) {
                            synchronized (format) {
                                sqlFieldValues.append(String.format("{ts'%s'},", format.format(value)));
                            }
                        } else {
                            sqlFieldValues.append(" ").append(value).append(",");
                        }
                    }
                }
            }
            // A row map is queued whenever the table has long-text columns, even if it holds
            // nothing; such a map adds no XML because blank values are skipped.
            if (!lstFileFields.isEmpty()) {
                lstMapExpData.add(mapExpData);
            }
            // Drops the trailing comma each column and value appended, which needs at least one
            // column in the table.
            sqlFields.deleteCharAt(sqlFields.length() - 1);
            sqlFieldValues.deleteCharAt(sqlFieldValues.length() - 1);
            // The key is typed like any other value: a String key is wrapped in quotes, while a
            // numeric one is written bare, so a bigint key 100 gives "delete from T where FID =
            // 100;".
            Object value = convertValue(sPKeyValue, sPKeyFieldType);
            sbSql.append(String.format("delete from %s where %s = ", tableName, sPKey)).append(value instanceof String ? " '" + value + "' " : value).append(';');
            sbSql.append(System.getProperty(LINE_SEPARATOR));
            sbSql.append(String.format("insert into %s (%s) values (%s);", tableName, sqlFields, sqlFieldValues));
            sbSql.append(System.getProperty(LINE_SEPARATOR));
        }
        // Each queued row becomes one LongTextDataCollection holding one entry per non-blank
        // long-text column. Each entry carries the route key, table, column, text type "nclob" and
        // a single key column of type code 11. Collections with entries are marshalled to a
        // StringWriter and stored in the XML map under a file name built from table and key.
        if (CollectionUtils.isNotEmpty(lstMapExpData)) {
            try {
                for (Map<String, Object> item : lstMapExpData) {
                    LongTextDataCollection ltds = new LongTextDataCollection();
                    for (String fieldName : lstFileFields) {
                        Object value = item.get(fieldName);
                        if (StringUtils.isNotBlank(value)) {
                            LongTextData longTextData = new LongTextData();
                            longTextData.setDbKey(dbRoute.getRouteKey());
                            longTextData.setTable(tableName);
                            longTextData.setColname(fieldName);
                            longTextData.setTexttype("nclob");
                            List<PKColumn> pkCols = new ArrayList<>(16);
                            PKColumn pkCol = new PKColumn();
                            pkCol.setName(sPKey);
                            pkCol.setType(11);
                            pkCol.setValue(item.get(sPKey).toString());
                            pkCols.add(pkCol);
                            longTextData.setPkCol(pkCols);
                            longTextData.setData((String) value);
                            ltds.add(longTextData);
                        }
                    }
                    if (ltds.size() > 0) {
                        JAXBContext cont = JAXBContext.newInstance(LongTextDataCollection.class);
                        Marshaller marshaller = cont.createMarshaller();
                        StringWriter sw = new StringWriter();
                        marshaller.marshal(ltds, sw);
                        String strxmlFileName = getXmlFileName(tableName, item.get(sPKey));
                        xmlMap.put(strxmlFileName, sw);
                    }
                }
                // The XML map is put into the context only after all rows marshal without error.
                mapContext.put("xml", xmlMap);
            } catch (Exception e) {
                log.error("CbiDataSetOperater.getOneTableSetSqlAndContextWithIds 大文本转换异常", e);
            }
        }
        // These three entries are what callers read from each context map.
        mapContext.put(NUMBER, obNumber);
        mapContext.put("sql", sbSql.toString());
        mapContext.put("tableName", tableName);
    }

    /**
     * Types a raw string by its database type name, lower-cased. Integer-like types become Long;
     * this covers exact names such as "bigint" and any type containing "int(" or "number(". Float
     * types become Double and date types become Date through the shared format. A null type or a
     * failed parse returns the string itself. For example, "3.5" under "number(10,2)" fails
     * Long.valueOf and stays a string, so it is later quoted as '3.5'.
     */
    private static Object convertValue(String fieldValue, String fieldType) {
        if (null == fieldType) {
            return fieldValue;
        }
        List<String> longTypes = Arrays.asList("tinyint", "smallint", "mediumint", "integer", "smallserial", "serial", "int", "bigint", "bigserial", "long", "int4", "int8", "int16", "number");
        List<String> doubleTypes = Arrays.asList("float", "double", "real", "double precision");
        List<String> dateTypes = Arrays.asList("timestamp", "date", "datetime");

        String lowerfieldType = fieldType.toLowerCase();
        if (longTypes.contains(lowerfieldType)
                || lowerfieldType.contains("int(")
                || lowerfieldType.contains("bigint(")
                || lowerfieldType.contains("long(")
                || lowerfieldType.contains("number(")) {
            try {
                return Long.valueOf(fieldValue);
            } catch (NumberFormatException e) {
                return fieldValue; // 如果转换失败，保持原字符串值
            }
        } else if (doubleTypes.contains(lowerfieldType)) {
            try {
                return Double.valueOf(fieldValue);
            } catch (NumberFormatException e) {
                return fieldValue;
            }
        } else if (dateTypes.contains(lowerfieldType)) {
            try {
                Date date;
                synchronized (format) {
                    date = format.parse(fieldValue);
                }
                return date;
            } catch (ParseException e) {
                return fieldValue;
            }
        } else {
            return fieldValue;
        }
    }

    // Map<表名, <Map<表字段, 字段类型>, Map<字段名, 数据库字段类型>>>
    private Map<String, Pair<Map<String, Object>, Map<String, String>>> getTableInfo(String number) {
        // LinkedHashMap keeps discovery order, which fixes the order of the export maps.
        Map<String, Pair<Map<String, Object>, Map<String, String>>> tableFieldMap = new LinkedHashMap<>(4);
        final MetaCategory metaCategory = MetaCategory.Form;
        FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(number, metaCategory), metaCategory);
        String entityid = formMeta.getEntityId();
        EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(entityid, MetaCategory.Entity);
        // Without entity metadata the result is empty and dbRoute is left as it was.
        if (entityMetadata == null) {
            return tableFieldMap;
        }
        // The route of the root entity is used for every table lookup that follows.
        String dbRoueKey = entityMetadata.getRootEntity().buildDataEntityType().getDBRouteKey();
        dbRoute = new DBRoute(dbRoueKey);

        // Only bill entities are exported; other root entities give an empty map after the route
        // is set.
        if (!(entityMetadata.getRootEntity() instanceof BillEntity)) {
            return tableFieldMap;
        }
        List<Entity<?, ?>> entityList = entityMetadata.getEntitys();
        for (Entity<?, ?> entity : entityList) {
            toGetEntityTables(entityMetadata, entity, tableFieldMap);
            // Group tables are gathered only from fields of the main entity.
            if (entity instanceof MainEntity) {
                List<EntityItem<?>> items = entity.getItems();
                for (EntityItem<?> item : items) {
                    if (item instanceof GroupField) {
                        toGetGroupTables(item, tableFieldMap);
                    }
                }
            }
        }

        return tableFieldMap;
    }

    /**
     * Adds the group table and its "_L" companion when they exist. The group table's FID column
     * and the "_L" table's FPKID column are marked as key.
     */
    private void toGetGroupTables(EntityItem<?> item, Map<String, Pair<Map<String, Object>, Map<String, String>>> mapTables) {
        // Column names are stored as the schema returns them; the group table's FID column and the
        // "_L" table's FPKID column get the key marker.
        String tableName = ((GroupField) item).getGroupTableName();
        DbMetadataTable tableSchema = AlterTableUtil.getTableSchema(dbRoute.getRouteKey(), tableName);
        if (tableSchema != null) {
            Map<String, Object> mapFields = new HashMap<>();
            mapTables.put(tableName, new Pair<>(mapFields, getMapFields(tableName)));
            DbMetadataColumnCollection cols = tableSchema.getColumns();
            for (DbMetadataColumn dbMetadataColumn : cols) {
                String sFieldName = dbMetadataColumn.getName();
                if (StringUtils.isNotBlank(sFieldName)) {
                    if ("FID".equalsIgnoreCase(sFieldName)) {
                        mapFields.put(sFieldName, PRIVATE_KEY_FIELD);
                    } else {
                        mapFields.put(sFieldName, "");
                    }
                }
            }
        }

        // The "_L" table is checked even when the group table itself is absent.
        tableName = tableName + "_L";
        tableSchema = AlterTableUtil.getTableSchema(dbRoute.getRouteKey(), tableName);
        if (tableSchema != null) {
            Map<String, Object> mapFields = new HashMap<>();
            mapTables.put(tableName, new Pair<>(mapFields, getMapFields(tableName)));
            DbMetadataColumnCollection cols = tableSchema.getColumns();
            for (DbMetadataColumn dbMetadataColumn : cols) {
                String sFieldName = dbMetadataColumn.getName();
                if (StringUtils.isNotBlank(sFieldName)) {
                    if ("FPKID".equalsIgnoreCase(sFieldName)) {// 多语言表没有FID，但有FPkID
                        mapFields.put(sFieldName, PRIVATE_KEY_FIELD);
                    } else {
                        mapFields.put(sFieldName, "");
                    }
                }
            }
        }
    }

    /**
     * Adds one entity's base table and its split tables, plus its "_L" and multi-select basedata
     * tables. Column roles come from the schema, and field types come from the entity items stored
     * on that table.
     */
    private void toGetEntityTables(EntityMetadata entityMetadata, Entity<?, ?> entity, Map<String, Pair<Map<String, Object>, Map<String, String>>> mapTables) {
        List<SplitTable> splitTables = entity.getSplitTables();
        // A null split-table list skips the entity entirely; an empty list still exports the base
        // table.
        if (splitTables == null) {
            return;
        }

        if (StringUtils.isBlank(entity.getTableName())) {
            return;
        }

        //主键字段名在不同的entity内可能不一样
        String pkFieldName = "FID";
        // The key column is the bill's own key, a sub-entry's parent entry key, and finally the
        // entity's own entry key whenever a non-main entity defines one, since that last check
        // overrides the earlier choices.
        if (entity instanceof BillEntity) {
            pkFieldName = ((BillEntity) entity).getPkFieldName();
        } else if (entity instanceof SubEntryEntity) {
            EntryEntity parentEntry = entityMetadata.getEntryById(((SubEntryEntity) entity).getParentId());
            pkFieldName = parentEntry.getEntryPkFieldName();
        }

        if (!(entity instanceof MainEntity) && !StringUtils.isEmpty(((EntryEntity) entity).getEntryPkFieldName())) {
            pkFieldName = ((EntryEntity) entity).getEntryPkFieldName();
        }
        //首先，需要获取所有分表的名称后缀
        List<String> suffixList = new ArrayList<>();
        String suffix;
        for (SplitTable s : splitTables) {
            suffix = s.getSuffix();
            if (suffix != null && StringUtils.isNotEmpty(suffix)) {
                suffixList.add(suffix);
            }
        }

        //增加一条空后缀的表名，用于获取主表信息
        List<String> tableNameSuffix = new ArrayList<>();
        // The empty suffix comes first so the base table is handled before its splits; a table T_X
        // with suffixes a and b gives T_X, T_X_a, T_X_b.
        tableNameSuffix.add("");
        tableNameSuffix.addAll(suffixList);
        //然后，循环所有带后缀的表名，找到表对应的实体字段
        for (String t_suffix : tableNameSuffix) {
            //因为涉及表拆分，所以必须通过entity对象取表名
            String tableName = entity.getTableName();
            if (StringUtils.isNotBlank(t_suffix)) {
                tableName = String.format("%s_%s", tableName, t_suffix);
            }
            DbMetadataTable tableSchema = AlterTableUtil.getTableSchema(dbRoute.getRouteKey(), tableName);
            if (tableSchema == null) {
                // The first missing table stops the loop, so if T_X_a is absent then T_X_b is not
                // checked either.
                break;
            }
            Map<String, Object> mapFields = new HashMap<>();
            mapTables.put(tableName, new Pair<>(mapFields, getMapFields(tableName)));
            DbMetadataColumnCollection cols = tableSchema.getColumns();
            for (DbMetadataColumn dbMetadataColumn : cols) {
                String sFieldName = dbMetadataColumn.getName();
                if (StringUtils.isNotBlank(sFieldName)) {
                    if (sFieldName.equalsIgnoreCase(pkFieldName)) {
                        // Names are upper-cased here, unlike in the group, "_L" and basedata
                        // tables, so the field types stored below can overwrite the schema's
                        // entries.
                        mapFields.put(sFieldName.toUpperCase(), PRIVATE_KEY_FIELD);
                    } else {
                        mapFields.put(sFieldName.toUpperCase(), "");
                    }
                }
            }
            List<MuliLangTextField> mulLangFields = new ArrayList<>();
            List<MulBasedataField> mulBDFields = new ArrayList<>();
            List<EntityItem<?>> entityItem = entity.getItems();
            for (EntityItem<?> item : entityItem) {
                if (item instanceof Field) {
                    if (item instanceof MuliLangTextField) {
                        mulLangFields.add((MuliLangTextField) item);
                    } else if (item instanceof MulBasedataField) {
                        mulBDFields.add((MulBasedataField) item);
                    } else {
                        Field<?> itemField = (Field<?>) item;
                        // Only fields stored on the table being processed get their class simple
                        // name as role, which replaces the empty role set from the schema.
                        if (itemField.getTableName(entity).equalsIgnoreCase(tableName)) {
                            String sFieldName = itemField.getFieldName();
                            if (StringUtils.isNotBlank(sFieldName)) {
                                mapFields.put(itemField.getFieldName().toUpperCase(), item.getClass().getSimpleName());
                            }
                        }
                    }
                }
            }
            // Multi-language and multi-select basedata tables are added only while the base table,
            // not a split table, is processed.
            if (!mulLangFields.isEmpty() && tableName.equalsIgnoreCase(entity.getTableName())) {
                toGetMulLangTable(entity, mapTables);
            }
            if (!mulBDFields.isEmpty() && tableName.equalsIgnoreCase(entity.getTableName())) {
                toGetMulBaseDateTable(entity, mulBDFields, mapTables);
            }
        }
    }

    /*实体表结构中表字段信息和实际表结构中表字段类型长度获取表结构字段名和字段*/
    public Map<String, String> getMapFields(String tableName) {
        // Database field info is made unique by name through a TreeSet, keeping the first entry
        // per name, because Collectors.toMap throws IllegalStateException on duplicate keys. The
        // map goes from upper-cased column name to data type.
        List<FieldInfo> fieldInfoList = DB.getFieldInfo(DBRoute.of(dbRoute.getRouteKey()), tableName);
        List<FieldInfo> newList = fieldInfoList.stream().collect(
                Collectors.collectingAndThen(
                        Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(FieldInfo::getFieldName))), ArrayList::new));
        return newList.stream().collect(Collectors.toMap(it -> it.getFieldName().toUpperCase(), FieldInfo::getDataType));
    }

    //多语言字段表获取
    private void toGetMulLangTable(Entity<?, ?> entity, Map<String, Pair<Map<String, Object>, Map<String, String>>> mapTables) {
        // Multi-language tables have no FID, so FPKID is marked as their key.
        String pkFieldName = "FPKID";
        if (StringUtils.isEmpty(entity.getTableName())) {
            return;
        }
        //因为涉及表拆分，所以必须通过entity对象取表名
        String tableName = entity.getTableName() + "_L";

        DbMetadataTable tableSchema = AlterTableUtil.getTableSchema(dbRoute.getRouteKey(), tableName);
        if (null != tableSchema) {
            Map<String, Object> mapFields = new HashMap<>();
            mapTables.put(tableName, new Pair<>(mapFields, getMapFields(tableName)));
            DbMetadataColumnCollection cols = tableSchema.getColumns();
            for (DbMetadataColumn dbMetadataColumn : cols) {
                String sFieldName = dbMetadataColumn.getName();
                if (StringUtils.isNotBlank(sFieldName)) {
                    if (sFieldName.equalsIgnoreCase(pkFieldName)) {
                        mapFields.put(sFieldName, PRIVATE_KEY_FIELD);
                    } else {
                        mapFields.put(sFieldName, "");
                    }
                }
            }
        }
    }

    //多选基础资料字段表获取
    private void toGetMulBaseDateTable(Entity<?, ?> entity, List<MulBasedataField> mulBasedataFields, Map<String, Pair<Map<String, Object>, Map<String, String>>> mapTables) {
        // Each multi-select basedata field has its own table, keyed by FPKID; fields whose table
        // is missing are skipped.
        String pkFieldName = "FPKID";
        if (StringUtils.isEmpty(entity.getTableName())) {
            return;
        }
        for (MulBasedataField mulBsdfield : mulBasedataFields) {
            String tableName = mulBsdfield.getTableName();
            DbMetadataTable tableSchema = AlterTableUtil.getTableSchema(dbRoute.getRouteKey(), tableName);
            if (null != tableSchema) {
                Map<String, Object> mapFields = new HashMap<>();
                mapTables.put(tableName, new Pair<>(mapFields, getMapFields(tableName)));
                DbMetadataColumnCollection cols = tableSchema.getColumns();
                for (DbMetadataColumn dbMetadataColumn : cols) {
                    String sFieldName = dbMetadataColumn.getName();
                    if (StringUtils.isNotBlank(sFieldName)) {
                        if (sFieldName.equalsIgnoreCase(pkFieldName)) {
                            mapFields.put(sFieldName, PRIVATE_KEY_FIELD);
                        } else {
                            mapFields.put(sFieldName, "");
                        }
                    }
                }
            }
        }
    }

    public String getNumber() {
        return sNumber;
    }

    /**
     * Column read for the record number; subclasses can override it.
     */
    protected String getItemNumberField() {
        return "FNUMBER";
    }

    // 生成导出xml文件名
    private String getXmlFileName(String strTableName, Object pkValue) {
        // Time is taken to the second, so table t_x with key 100 gives ChatBI_t_x_100_ followed by
        // a 14-digit yyyyMMddHHmmss stamp and ".xml".
        String dateStr = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
        return String.format("ChatBI_%s_%s_%s.xml", strTableName, pkValue, dateStr);
    }

    /*实体表结构中表字段信息和实际表结构中表字段类型长度获取表结构字段名和字段*/
    public static Map<String, String> getMapFields(String routeKey, String tableName) {
        List<FieldInfo> fieldInfoList = DB.getFieldInfo(DBRoute.of(routeKey), tableName);
        List<FieldInfo> newList = fieldInfoList.stream().collect(
                Collectors.collectingAndThen(
                        Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(FieldInfo::getFieldName))), ArrayList::new));
        return newList.stream().collect(Collectors.toMap(it -> it.getFieldName().toUpperCase(), FieldInfo::getDataType));
    }
}
