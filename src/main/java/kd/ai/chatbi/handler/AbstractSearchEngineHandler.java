/*
 * Base class for search-engine handlers. It provides a per-thread key/value map, vector search of
 * field values, and caches of whether a vector table has a paging field or a primary-key field.
 * searchFieldDatas embeds the question once, then for each field finds its knowledge entry,
 * searches the vector store within that dataset, runs the hits through every registered
 * VectorHandler and turns the chunks into KnowledgeVOs. The field checks read the "knowledge"
 * entry from the thread map, so setThreadLocalMap("knowledge", ...) must run first on the same
 * thread. Subclasses supply the database-specific checks and field names.
 */
package kd.ai.chatbi.handler;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.ai.chatbi.common.entity.DataSetDTO;
import kd.ai.chatbi.common.entity.Knowledge;
import kd.ai.chatbi.common.utils.MapUtils;
import kd.ai.chatbi.common.vo.KnowledgeVO;
import kd.ai.chatbi.recallengine.vector.entity.Chunk;
import kd.ai.chatbi.recallengine.vector.entity.EmbeddingVector;
import kd.ai.chatbi.recallengine.vector.entity.VectorResult;
import kd.ai.chatbi.recallengine.vector.vdb.VDBVectorStoreService;
import kd.ai.chatbi.service.SearchService;
import kd.ai.chatbi.servicehelper.ServiceFactory;
import kd.ai.chatbi.vector.vdb.VDBVectorStoreFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

public abstract class  AbstractSearchEngineHandler implements SearchEngineHandler {
    //sql保留字
    //是否去重
    protected static final String DISTINCT = "distinct";
    //复杂sql中的字段名称，类似kd_column_000001
    protected static final String FIELD_NAME = "field_name";
    //复杂sql中的字段值，类似10
    protected static final String FIELD_VALUE = "field_value";
    //复杂sql中的字段别名
    protected static final String FIELD_ALIAS = "field_alias";
    //复杂sql中的字段是否有聚合
    protected static final String AGG = "agg";
    //复杂sql中的字段是否有运算符
    protected static final String OP = "op";
    //与上个条件的链接
    protected static final String CONNECT = "connect";
    private Log log = LogFactory.getLog(AbstractSearchEngineHandler.class);

    /**
     * One map per thread. Values stay until destoryThreadLocalMap is called, so pooled threads
     * keep earlier entries unless cleared.
     */
    private static final ThreadLocal< Map<String, Object> > localCache = new ThreadLocal< >();

    /**
     * 向量侧分页字段是否存在缓存
     */
    private static final Map<String, Boolean> VECTOR_MODIFYFIELD_MAP = new ConcurrentHashMap<>();

    /**
     * 向量侧主键字段是否存在缓存
     */
    private static final Map<String, Boolean> VECTOR_PKFIELD_MAP = new ConcurrentHashMap<>();

    /**
     * Maps the SQL function name date_format to the token it is converted to.
     */
    static final Map<String,String> CONVERT_FUNCTION = MapUtils.of("date_format","_DaTeFoRmAt_");



    @Override
    public void setThreadLocalMap(String key, Object value) {
        // Reuses the thread's map or creates a ConcurrentHashMap and stores it back, so the first
        // put installs the map. A null key or value makes ConcurrentHashMap throw
        // NullPointerException.
        Map<String, Object> localMap = (Map<String, Object>) Optional.ofNullable(localCache.get()).orElseGet(ConcurrentHashMap::new);
        localMap.put(key, value);
        localCache.set(localMap);
    }

    public Object getThreadLocalMap(String key) {
        // Returns null both when the thread has no map and when the key is absent.
        return Optional.ofNullable(localCache.get()).map(keyValues ->  keyValues.get(key)).orElse(null);
    }

    @Override
    public void destoryThreadLocalMap() {
        // Drops the whole map for this thread. Later gets return null until something is set
        // again.
        localCache.remove();
    }

