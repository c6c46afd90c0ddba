/*
 * Resolves which SearchEngineHandler serves a dataset. Engine names map to handler class names:
 * they are seeded from SearchEngineType when the class loads, and extended either by explicit
 * registration or by loading a plugin class name from the chatbi_dbconfig_base configuration.
 * Handler instances are shared singletons obtained from TypesContainer. getHandlerBySourceType
 * chooses the engine from the dataset's source type and caches the handler per dataset id.
 */
package kd.ai.chatbi.handler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.ai.chatbi.common.entity.DataSetDTO;
import kd.ai.chatbi.common.enums.SearchEngineType;
import kd.ai.chatbi.common.enums.SourceTypeEnum;
import kd.ai.chatbi.common.exception.CBIErrorEnum;
import kd.ai.chatbi.common.exception.CbiExceptionUtil;
import kd.ai.chatbi.service.ORMService;
import kd.ai.chatbi.servicehelper.ServiceFactory;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 搜索引擎工厂
 *
 */
public class SearchEngineFactroy {
    private static final Log log = LogFactory.getLog(SearchEngineFactroy.class);

    private SearchEngineFactroy() {
    }

    /**
     * Maps an engine name to a fully qualified handler class name. Once a name is added, it cannot
     * be replaced.
     */
    private static final Map<String,String> SEARCH_ENGINE_MAP = new ConcurrentHashMap<>();
    /**
     * Maps a dataset id to its handler. Entries are never removed.
     */
    private static final Map<String,SearchEngineHandler> DS_HANDLER_CACHE = new ConcurrentHashMap<>();

    static {
        for (SearchEngineType sType : SearchEngineType.values()) {
            // Keys are enum constant names; for example, SearchEngineType.KSQL is stored under
            // "KSQL".
            SEARCH_ENGINE_MAP.put(sType.name() ,  sType.getHandler().getTypeName());
        }
    }

    public static void registerSearchEngineHandler(String engineName, Class<?> clazz) {
        // A duplicate name throws KDBizException, so neither built-in nor configured engines can
        // be overwritten.
        if (SEARCH_ENGINE_MAP.containsKey(engineName)) {
            throw new KDBizException("引擎已存在，请勿重复注册");
        }
        SEARCH_ENGINE_MAP.put(engineName, clazz.getTypeName());
    }

    private static SearchEngineHandler getHandler(String engineType) {
        String clazz = SEARCH_ENGINE_MAP.get(engineType);
        // An unknown name triggers a lookup of the configuration row whose number equals
        // engineType and whose plugin is not null.
        if (null == clazz) {
            //需要从配置中读取
            QFilter[] qFilters = new QFilter[2];
            qFilters[0]=new QFilter("plugin","is not null",null);
            qFilters[1]=new QFilter("number","=",engineType);
            DynamicObject dynamicObject = BusinessDataServiceHelper
                    .loadSingle("chatbi_dbconfig_base",
                    "number,plugin",
                    qFilters);
            if(null!=dynamicObject){
                String number= dynamicObject.getString("number");
                String dbClazz = dynamicObject.getString("plugin");
                if(StringUtils.isNotEmpty(dbClazz)){
                    try {
                        Class<?> aClass = Class.forName(dbClazz);
                        // The configured class must implement SearchEngineHandler. Any other class
                        // is rejected with the plugin configuration error.
                        if (!SearchEngineHandler.class.isAssignableFrom(aClass)) {
                            throw new KDBizException(CbiExceptionUtil.buildErr(CBIErrorEnum.BCONFIG_PLUGIN_ERROR));
                        }
                        // The filter makes number equal to engineType, so the re-read below finds
                        // the class under the same key.
                        registerSearchEngineHandler(number,aClass);
                        log.info("SearchEngineFactroy 注册引擎成功，number:{},class:{}",number,dbClazz);
                    } catch (Exception e) {
                        log.error("SearchEngineFactroy 引擎加载失败，number:{},class:{}",number,dbClazz,e);
                        throw new KDBizException(CbiExceptionUtil.buildErr(CBIErrorEnum.BCONFIG_PLUGIN_ERROR));
                    }

                }
            }
        }
        // Read again after a possible registration. It is still null when no configuration row
        // exists or its plugin is empty, and then null is returned.
        clazz = SEARCH_ENGINE_MAP.get(engineType);
        if (null == clazz) {
            return null;
        }
        try {
            // Every caller asking for the same class gets the same shared instance.
            return TypesContainer.getOrRegisterSingletonInstance(clazz);
        } catch (Exception e) {
            log.error("SearchEngineFactroy 引擎加载失败，engineType:{},clazz:{}",engineType,clazz,e);
            throw new KDBizException(CbiExceptionUtil.buildErr(CBIErrorEnum.BCONFIG_PLUGIN_ERROR));
        }
    }

    public static SearchEngineHandler getHandlerBySourceType(String dataSetId) {
        SearchEngineHandler handler = DS_HANDLER_CACHE.get(dataSetId);
        if (null==handler) {
            //决定使用什么搜索引擎分页
            ORMService ormService = ServiceFactory.getService("ORMService");
            // dataSetId must parse as a long, otherwise Long.parseLong throws
            // NumberFormatException.
            DataSetDTO dataSet = ormService.getDataSet(Long.parseLong(dataSetId));
            SourceTypeEnum sourceTypeEnum = SourceTypeEnum.getByValue(dataSet.getType());
            // If getByValue yields null, switching on it throws NullPointerException.
            switch (sourceTypeEnum) {
                case ODS_SOURCE:
                    handler = SearchEngineFactroy.getHandler(SearchEngineType.KSQL.name());
                    DS_HANDLER_CACHE.put(dataSetId,handler);
                    break;
                case FORM_PAGE:
                    handler = SearchEngineFactroy.getHandler(SearchEngineType.FORM.name());
                    DS_HANDLER_CACHE.put(dataSetId,handler);
                    break;
                case EXTERNAL_SOURCE:
                    // External sources use the dataset's route key as the engine name. When that
                    // resolves to nothing, KSQL is used but not cached, so later calls repeat the
                    // lookup, including the configuration query.
                    handler = SearchEngineFactroy.getHandler(dataSet.getRouteKey());
                    if (null == handler) {
                        handler = SearchEngineFactroy.getHandler(SearchEngineType.KSQL.name());
                    }else{
                        DS_HANDLER_CACHE.put(dataSetId,handler);
                    }
                    break;
                default:
                    // Any other source type returns null and nothing is cached.
                    return null;
            }
        }

        return handler;
    }
}
