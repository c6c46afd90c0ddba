/*
 * Shared names for the chat-BI module: database routes, form and entity ids, and format patterns
 * for vector table names, vector ids and lock keys. The patterns take arguments through
 * String.format.
 */
package kd.ai.chatbi.common.cons;

import kd.ai.chatbi.common.vo.TopicVO;
import kd.bos.db.DBRoute;

/**
 * Constant
 */
public class CBIConstant {
    /**
     * Both routes are built once at class load. The "aidb" route name is repeated as CBI_DB_KEY.
     */
    public static final DBRoute DB_ROUTE = DBRoute.of("aidb");
    public static final DBRoute DB_ROUTE_SYS = DBRoute.of("sys");
    /**
     * 基础编码
     */
    public static final String UTF8 = "UTF-8";
    /**
     * 字段名中占位符
     */
    public static final String NA = "N/A";

    /**
     * 数据智能体
     */
    public static final String GAI_CBI_AGENT = "cbi_agent_base";

    /**
     * ods表
     */
    public static final String GAI_CBI_ODS = "gai_cbi_ods";

    /**
     * 专题表
     */
    public static final String GAI_CBI_TOPIC = "gai_cbi_topic";

    /**
     * 同义词
     */
    public static final String GAI_CBI_SYNONYM = "gai_cbi_synonym";

    /**
     * 业务规则
     */
    public static final String CBI_GAI_CBI_RULES = "gai_cbi_businessrules";

    /**
     * 指标维度表
     */
    public static final String GAI_CBI_INDEXCATALOGUE = "gai_cbi_indexcatalogue";

    /**
     * 单维度表
     */
    public static final String GAI_CBI_TNEME_SINGLEDATA = "gai_cbi_theme_singledata";

    /**
     * 数据集向量表名称前缀
     */
    public static final String CBI_DS_VECTOR = "ds_%s";

    /**
     * 业务主题向量表名称前缀
     */
    public static final String CBI_TOPIC_VECTOR = "topic_%s";

    /**
     * One %s placeholder, e.g. the argument "42" gives "cbi_vector_lock_42".
     */
    public static final String LOCK_KEY_VECTOR = "cbi_vector_lock_%s";

    public static final String LOCK_KEY_RISK_INFO = "cbi_risk_info_lock_%s";

    public static final String GAI_CBI_CONFIG = "gai_cbi_config";

    /**
     * Each thread sees only the TopicVO it set itself. On pooled threads a value stays in place
     * until it is removed or overwritten.
     */
    public static final ThreadLocal<TopicVO> TOPIC_THREADLOCAL=new ThreadLocal<>();

    public static final String CBI_DB_KEY="aidb";

    public static final String GAI_CBI_DATASET="gai_cbi_dataset";

    /**
     * Holds the same string as GAI_CBI_TNEME_SINGLEDATA, so either constant names the same entity.
     */
    public static final String GAI_CBI_THEME_SINGLEDATA="gai_cbi_theme_singledata";
    /**
     * 向量ID格式
     */
    public static final String CBI_VECTOR_ID = "%s_%s_%s";
    /**
     * 数据库路由key前缀
     */
    public static final String CBI_DBROUTE_KEY="cbi_ext_";

    /**
     * tools向量表名称前缀
     */
    public static final String TOOLS_INDEX_NAME_PREFIX = "tools_";

}