    @Override
    public Map<String, List<KnowledgeVO>> searchFieldDatas(DataSetDTO dataSet, List<String> fieldCodes, String content, int topK, int searchType, Float threshold) {
        SearchService searchService = ServiceFactory.getService("SearchService");
        Map<String, List<KnowledgeVO>> result = new HashMap<>(16);

        VDBVectorStoreService vectorService = VDBVectorStoreFactory.create(searchService.getEmbeddingModel());

        // The question is embedded once and the same vector is reused for every field searched
        // below.
        EmbeddingVector contentVector = vectorService.getEmbeddingService().embed(content);
        contentVector.setOriginalText(content);

        for (String sourceField : fieldCodes) {
            // A field with no knowledge entry is left out of the result map entirely rather than
            // mapped to an empty list.
            Knowledge knowledge = searchService.queryKnowledgeByDimension(dataSet.getType(),
                    String.valueOf(dataSet.getId()), sourceField);
            if (null == knowledge) {
                continue;
            }
            long start = System.currentTimeMillis();
            Long knId  = knowledge.getId();
            // Dataset id 42 gives entity id "ds_42".
            String entityId = String.format("ds_%s", dataSet.getId());

            // Each search is limited to this one entity and this one knowledge id, using the
            // caller's topK, search type and threshold.
            List<VectorResult> vectorResults = vectorService.search(Collections.singletonList(entityId), Collections.singletonList(knId), topK, contentVector, searchType, threshold);
            long end = System.currentTimeMillis();
            log.info("SearchEngineHandler.searchDimensions embedding and search {}ms", end - start);
            if (CollectionUtils.isEmpty(vectorResults)) {
                continue;
            }
            // Handlers run one after another, each getting the previous handler's output. With no
            // handlers registered, the results pass through unchanged.
            for (VectorHandler handler : VectorFactroy.getHandlers()) {
                vectorResults = handler.filterDimensionVector(vectorResults);
            }
            if (CollectionUtils.isEmpty(vectorResults)) {
                continue;
            }
            List<KnowledgeVO> knowledgeVOs = vectorResults.stream().map(
                    v -> {
                        Chunk chunk = v.getChunk();

                        // Chunks without extendContent are logged and turned into null, which the
                        // filter below removes.
                        if (StringUtils.isEmpty(chunk.getExtendContent())) {
                            log.error("SearchEngineHandler.searchDimensions extendContent is null chunk:{}",
                                    JSONObject.toJSONString(chunk));
                            return null;
                        }
                        JSONObject extendContent = JSONObject.parseObject(chunk.getExtendContent());

                        KnowledgeVO knowledgeVO = new KnowledgeVO();
                        // The display name comes from the "sourceContent" key of the chunk's
                        // extended JSON. The value is the chunk's own content.
                        knowledgeVO.setName(extendContent.getString("sourceContent"));
                        knowledgeVO.setValue(chunk.getContent());
                        knowledgeVO.setScore(v.getScore()); //向量结果转化
                        knowledgeVO.setSimilarityType(v.getSimilarityType());
                        knowledgeVO.setExtend(extendContent);
                        return knowledgeVO;
                    }).filter(Objects::nonNull).collect(Collectors.toList());
            // The key is written even if every chunk was dropped, so a field can map to an empty
            // list.
            result.put(sourceField, knowledgeVOs);
        }
        return result;
    }


    /**
     * 查询总数以及字段个数
     * @param tableName
     * @param modifyField
     * @return [total, fieldCount]
     */
    public abstract Map<String,Object> doQueryTotalAndFieldCount(String tableName, String modifyField);

    /**
     * 判断向量表的主键是否存在
     *
     * @param tableName
     * @return
     */
    public boolean checkPkFieldExists(String tableName) {
        // Throws NullPointerException if no "knowledge" entry was set on this thread.
        Knowledge knowledge = (Knowledge) getThreadLocalMap("knowledge");
        String brandSourceId = knowledge.getSourceType();

        // Unlike checkModifyFieldExists, this method never reads its cache. It always asks the
        // subclass and overwrites the entry under sourceType + "_" + tableName; for example,
        // source type "2" and table "db.t_sales" give the key "2_db.t_sales".
        if (!doCheckPkFieldExists(tableName)) {
            VECTOR_PKFIELD_MAP.put(brandSourceId + "_" + tableName, false);
            return false;
        }
        VECTOR_PKFIELD_MAP.put(brandSourceId + "_" + tableName, true);
        return true;
    }

    /**
     * 判断分页字段是否存在
     * @param tableName
     * @return
     */
    public boolean checkModifyFieldExists(String tableName) {
        Knowledge knowledge = (Knowledge) getThreadLocalMap("knowledge");
        String brandSourceId = knowledge.getSourceType();
        // A cached answer is returned as is, so doCheckModifyFieldExists runs once per source type
        // and table for the life of the class, unless two threads miss the cache at the same time.
        Boolean hasModifyField = VECTOR_MODIFYFIELD_MAP.get(brandSourceId + "_" + tableName);
        if (null != hasModifyField) {
            return hasModifyField;
        }

        if (doCheckModifyFieldExists(tableName)) {
            VECTOR_MODIFYFIELD_MAP.put(brandSourceId + "_" + tableName, true);
            return true;
        } else{
            VECTOR_MODIFYFIELD_MAP.put(brandSourceId + "_" + tableName, false);
            return false;
        }
    }

    protected String getValueField(int index) {
        // Index 1 gives kd_column_000001. The index is zero-padded to six digits, and larger
        // numbers simply widen.
        return String.format("kd_column_%06d", index);
    }

    public abstract String getModifyField();

    /**
     * Its answer is cached by checkModifyFieldExists.
     */
    public abstract boolean doCheckModifyFieldExists(String tableName);

    /**
     * Called on every checkPkFieldExists call.
     */
    public abstract boolean doCheckPkFieldExists(String tableName);

    public abstract String getPkField();

}
