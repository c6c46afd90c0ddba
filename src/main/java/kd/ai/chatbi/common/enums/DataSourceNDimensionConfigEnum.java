/*
 * Catalogs the identifiers used by the data source, dimension, indicator semantic, metric tree and
 * dimension attribution configuration forms. Each constant pairs a Chinese display label with the
 * key used on the form and a storage name. The storage name is a table name (t_ prefix) for whole
 * forms and entries, a column name (f prefix) for fields, and an empty string for controls and
 * buttons such as the dimension tree or the hierarchy and association setup buttons. Callers read
 * the three values through the getters; nothing here derives or checks them.
 */
package kd.ai.chatbi.common.enums;

/**
 * 数据源、维度配置单相关信息
 */
public enum DataSourceNDimensionConfigEnum {

    //聚合日期数据源配置
    CBI_AGGREGATION_DATE_CONF("聚合日期数据源配置", "cbi_aggregation_date_conf", "t_cbi_aggr_date_config"),
    //维度配置
    CBI_DIMENSION_CONFIG("维度配置", "cbi_dimension_config", "t_cbi_dimension_config"),

    //数据模型
    DATA_MODEL("数据模型", "datamodelid", "fdatamodelid"),
    //数据源的日期聚合方式
    AGGREGATION_DATA_TYPE("数据源的日期聚合方式", "aggregationdatetype", "faggregationdatetype"),
    //数据源的日期聚合方式的显示格式
    AGGREGATION_DATA_TYPE_FORMAT("数据源的日期聚合的显示格式", "aggdateformat", "faggdateformat"),
    //聚合日期的单据体
    DATE_TYPE_ENTITY("数据源的日期聚合方式单据体", "dateentity", "t_cbi_datasource_config"),
    //数据源名称
    DATASOURCE_NAME("数据源名称", "datasourceid", "fdatasourceid"),
    //聚合日期映射字段
    GROUP_BY_DATE_FIELD("聚合日期映射字段", "datefield", "fdatefield"),
    //聚合日期映射字段标识
    GROUP_BY_DATE_FIELD_KEY("聚合日期映射字段标识", "datefieldkey", "fdatefieldkey"),
    //日期格式
    DATE_FORMAT("日期格式", "dateformat", "fdateformat"),

    //维度清单树控件
    DIMENSION_TREE("维度清单树控件", "dimensiontree", ""),
    //维度清单单据体
    DIMENSION_ENTITY("维度清单单据体", "dimension_entity", "t_cbi_dimension_bill"),
    //维度名称
    DIMENSION_NAME("维度名称", "dimensionname", "fdimensionname"),
    //维度标识
    DIMENSION_KEY("维度标识", "dimensionkey", "fdimensionkey"),
    //关联数据集
    JOIN_DATASET("关联数据集", "joindataset", "fjoindataset"),
    //维度类型
    DIMENSION_CLASS("维度类型", "dimensionclass", "fdimensionclass"),
    //默认数据源
    DEFAULT_DATASOURCE("默认数据源", "default", "fdefault"),

    //展平维度单据体
    FLAT_DIMENSIONS("展平维度单据体", "flatdimensions", "t_cbi_flat_dimensions"),
    //展平维度名
    FLAT_DIMENSION_NAME("展平维度名", "flatdimensionname", "fflatdimensionname"),
    //维度类型
    DIMENSION_TYPE("维度类型", "dimensiontype", "fdimensiontype"),
    //维度标识
    FLAT_DIMENSION_KEY("维度标识", "flatdimensionkey", "fdimensionkey"),

    //维度树形单据体
    DIMENSION_CONF_TREE_ENTRY("维度树形单据体", "dimensionconftree", "t_cbi_dimension_conf_tree"),
    //维度名
    DIMENSION_TREE_NAME("维度名", "dimensiontreename", "fdimensiontreename"),

