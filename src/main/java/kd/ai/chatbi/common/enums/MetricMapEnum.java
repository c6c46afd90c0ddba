/*
 * Holds the metric-mapping configuration's entities, fields, tree and search controls, and
 * buttons. Each one is a triple of display name, form key and table-side key. Callers read these
 * through the getters instead of repeating the literals. Tree, search and relevant-dimension
 * entries have no backing table, so their third value is empty.
 */
package kd.ai.chatbi.common.enums;

/**
 * Constants are grouped by page section: entity, date settings, dimension list, indicator list,
 * sub-caliber, flattened dimensions and buttons.
 */
public enum MetricMapEnum  {


    /* ******************************** 实体编码 ******************************** */
    METRIC_MAP("指标映射配置单据体","cbi_datamodel_metricmap","t_cbi_datamodel_metricmap"),


    /* ******************************** 设置日期字段 ******************************** */
    DATA_MODEL("数据模型","datamodel","fdatamodel"),
    AGGREGATION_DATA_TYPE("数据源的日期聚合方式","aggregation_date_type","faggregation_date_type"),
    DATE_TYPE_ENTITY("数据源的日期聚合方式单据体","date_type_entity","t_cbi_datasource_date_cnf"),
    DATASOURCE_NAME("数据源名称","datasource_id","fdatasource_id"),
    GROUP_BY_DATE_FIELD("聚合日期映射字段","group_by_date_field","fgroup_by_date_field"),
    GROUP_BY_DATE_FIELD_KEY("聚合日期映射字段标识","group_by_date_field_key","fgroup_by_date_field_key"),
    DATE_FORMAT("日期格式","dateformat","fdateformat"),

    /* ******************************** 基本信息 ******************************** */
    /* 维度清单 */
    DIMENSION_TREE("维度清单树控件","dimensiontree",""),
    DIMENSION_ENTITY("维度清单单据体","dimension_entity","t_cbi_dimension_bill"),
    DIMENSION_NAME("维度名称","dimensionname","fdimensionname"),
    DIMENSION_KEY("维度标识","dimensionkey","fdimensionkey"),
    JOIN_DATASET("关联数据集","joindataset","fjoindataset"),
    DIMENSION_CLASS("维度类型","dimensionclass","fdimensionclass"),

    /* 指标清单 */
    SEARCH_INDICATOR("指标搜索控件","searchindicator",""),
    INDICATOR_TREE("指标清单树控件","indicatortree",""),

    DB_SOURCE("来源数据源","dbsource",""),

    /* 子口径单据体 */
    SUB_CALIBER("子口径单据体","subcaliber","t_cbi_dm_subcaliber"),

    DATE_TYPE("日期类型","datetype","fdatetype"),
    VALUE_TYPE("值类型","valuetype","fvaluetype"),
    ACCESS_MODE("取数方式","accessmode","faccessmode"),
    AVAILABLE("是否可用","available","favailable"),

    SUBCALIBER_DSID("子口径单据体数据源id","subcaliber_dsid","fsubcaliber_dsid"),
    SUBCALIBER_FIELDCODE("子口径单据体数据源指标标识","subcaliber_fieldcode","fsubcaliber_fieldcode"),
    JOIN_METRIC("子口径单据体关联指标","join_metric","fjoin_metric"),

    RELEVANT_DIMENSION("关联维度单据体","relevant_dimension",""),
    RELEVANT_DIMENSION_NAME("关联维度名称","relevant_dimension_name",""),



    INDICATOR_ENTITY("指标清单单据体","indicator_entity","t_cbi_indicator_bill"),
    INDICATOR_NAME("指标名称","indicatorname","findicatorname"),
    INDICATOR_JOIN_DS("指标关联数据集","indicator_join_ds","findicator_join_ds"),
    INDICATOR_KEY("指标标识","indicatorkey","findicatorkey"),



    FLAT_DIMENSIONS("展平维度单据体","flatdimensions","t_cbi_flat_dimensions"),
    FLAT_DIMENSION_NAME("展平维度名","flatdimensionname","fflatdimensionname"),
    DIMENSION_TYPE("维度类型","dimensiontype","fdimensiontype"),





    /* 按钮 */
    BTN_SOURCE_AND_DATE("数据源 & 日期配置", "btn_source_and_date", "flexpanelap11"),
    BTN_DIMENSION("维度清单","btn_dimension","flexpanelap111"),
    BTN_METRIC("指标清单","btn_metric","flexpanelap112"),
    BTN_ALL("全部","btn_all",""),

    ;


    private final String name;
    private final String key;

    private final String tableKey;
    /**
     * The argument order is display name, then form key, then table-side key; swapping the last
     * two would silently break lookups.
     */
    MetricMapEnum(String name , String key , String tableKey){
        this.name = name;
        this.key = key;
        this.tableKey = tableKey;
    }

    public String getName() {
        return name;
    }

    public String getKey() {
        return key;
    }

    /**
     * Callers must handle an empty result for the control-only entries.
     */
    public String getTableKey() {
        return tableKey;
    }


}
