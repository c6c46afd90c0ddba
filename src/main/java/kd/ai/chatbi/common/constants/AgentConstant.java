/*
 * String keys for the agent's query and data-model JSON, plus a few fixed values such as data type
 * tags and column codes. The class holds only public static final String literals, so callers get
 * compile-time constants.
 */
package kd.ai.chatbi.common.constants;

public class AgentConstant {

    // filter 字段里，对应的时间维度类型：cbi_date_filter_type；统计周期粒度
    public static final String aggregationDateType = "aggregationDateType";

    // 时间类型格式
    public static final String aggDateFormat = "aggDateFormat";
    /**
     * Key for the aggregation level type, next to the date aggregation keys above.
     */
    public static final String AGG_LEVEL_TYPE = "aggLevelType";

    // 时间类型的字段，对应字段名称
    public static final String fieldCode = "field";

    // filter的时间字段标识
    public final static String datefieldCode = "dateField";

    /**
     * Data type tag text: DECIMAL here and DATE below are values to compare against, not JSON
     * keys.
     */
    public static final String AGENT_DATA_TYPE_DECIMAL = "DECIMAL";
    /**
     * Key under which a row limit for the data query is carried.
     */
    public static final String AGENT_DATA_LIMIT = "data_limit";

    public static final String AGENT_DATA_TYPE_DATE = "DATE";

    public static final String AGENT_DATA_ORDERING = "ordering";

    //虚拟入口数据集
    public final static String t_logicalTable = "t_logicalTable";

    /**
     * The three data model keys below go together: the model object itself, its display name and
     * its id.
     */
    public static final String AGENT_DATA_MODEL = "dataModel";

    public static final String AGENT_DATA_MODEL_NAME = "dataModelName";

    public static final String AGENT_DATA_MODEL_ID = "dataModelId";

    // 单表的数据集 dataModel中 包含各个数据源，最终使用字段
    public static final String AGENT_DATA_SOURCES = "dataSources";

    //使用时，先用这个 去验证可以查询。此字段有字段合并
    public static final String AGENT_REAL_EXECUTE_SQL = "realExecuteSql";

    // 不合并的sql 这里字段不合并
    public static final String AGENT_INCOMPATIBLE_SQL = "incompleteSql";

    // 所有的 数据集中字段的多语言
    public static final String AGENT_ALL_SOURCE_FIELDS_MAP = "allSourcefields";

    public static final String AGENT_FILTERS_FILED = "cbi_or_filters";

    /**
     * Keys that together locate a database source: the route key, the app id and the class name.
     */
    public static final String AGENT_DB_KEY = "dbKey";
    public static final String AGENT_DB_APPID_KEY = "appId";
    public static final String AGENT_DB_CLASS_NAME = "className";
    // 云id
    public static final String AGENT_DB_CLOUD_KEY = "cloudId";
    public static final String AGENT_DATA_SOURCE_TYPE = "dataSourceType";

    public static final String AGENT_DATA_SOURCE_SUB_TYPE = "dataSourceSubType";

    // 数据源列表
    public final static String AGENT_DATA_SOURCE_TYPES = "dataSourceTypes";

    //物理库名
    public final static String AGENT_PHYSICAL_TABLE_NAME = "physicalTable";

    //逻辑表名
    public final static String AGENT_LOGICAL_TABLE_NAME = "logicalTable";

    // 是否补充默认值
    public final static String SUPPLEMENT_DEFAULT_VALUE = "isSupplementDefaultValue";

    // 附加sql片段
    public final static String AGENT_EXTEND_SELECT = "extendSelect";

    // 查询 详情的sql
    public final static String AGENT_QUERY_DETAIL_SQL = "queryDetailSql";

    // 用于 日期多表关联选择的标记
    public final static String AGENT_DATASET_PROCESS_STEP = "dataSetProcessStep";

    // 数据集的时间字段 的fcode
    public final static String AGENT_DATASET_DATE_FIELDCODE = "fcbi_columndate";

    // 复合表头的前缀
    public static final String DIMENSIONS_PREFIX = "DIM_";

    /**
     * Key for a data source's default filter.
     */
    public static final String DATA_SOURCE_DEFAULT_FILTER = "dataSourceDefaultFilter";

    /**
     * A column code value, like the date column code above, rather than a JSON key.
     */
    public static final String AGENT_DATASET_COUNT_DIMENSION_FIELD_CODE = "fcbi_count_dimension_field_code";

    /**
     * Holds the text true rather than a key name, so any check against it is string equality, not
     * a parsed boolean.
     */
    public static final String AGENT_DIMENSION_QUERY = "true";
}