    //维度关联配置单据体
    DIMENSION_ASSOCIATION_ENTRY("维度关联配置单据体", "associationentry", "t_cbi_dimension_associate"),
    //维度名
    DIMENSION_ASSOCIATION_NAME("维度名", "associationdimension", "fassociationdimension"),

    //维度层级配置按钮
    BTN_HIERARCHY_SETUP("维度层级配置", "hierarchysetup", ""),
    //维度关联配置按钮
    BTN_ASSOCIATION_SETUP("维度关联配置", "associationsetup", ""),


    //指标语义配置单据
    SEMENTIC_CONFIG_ALL("指标语义配置单据", "cbi_datamodel_semcnf", "t_cbi_datamodel_semcnf"),
    //指标语义配置单据体
    SEMAMTIC_CONFIG("指标语义配置", "entryentity1", "t_cbi_datamodel_cnfd"),
    //指标关联数据集
    INDICATOR_JOIN_DS("指标关联数据集", "indicator_join_ds", "findicator_join_ds"),
    //目标达成方式
    REACH_RULE("目标达成方式", "reach_rule", "freach_rule"),
    //指标名称
    SEMAMTIC_INDICATOR_NAME("指标名称", "indicator_name", "findicator_name"),
    //字段名称
    SEMAMTIC_FIELDNAME_NAME("字段名称", "fieldname", "ffieldname"),
    //指标标识
    SEMAMTIC_INDICATOR_KEY("指标标识", "indicatorkey", "findicatorkey"),
    //统计口径说明
    SEMAMTIC_DEFINITION("统计口径说明", "definition", "fdefinition"),
    //指标计算关系
    INDICATOR_COMPUTER("指标计算关系", "indicator_computer", "findicator_computer"),
    //显示格式
    DISPLAYFORMAT("显示格式", "displayformat", "fdisplayformat"),
    //指标数据类型
    INDEX_TYPE("指标数据类型", "indextype", "findextype"),

    //指标树配置单据
    METRIC_TREE_BILL("指标树配置单据", "cbi_datamodel_metric_tree", "t_cbi_metric_tree_config"),
    //当前选中指标树名称
    METRIC_TREE_SELECTED_TREE_NAME("当前选中指标树名", "selectedtreename", ""),
    //当前选中指标树根指标
    METRIC_TREE_SELECTED_ROOT_METRIC("当前选中指标树根节点", "selectedrootmetric", ""),
    //选择指标（树根节点）
    METRIC_TREE_SELECT_METRIC("选择根节点指标", "selectmetric", ""),
    //指标树配置单据体
    METRIC_TREE_ENTRYENTITY("指标树配置单据体", "entryentity", ""),
    //指标树名称
    METRIC_TREE_NAME("指标树名", "treename", "ftreename"),
    //指标树内容
    METRIC_TREE_CONTENT("指标树", "metrictreecontent_tag", "fmetrictreecontent_tag"),
    //指标树根节点
    METRIC_TREE_ROOT_METRIC("指标树根节点", "rootmetric", "frootmetric"),

    // 维度归因配置单据
    DIMENSION_ATTRIBUTION_BILL("维度归因配置单据", "cbi_dm_dim_attr_config", "t_cbi_dm_dim_attr_config"),


    /**
     * The semicolon on its own line closes the constant list, so a new constant can be appended
     * above it with a trailing comma without touching other lines.
     */
    ;

    private final String name;
    /**
     * Key of the element on the form, e.g. "dimensionkey" for DIMENSION_KEY, as distinct from the
     * storage name held in tableKey.
     */
    private final String key;
    //表中字段名
    private final String tableKey;

    /**
     * All three fields are final and set once per constant, so every caller shares the same
     * unchanging values.
     */
    DataSourceNDimensionConfigEnum(String name, String key, String tableKey) {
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
     * Returns either a table name or a column name depending on the constant, so callers must know
     * which kind they asked for; an empty string means no storage name is given. DIMENSION_KEY and
     * FLAT_DIMENSION_KEY both map to the column "fdimensionkey", each in its own entry.
     */
    public String getTableKey() {
        return tableKey;
    }
}
