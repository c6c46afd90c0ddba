/*
 * Builds, maintains and searches vector knowledge for topics and datasets, with one row per
 * knowledge item in t_gai_cbi_knowledge. Metrics, business terms, case sets, show configs and
 * dimension column values become chunks that are embedded and saved to the vector store. Writes
 * start in insertKnowledge or retryKnowledge and go through asyncSaveVector to saveVector.
 * saveVector takes a per-knowledge lock, resets the row and dispatches by type to a builder that
 * ends in batchVectorChunk, which writes status, progress and errors back. A "vector_ing" cache
 * entry keyed by knowledge id marks a run as live, and removing it makes the chunk loops stop with
 * status 3. Searches need the row in status 1 and set CBIConstant.TOPIC_THREADLOCAL around the
 * vector query.
 */
package kd.ai.chatbi.service;

import com.alibaba.fastjson.JSONObject;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.ai.chatbi.common.cons.CBIConstant;
import kd.ai.chatbi.common.entity.DataSetDTO;
import kd.ai.chatbi.common.entity.Knowledge;
import kd.ai.chatbi.common.enums.SourceTypeEnum;
import kd.ai.chatbi.common.enums.ThemeTypeEnum;
import kd.ai.chatbi.common.enums.VectorTypeEnum;
import kd.ai.chatbi.common.exception.CBIErrorEnum;
import kd.ai.chatbi.common.exception.CbiExceptionUtil;
import kd.ai.chatbi.common.utils.CBIThreadUtils;
import kd.ai.chatbi.common.utils.ORMUtil;
import kd.ai.chatbi.common.utils.SQLUtil;
import kd.ai.chatbi.common.vo.FieldDataVO;
import kd.ai.chatbi.common.vo.FieldVO;
import kd.ai.chatbi.common.vo.KnowledgeVO;
import kd.ai.chatbi.common.vo.SearchParamVO;
import kd.ai.chatbi.common.vo.ShowConfigVO;
import kd.ai.chatbi.common.vo.TopicVO;
import kd.ai.chatbi.handler.SearchEngineFactroy;
import kd.ai.chatbi.handler.SearchEngineHandler;
import kd.ai.chatbi.handler.VectorFactroy;
import kd.ai.chatbi.handler.VectorHandler;
import kd.ai.chatbi.recallengine.vector.embedding.EmbeddingModel;
import kd.ai.chatbi.recallengine.vector.entity.Chunk;
import kd.ai.chatbi.recallengine.vector.entity.EmbeddingVector;
import kd.ai.chatbi.recallengine.vector.entity.VectorResult;
import kd.ai.chatbi.recallengine.vector.vdb.VDBVectorStoreService;
import kd.ai.chatbi.servicehelper.ServiceFactory;
import kd.ai.chatbi.utils.CacheUtils;
import kd.ai.chatbi.vector.vdb.VDBVectorStoreFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.extension.ConcurrentHashSet;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * Keeps no per-call fields, so one instance can serve concurrent calls. The only shared mutable
 * state is the static DROP_ENTITYID set.
 */
public class SearchService {

    private Log log = LogFactory.getLog(SearchService.class);

    /**
     * Cache region that holds the embedding configuration JSON. INDEXSERVICE is used both as the
     * key inside that region and as the config field that names the embedding model.
     */
    private static final String CACHEKEY = "gai_cbi";
    private static final String INDEXSERVICE = "indexservice";
    /**
     * Config fields copied from the gai_cbi_config record into the cached JSON. A field is copied
     * only when its value is non-empty.
     */
    private static final List<String> CONFIGS = Arrays.asList(INDEXSERVICE, "url", "model", "auth", "auth_type", "dimension");

    /**
     * Entity ids whose whole collection deleteKnowledge has already dropped in this JVM. add()
     * returns false for an id already present, which skips a second drop. insertKnowledge removes
     * the id so a later delete drops again. The set is static and concurrent because saves and
     * deletes run on worker threads.
     */
    private static final Set<String> DROP_ENTITYID = new ConcurrentHashSet<>();


    /**
     * Returns an empty list when there is no metric knowledge row for the topic, the row is not in
     * status 1, or the topic cannot be loaded. Otherwise it searches the topic's collection
     * limited to this knowledge id and passes the hits through every registered VectorHandler.
     */
    public List<KnowledgeVO> searchMetric(SearchParamVO searchParamVO) {
        Knowledge knowledge = this.queryKnowledgeByTopicId(searchParamVO.getTopicId(), VectorTypeEnum.metric);
        if (null != knowledge && 1 == knowledge.getStatus()) {
            TopicService topicService = (TopicService) ServiceFactory.getService("TopicService");
            TopicVO topicVO = topicService.queryTopic(searchParamVO.getTopicId(), false, false, false);
            if (null == topicVO) {
                return Collections.emptyList();
            }
            try {
                // The topic is put on the thread before the search so code called during it can
                // read it. The finally block removes it, so it does not stay on the thread after
                // this call returns or throws.
                CBIConstant.TOPIC_THREADLOCAL.set(topicVO);
                Long knId = knowledge.getId();
                long startTime = System.currentTimeMillis();
                // Must match the entity id saveVectorByMetric writes chunks under. For example,
                // topic 42 gives "topic_42".
                String entityId = String.format("topic_%s", topicVO.getId());
                List<VectorResult> vectorResults = this.search(Collections.singletonList(entityId), Collections.singletonList(knId), searchParamVO);
                long duration = System.currentTimeMillis() - startTime;
                log.info("SearchService.searchMetric embedding and search using {} in {}ms", duration);
                if (CollectionUtils.isEmpty(vectorResults)) {
                    return Collections.emptyList();
                }
                // Handlers run in registration order, and each one filters the previous one's
                // output. The list can shrink to empty, which is checked just below.
                for (VectorHandler handler : VectorFactroy.getHandlers()) {
                    vectorResults = handler.filterMetricVector(vectorResults);
                }
                if (CollectionUtils.isEmpty(vectorResults)) {
                    return Collections.emptyList();
                }
                // Chunks without extendContent are logged and dropped. Otherwise the name comes
                // from the "sourceContent" key, the value is the embedded text, and score and
                // similarity type come from the search hit.
                return vectorResults.stream().map(v -> {
                    Chunk chunk = v.getChunk();
                    if (StringUtils.isEmpty(chunk.getExtendContent())) {
                        log.error("SearchService.searchMetric extendContent is null chunk:{}", JSONObject.toJSONString(chunk));
                        return null;
                    }
                    JSONObject extendContent = JSONObject.parseObject(chunk.getExtendContent());
                    KnowledgeVO knowledgeVO = new KnowledgeVO();
                    knowledgeVO.setName(extendContent.getString("sourceContent"));
                    knowledgeVO.setValue(chunk.getContent());
                    knowledgeVO.setScore(v.getScore());
                    knowledgeVO.setSimilarityType(v.getSimilarityType());
                    knowledgeVO.setExtend(extendContent);
                    return knowledgeVO;
                }).filter(Objects::nonNull).collect(Collectors.toList());
            } finally {
                CBIConstant.TOPIC_THREADLOCAL.remove();
            }
        }
        return Collections.emptyList();
    }

    /**
     * Unlike the list searches, this returns null rather than an empty map when field ids are
     * missing, or when the topic, dataset, topic membership or handler lookup fails. The field
     * values are searched by the dataset's SearchEngineHandler, not by the vector search in this
     * class.
     */
    public Map<String, List<KnowledgeVO>> searchDimension(SearchParamVO searchParamVO) {
        if (CollectionUtils.isEmpty(searchParamVO.getSourceFieldIds())) {
            return null;
        }
        TopicService topicService = (TopicService) ServiceFactory.getService("TopicService");
        TopicVO topicVO = topicService.queryTopic(searchParamVO.getTopicId(), searchParamVO.getDataSetId(), false, false, false, false);
        if (null == topicVO) {
            return null;
        }
        String dataSetId;
        // A multi-dataset topic needs the caller to name the dataset, and throws PARA_ERROR
        // otherwise. Other schemes always use the topic's first dataset, so they need at least one
        // dataset or get(0) throws.
        if (ThemeTypeEnum.MULTIDATASET.getCode().equals(topicVO.getScheme())) {
            if (StringUtils.isEmpty(searchParamVO.getDataSetId())) {
                throw new KDBizException(new ErrorCode(CBIErrorEnum.PARA_ERROR.getErrorCode(), "数据集不能为空"));
            }
            dataSetId = searchParamVO.getDataSetId();
        } else {
            dataSetId = topicVO.getDataSets().get(0).getDataSetId();
        }
        try {
            CBIConstant.TOPIC_THREADLOCAL.set(topicVO);
            ORMService ormService = (ORMService) ServiceFactory.getService("ORMService");
            // dataSetId must be numeric, or parseLong throws NumberFormatException.
            DataSetDTO dataSet = ormService.getDataSet(Long.parseLong(dataSetId));
            if (null == dataSet) {
                return null;
            }
            // Rejects a caller-supplied dataset that is not attached to the topic. In the
            // single-dataset branch the id came from the topic itself, so this check passes there.
            long count = topicVO.getDataSets().stream().filter(d -> dataSetId.equals(d.getDataSetId())).count();
            if (count == 0) {
                return null;
            }
            // The handler is chosen from the dataset id. That is also how saveVectorByDimension
            // chooses the handler that stored these values.
            SearchEngineHandler handler = SearchEngineFactroy.getHandlerBySourceType(dataSetId);
            if (null == handler) {
                return null;
            }
            return handler.searchFieldDatas(dataSet,
                    searchParamVO.getSourceFieldIds(),
                    searchParamVO.getContent(),
                    searchParamVO.getTopK(),
                    searchParamVO.getSearchType(),
                    searchParamVO.getThreshold());
        } finally {
            CBIConstant.TOPIC_THREADLOCAL.remove();
        }
    }

    /**
     * Same flow as searchMetric, for business terms. The topic is loaded with its first flag set
     * to true, no VectorHandler filtering is applied, and the name comes from the "name" key of
     * extendContent.
     */
    public List<KnowledgeVO> searchBusiness(SearchParamVO searchParamVO) {
        Knowledge knowledge = this.queryKnowledgeByTopicId(searchParamVO.getTopicId(), VectorTypeEnum.business);
        if (null != knowledge && 1 == knowledge.getStatus()) {
            TopicService topicService = (TopicService) ServiceFactory.getService("TopicService");
            TopicVO topicVO = topicService.queryTopic(searchParamVO.getTopicId(), true, false, false);
            if (null == topicVO) {
                return Collections.emptyList();
            }
            try {
                CBIConstant.TOPIC_THREADLOCAL.set(topicVO);
                Long knId = knowledge.getId();
                long startTime = System.currentTimeMillis();
                String entityId = String.format("topic_%s", topicVO.getId());
                List<VectorResult> vectorResults = this.search(Collections.singletonList(entityId), Collections.singletonList(knId), searchParamVO);
                long duration = System.currentTimeMillis() - startTime;
                log.info("SearchService.searchBusiness embedding and search using {} in {}ms", duration);
                if (CollectionUtils.isEmpty(vectorResults)) {
                    return Collections.emptyList();
                }
                return vectorResults.stream().map(v -> {
                    Chunk chunk = v.getChunk();
                    if (StringUtils.isEmpty(chunk.getExtendContent())) {
                        log.error("SearchService.searchBusiness extendContent is null chunk:{}", JSONObject.toJSONString(chunk));
                        return null;
                    }
                    JSONObject extendContent = JSONObject.parseObject(chunk.getExtendContent());
                    KnowledgeVO knowledgeVO = new KnowledgeVO();
                    knowledgeVO.setName(extendContent.getString("name"));
                    knowledgeVO.setValue(chunk.getContent());
                    knowledgeVO.setScore(v.getScore());
                    knowledgeVO.setSimilarityType(v.getSimilarityType());
                    knowledgeVO.setExtend(extendContent);
                    return knowledgeVO;
                }).filter(Objects::nonNull).collect(Collectors.toList());
            } finally {
                CBIConstant.TOPIC_THREADLOCAL.remove();
            }
        }
        return Collections.emptyList();
    }

    /**
     * The "vector_ing" marker is set before the task is queued, so it already exists when the
     * worker's chunk loops start checking it. A missing marker stops the run as a user stop with
     * status 3. The value is kept under the expiry argument 86400.
     */
    public void asyncSaveVector(Long knowledgeId, boolean sync) {
        CacheUtils.set("vector_ing", String.valueOf(knowledgeId), "1", 86400);
        CBIThreadUtils.execute(() -> {
            this.saveVector(knowledgeId, sync);
        });
    }

    /**
     * Full rebuild of one knowledge row. It returns the type builder's result, or false when the
     * row is missing, already ready and sync is false, the lock is busy, an error occurs, or the
     * type is unknown. sync = true forces a rebuild of a row that is already in status 1.
     */
    public boolean saveVector(Long knowledgeId, boolean sync) {
        Knowledge knowledge = this.queryKnowledgeById(knowledgeId);
        if (null == knowledge) {
            return false;
        }
        int status = knowledge.getStatus();
        String type = knowledge.getType();
        String sign = knowledge.getSign();
        // Fast path for a row that is already ready and not forced. It does no vector work, and
        // for a dimension row it only re-derives the dataset's aggregate status.
        if (1 == status && !sync) {
            if (VectorTypeEnum.dimension.name().equals(type)) {
                this.updateDataSetVectorStatus(sign);
            }
            return false;
        }

        // 加锁
        String lockKey = String.format("cbi_vector_lock_%s", knowledgeId);
        DLock clock = null;
        boolean flag = false;
        try {
            // The key is per knowledge id, so two rebuilds of the same row cannot overlap.
            // incrementVector uses the same key, so increments and rebuilds also exclude each
            // other. The wait is bounded by 3 * 1000.
            clock = DLock.create(lockKey);
            flag = clock.tryLock(3 * 1000);
            if (!flag) {
                log.info("CBI-SearchService-saveVector 未获取到锁，lockKey:{}", lockKey);
                return false;
            }
        } catch (Exception e) {
            // If creating or trying the lock throws, the key is force-unlocked and the call gives
            // up with false.
            DLock.forceUnlock(new String[]{lockKey});
            log.info("CBI-SearchService-saveVector获取锁失败，lockKey :" + lockKey, e);
            return false;
        }
        try {
            // The row is read again under the lock because another holder may have finished it
            // while this call waited, and the fast-path test is repeated on that fresh status.
            knowledge = this.queryKnowledgeById(knowledgeId);
            status = knowledge.getStatus();
            if (1 == status && !sync) {
                if (VectorTypeEnum.dimension.name().equals(type)) {
                    this.updateDataSetVectorStatus(sign);
                }
                return false;
            }
            // Default reset: status 0 with a blank message marks the row as being rebuilt. The
            // dimension resume cursor fbusinessid is left as it is, so an interrupted dimension
            // run continues from where it stopped.
            String sql = "UPDATE t_gai_cbi_knowledge set fstatus = 0,fmessage = ' ' where fid = ?";

            // Only a forced rebuild of a ready row gets here. Its old vectors are deleted from the
            // entity collection by knowledge id, and the resume cursor is reset to 0 so the run
            // starts from the first value.
            if (1 == status) {
                String entityId = null;
                if (VectorTypeEnum.metric.name().equals(type)) {
                    entityId = String.format("topic_%s", sign);
                } else if (VectorTypeEnum.dimension.name().equals(type)) {
                    entityId = String.format("ds_%s", sign);
                } else if (VectorTypeEnum.business.name().equals(type)) {
                    entityId = String.format("topic_%s", sign);
                } else if (VectorTypeEnum.caseSet.name().equals(type)) {
                    entityId = String.format("topic_%s", sign);
                } else if (VectorTypeEnum.showConfig.name().equals(type)) {
                    entityId = String.format("topic_%s", sign);
                }
                // The entity id follows the same naming the builders use: "ds_<sign>" for
                // dimensions and "topic_<sign>" for the four topic types.
                long count = VDBVectorStoreFactory.create(this.getEmbeddingModel()).deleteByFilter(entityId, Collections.singletonList(knowledgeId));
                log.info("删除向量库成功，knowledge:{}，delete count:{}", knowledge.getId(), count);
                sql = "UPDATE t_gai_cbi_knowledge set fstatus = 0,fmessage = ' ',fbusinessid = 0 where fid = ?";
                // The in-memory row is reset too, because saveVectorByDimension reads the cursor
                // from this object, not from the database.
                knowledge.setBusinessId("0");
            }
            SQLUtil.execute(sql, Collections.singletonList(knowledgeId).toArray());
            // Each branch returns its builder's result directly, so nothing after this chain runs
            // for the five known types.
            if (VectorTypeEnum.metric.name().equals(type)) {
                return this.saveVectorByMetric(knowledge);
            } else if (VectorTypeEnum.dimension.name().equals(type)) {
                return this.saveVectorByDimension(knowledge);
            } else if (VectorTypeEnum.business.name().equals(type)) {
                return this.saveVectorByBusiness(knowledge);
            } else if (VectorTypeEnum.caseSet.name().equals(type)) {
                return this.saveVectorByCaseSet(knowledge);
            } else if (VectorTypeEnum.showConfig.name().equals(type)) {
                return this.saveVectorByShowConfig(knowledge);
            }
            //删除缓存，同步任务结束拦截
            CacheUtils.remove("vector_ing", String.valueOf(knowledgeId));
        } catch (Exception e) {
            // Any exception in the rebuild marks the row failed: status 2, a message cut to at
            // most 2000 characters, and the current time. A dimension row also refreshes the
            // dataset status.
            log.error("保存向量异常，knowledge:{}", knowledge.getId(), e);
            // An exception without a message gets fixed text, so the substring below never sees
            // null.
            String errorMsg = Optional.ofNullable(e.getMessage()).orElse("未知异常");
            String knSql = "update t_gai_cbi_knowledge set fstatus = ?,fmessage = ?,fmodifytime = ? where fid = ? ";
            List<Object> updateParams = Arrays.asList("2",
                    errorMsg.substring(0, Math.min(2000, errorMsg.length())),
                    Timestamp.valueOf(LocalDateTime.now()),
                    knowledgeId);
            SQLUtil.execute(knSql, updateParams.toArray());
            if (VectorTypeEnum.dimension.name().equals(type)) {
                this.updateDataSetVectorStatus(sign);
            }
        } finally {
            // Unlocks only if this call acquired the lock. A failing unlock falls back to
            // forceUnlock so the key is not left held.
            if (clock != null && flag) {
                try {
                    clock.unlock();
                } catch (Exception e) {
                    DLock.forceUnlock(new String[]{lockKey});
                }
            }
        }
        return false;
    }

    /**
     * Loads the topic whose id is sign and gathers its fields; for a multi-dataset topic the
     * fields are queried from each of its datasets. Each metric field becomes one chunk whose
     * content is showName and synonym, comma-joined, with empty parts skipped. For example,
     * "Revenue" and "Sales" give "Revenue,Sales", "Revenue" with no synonym gives "Revenue", and a
     * field with neither is skipped.
     */
    private Boolean saveVectorByMetric(Knowledge knowledge) {
        LocalDateTime now = LocalDateTime.now();
        Long knId = knowledge.getId();
        String sign = knowledge.getSign();
        String type = knowledge.getType();

        TopicService topicService = (TopicService) ServiceFactory.getService("TopicService");
        // sign is the topic id and must be numeric.
        List<QFilter> qFilters = Collections.singletonList(new QFilter("id", "=", Long.parseLong(sign)));
        TopicVO topicVO = topicService.queryTopic(sign, null, false, false, false, qFilters, false);
        if (null == topicVO) {
            log.info("未找到主题");
            return false;
        }
        log.info("保存指标去向量库，knowledge:{}", knowledge.getId());
        List<FieldVO> fieldVOs = topicVO.getFields();
        if (ThemeTypeEnum.MULTIDATASET.getCode().equals(topicVO.getScheme())) {
            fieldVOs = topicVO.getDataSets().stream().flatMap(ds -> {
                return topicService.queryFields(topicVO.getId(), topicVO.getScheme(), ds.getDataSetId()).stream();
            }).collect(Collectors.toList());
        }

        List<Chunk> chunks = fieldVOs.stream().filter(FieldVO::isMetric).map(m -> {
            List<String> contents = Arrays.asList(m.getShowName(), m.getSynonym());
            String content = contents.stream().filter(StringUtils::isNotEmpty).collect(Collectors.joining(","));
            if (StringUtils.isEmpty(content)) {
                return null;
            }
            Chunk chunk = new Chunk();
            chunk.setEntityId(String.format("topic_%s", sign));
            // Chunk ids are "metric_<knId>_<fieldId>". The business id keeps the field id so hits
            // can be traced back to the field.
            chunk.setId(this.getChunkId(VectorTypeEnum.metric, knId, m.getId()));
            chunk.setBusinessId(m.getId());
            chunk.setKnowledgeId(knId);
            chunk.setContent(content);
            return chunk;
        }).filter(Objects::nonNull).collect(Collectors.toList());

        // Goes through the end = true path, so the row becomes status 1 with a sync time once
        // every chunk is saved.
        return this.vectorChunk(type, chunks, knId, now);
    }

    /**
     * Pages through the dimension column with the dataset's handler, 100000 rows per query. Each
     * page's non-empty string values become chunks that batchVectorChunk embeds; only the last
     * page finalises the row. Progress is kept in the row's fbusinessid, which lets an interrupted
     * run resume.
     */
    private Boolean saveVectorByDimension(Knowledge knowledge) {
        LocalDateTime now = LocalDateTime.now();
        log.info("保存维度值去向量库，knowledge:{}", knowledge.getId());
        Long knId = knowledge.getId();
        String sign = knowledge.getSign();
        String type = knowledge.getType();
        String sourceType = knowledge.getSourceType();
        String fieldCode = knowledge.getFieldCode();
        // The resume cursor starts from the stored fbusinessid. It is "0" when that is null, and
        // saveVector also resets it to "0" on a forced rebuild.
        String businessId = Optional.ofNullable(knowledge.getBusinessId()).orElse("0");

        String tableName = this.queryTableNameByDatasetId(sign);
        if (null == tableName) {
            log.error("未找到原始表，knowledge:{}", knowledge.getId());
            return false;
        }
        SearchEngineHandler handler = SearchEngineFactroy.getHandlerBySourceType(sign);
        if (null == handler) {
            log.error("SearchEngineHandler执行引擎未找到，knowledge:{}", knowledge.getId());
            return false;
        }
        ORMService ormService = (ORMService) ServiceFactory.getService("ORMService");
        DataSetDTO dataSet = ormService.getDataSet(Long.parseLong(sign));
        // The handler reads these thread-local values during the calls below. The finally block
        // clears them once the paging loop ends.
        handler.setThreadLocalMap("knowledge", knowledge);
        handler.setThreadLocalMap("dataSet", dataSet);
        // When the handler says this field should not be vectorised, the knowledge row itself is
        // deleted. The dataset status is then re-derived from the remaining rows.
        if (!handler.beforeCheckFieldHasVectorByVector(tableName, fieldCode)) {
            //从db删除要向量化的字段
            SQLUtil.execute("delete from t_gai_cbi_knowledge where fid = ?", Collections.singletonList(knId).toArray());
            log.info("维度满足特定条件不向量化，knowledge:{}", knowledge.getId());
            this.updateDataSetVectorStatus(sign);
            return false;
        }
        // beforeSaveVector runs once before the first page, and afterSaveVector runs once after
        // the last or the failing page.
        handler.beforeSaveVector(tableName, fieldCode);
        int batchSize = 100000;
        int offset = 0;
        int successCount = 0;
        boolean success;
        try {
            while (true) {
                // Each page is requested with the run's start time, the resume cursor, the batch
                // size and the running offset; the handler decides which of these it uses.
                FieldDataVO fieldDataVO = handler.queryFieldDatas(now, tableName, fieldCode, businessId, batchSize, offset);
                int sourceDimensionCount = fieldDataVO.getTotal();
                boolean hasNext = fieldDataVO.hasNext();
                List<Map<String, Object>> dimensionValues = fieldDataVO.getValues();
                List<Chunk> chunks = new ArrayList<>();
                if (sourceDimensionCount == 0) {
                    log.info("未找到需要同步的维度值，knowledge:{}", knowledge.getId());
                } else {
                    chunks = dimensionValues.stream().map(dimensionValue -> {
                        // Only String values are kept; any other type becomes null and the row is
                        // skipped. The id is the row's fid when present, otherwise the MD5 hex of
                        // the value, so equal values without fid map to the same chunk id
                        // "dimension_<knId>_<id>".
                        String value = Optional.ofNullable(dimensionValue.get(fieldCode)).filter(v -> v instanceof String).map(Object::toString).orElse(null);
                        String id;
                        if (null != dimensionValue.get("fid")) {
                            id = String.valueOf(dimensionValue.get("fid"));
                        } else {
                            id = Optional.ofNullable(value).map(DigestUtils::md5Hex).orElse(null);
                        }
                        if (StringUtils.isEmpty(value)) {
                            return null;
                        }
                        Chunk chunk = new Chunk();
                        chunk.setEntityId(String.format("ds_%s", sign));
                        chunk.setId(this.getChunkId(VectorTypeEnum.dimension, knId, id));
                        chunk.setBusinessId(id);
                        chunk.setKnowledgeId(knId);
                        chunk.setContent(value);
                        return chunk;
                    }).filter(Objects::nonNull).collect(Collectors.toList());
                    // For ODS and external sources, a full page (total equal to 100000) moves the
                    // cursor to the last chunk's business id, so the next query can continue after
                    // it.
                    if (sourceDimensionCount == batchSize && (SourceTypeEnum.ODS_SOURCE ==  SourceTypeEnum.getByValue(sourceType) || SourceTypeEnum.EXTERNAL_SOURCE == SourceTypeEnum.getByValue(sourceType))) {
                        businessId = chunks.get(chunks.size() - 1).getBusinessId();
                    }
                }
                // The handler may replace or filter the chunks before they are embedded.
                chunks = handler.saveVectorIng(chunks);
                //向量同步
                success = this.batchVectorChunk(type, chunks, knId, now, !hasNext);

                // Counts rows returned by the query, including rows skipped for empty or
                // non-string values.
                successCount = successCount + dimensionValues.size();
                // The offset grows by each page's total. For example, two full pages give offset
                // 200000 for the third query.
                offset = offset + sourceDimensionCount;
                // The loop stops after the last page or the first failed page. The dataset
                // aggregate status is refreshed in either case.
                if (!hasNext || !success) {
                    log.info("向量同步结束，status:{}，knowledgeId:{}，total chunk count:{}", success ? "成功" : "失败", knowledge.getId(), successCount);
                    this.updateDataSetVectorStatus(sign);
                    handler.afterSaveVector(tableName, fieldCode);
                    break;
                }
            }
        } finally {
            handler.destoryThreadLocalMap();
        }
        // success always holds the last page's result here, because the loop only leaves through
        // the break above; an exception propagates to saveVector instead.
        return success;
    }

    /**
     * Loads the topic with its first flag set to true and turns each business-term map into a
     * chunk whose content is "name" and "synonym", comma-joined with empty parts left out. The id
     * comes from the "id" key through String.valueOf, so a missing key becomes the text "null".
     */
    private Boolean saveVectorByBusiness(Knowledge knowledge) {
        LocalDateTime now = LocalDateTime.now();
        Long knId = knowledge.getId();
        String sign = knowledge.getSign();
        String type = knowledge.getType();

        TopicService topicService = (TopicService) ServiceFactory.getService("TopicService");
        List<QFilter> qFilters = Collections.singletonList(new QFilter("id", "=", Long.parseLong(sign)));
        TopicVO topicVO = topicService.queryTopic(sign, null, true, false, false, qFilters, false);
        if (null == topicVO) {
            log.info("未找到主题");
            return false;
        }
        log.info("保存业务名词去向量库，knowledge:{}", knowledge.getId());
        // A topic with no business terms yields no chunks. batchVectorChunk still marks the row
        // ready, with zero vectors.
        List<Map<String, Object>> business = Optional.ofNullable(topicVO.getBusinesss()).orElseGet(() -> Collections.emptyList());

        List<Chunk> chunks = new ArrayList<>();

        chunks.addAll(business.stream().map(b -> {
            List<String> contents = new ArrayList<>();
            if ( null != b.get("name") && StringUtils.isNotEmpty(String.valueOf(b.get("name")))) {
                contents.add(String.valueOf(b.get("name")));
            }
            if ( null != b.get("synonym") && StringUtils.isNotEmpty(String.valueOf(b.get("synonym")))) {
                contents.add(String.valueOf(b.get("synonym")));
            }
            String content = contents.stream().filter(StringUtils::isNotEmpty).collect(Collectors.joining(","));
            if (StringUtils.isEmpty(content)) {
                return null;
            }
            Chunk chunk = new Chunk();
            chunk.setEntityId(String.format("topic_%s", sign));
            // Chunk ids are "business_<knId>_<id>", so they cannot clash with other types in the
            // shared "topic_<sign>" collection.
            chunk.setId(this.getChunkId(VectorTypeEnum.business, knId, String.valueOf(b.get("id"))));
            chunk.setBusinessId(String.valueOf(b.get("id")));
            chunk.setKnowledgeId(knId);
            chunk.setContent(content);
            return chunk;
        }).filter(Objects::nonNull).collect(Collectors.toList()));

        return this.vectorChunk(type, chunks, knId, now);
    }

    /**
     * One-shot form used by the topic-level builders. It always finalises the row, because their
     * whole chunk list is handled in one call.
     */
    private boolean vectorChunk(String type, List<Chunk> chunks, Long knowledgeId, LocalDateTime updateTime) {
        return batchVectorChunk(type, chunks, knowledgeId, updateTime, true);
    }

    // todo 支持单条/批量
    private boolean vectorChunk(String type, List<Chunk> chunks, Long knowledgeId, LocalDateTime updateTime, boolean end) {
        log.info("向量同步开始，knowledgeId:{}，chunk count:{}", knowledgeId, chunks.size());
        long start = System.currentTimeMillis();
        VDBVectorStoreService vectorService = VDBVectorStoreFactory.create(this.getEmbeddingModel());
        boolean success = true;
        boolean userStop = false;
        String errorMsg = " ";
        int successCount = 0;
        long businessId = 0;
        for (Chunk chunk : chunks) {
            //拦截用户中止
            if (null == CacheUtils.get("vector_ing", String.valueOf(knowledgeId))) {
                log.info("用户中止，knowledgeId:{}，chunk:{}", knowledgeId, JSONObject.toJSONString(chunk));
                success = false;
                userStop = true;
                break;
            }
            // Removes whitespace, double quotes and backslashes from the content before embedding.
            // For example, Net "Sales" Q1 becomes NetSalesQ1.
            chunk.setContent(chunk.getContent().replaceAll("[\\s\"\\\\]", ""));
            boolean chunkSuccess = false;
            // errorMsg keeps the last failure's message. The first failed chunk after three
            // attempts stops the whole run.
            for (int retry = 0; retry < 3 && !chunkSuccess; retry++) {
                try {
                    successCount += 1;
                    vectorService.save(chunk);
                    chunkSuccess = true;
                    try {
                        // businessId keeps the last numeric business id; non-numeric ids such as
                        // MD5 hex leave the previous value in place.
                        businessId = Long.parseLong(chunk.getBusinessId());
                    } catch (Exception e) {
                    }
                    log.info("向量成功，chunk:{}，vector:{}，no vector:{}", JSONObject.toJSONString(chunk), successCount, chunks.size() - successCount);
                } catch (Exception e) {
                    errorMsg = e.getMessage();
                    log.error("向量异常，chunk:{}，retry:{}", JSONObject.toJSONString(chunk), retry, e);
                }
            }
            if (!chunkSuccess) {
                success = false;
                break;
            }
            //记录同步进度
            if (VectorTypeEnum.dimension.name().equals(type) && successCount % 2 == 0) {
                String knSql = "update t_gai_cbi_knowledge set fbusinessid = ? where fid = ? ";
                List<Object> updateParams = Arrays.asList(businessId, knowledgeId);
                SQLUtil.execute(knSql, updateParams.toArray());
            }
        }

        String status;
        String knSql;
        List<Object> updateParams;
        // On success, a final call sets status 1, a blank message, the modify time, the sync time
        // from the run's start and, when known, the cursor. A non-final call only stores the
        // cursor.
        if (success) {
            if (end) {
                if (businessId > 0) {
                    knSql = "update t_gai_cbi_knowledge set fstatus = '1',fmessage = ?,fmodifytime = ?,fsynctime = ?,fbusinessid = ? where fid = ? ";
                    updateParams = Arrays.asList(" ", Timestamp.valueOf(LocalDateTime.now()), Timestamp.valueOf(updateTime), businessId, knowledgeId);
                } else {
                    knSql = "update t_gai_cbi_knowledge set fstatus = '1',fmessage = ?,fmodifytime = ?,fsynctime = ? where fid = ? ";
                    updateParams = Arrays.asList(" ", Timestamp.valueOf(LocalDateTime.now()), Timestamp.valueOf(updateTime), knowledgeId);
                }
            } else {
                knSql = "update t_gai_cbi_knowledge set fbusinessid = ? where fid = ? ";
                updateParams = Arrays.asList(businessId, knowledgeId);
                SQLUtil.execute(knSql, updateParams.toArray());
            }
            SQLUtil.execute(knSql, updateParams.toArray());
            log.info("向量同步成功，knowledgeId:{}，chunk count:{}，time:{}ms", knowledgeId, chunks.size(), (System.currentTimeMillis() - start));
            return success;
        }
        // Failure is recorded as status 2, or as status 3 with a fixed message when the marker was
        // removed. The cursor is stored as well, so a retry can resume from it.
        status = "2";
        if (userStop) {
            errorMsg = "用户中止";
            status = "3";
        }
        knSql = "update t_gai_cbi_knowledge set fstatus = ?,fmessage = ?,fmodifytime = ?,fbusinessid = ? where fid = ? ";
        updateParams = Arrays.asList(status, errorMsg.substring(0, Math.min(2000, errorMsg.length())), Timestamp.valueOf(updateTime), businessId, knowledgeId);
        SQLUtil.execute(knSql, updateParams.toArray());
        return false;
    }

    /**
     * Embeds chunks ten at a time with one batchEmbed call per page, with up to three attempts,
     * then saves each chunk with the vector at the same index. This needs batchEmbed to return one
     * vector per input, in order. For example, 25 chunks make ceil(25/10) = 3 pages: [0,10),
     * [10,20) and [20,25). An empty list makes zero pages and still counts as success.
     */
    private boolean batchVectorChunk(String type, List<Chunk> chunks, Long knowledgeId, LocalDateTime updateTime, boolean end) {
        log.info("向量同步开始，knowledgeId:{}，chunk count:{}", knowledgeId, chunks.size());
        long start = System.currentTimeMillis();
        VDBVectorStoreService vectorService = VDBVectorStoreFactory.create(this.getEmbeddingModel());
        boolean success = true;
        boolean userStop = false;
        String errorMsg = " ";
        int successCount = 0;
        long businessId = 0;
        int pageSize = 10;
        int page = (int) Math.ceil(chunks.size() / (double) pageSize);
        for (int i = 0; i < page; i++) {
            // subList is a view of the caller's list; the list is only read here.
            List<Chunk> subChunks = chunks.subList(i * pageSize, Math.min((i + 1) * pageSize, chunks.size()));
            List<String> content = subChunks.stream().map(Chunk::getContent).collect(Collectors.toList());

            // If all three attempts fail, this stays null and the first chunk of the page is
            // treated as failed.
            List<EmbeddingVector> embeddingVectors = null;
            boolean vectorSuccess = false;
            for (int retry = 0; retry < 3 && !vectorSuccess; retry++) {
                try {
                    embeddingVectors = vectorService.getEmbeddingService().batchEmbed(content);
                    vectorSuccess = true;
                    log.info("向量成功，content:{}", JSONObject.toJSONString(content));
                } catch (Exception e) {
                    errorMsg = e.getMessage();
                    log.error("向量异常，content:{}，retry:{}", JSONObject.toJSONString(content), retry, e);
                }
            }
            for (int ci = 0; ci < subChunks.size(); ci++) {
                Chunk chunk = subChunks.get(ci);
                //拦截用户中止
                if (null == CacheUtils.get("vector_ing", String.valueOf(knowledgeId))) {
                    log.info("用户中止，knowledgeId:{}，chunk:{}", knowledgeId, JSONObject.toJSONString(chunk));
                    success = false;
                    userStop = true;
                    break;
                }
                boolean chunkSuccess = false;
                if (null != embeddingVectors) {
                    vectorService.save(chunk, embeddingVectors.get(ci).getVector());
                    // A non-numeric business id such as MD5 hex keeps the previous cursor value
                    // instead of resetting it.
                    businessId = NumberUtils.toLong(chunk.getBusinessId(), businessId);
                    chunkSuccess = true;
                    successCount += 1;
                    log.info("写入向量库成功，chunk:{}，vector:{}，no vector:{}", JSONObject.toJSONString(chunk), successCount, chunks.size() - successCount);
                }
                if (!chunkSuccess) {
                    success = false;
                    break;
                }
                // Writes the dimension cursor after every second saved chunk. For example, with 5
                // chunks it is written after chunks 2 and 4, and the final update below covers the
                // rest.
                if (VectorTypeEnum.dimension.name().equals(type) && successCount % 2 == 0) {
                    String knSql = "update t_gai_cbi_knowledge set fbusinessid = ? where fid = ? ";
                    List<Object> updateParams = Arrays.asList(businessId, knowledgeId);
                    SQLUtil.execute(knSql, updateParams.toArray());
                }
            }
            // Ends paging after a failure or a user stop, so no further pages are embedded.
            if (!success) {
                break;
            }
        }

        String status;
        String knSql;
        List<Object> updateParams;
        if (success) {
            // Only the final call sets status 1. fsynctime is the time the run began, and
            // incrementVectorByDimension later uses it as the lower bound for changed rows.
            if (end) {
                if (businessId > 0) {
                    knSql = "update t_gai_cbi_knowledge set fstatus = '1',fmessage = ?,fmodifytime = ?,fsynctime = ?,fbusinessid = ? where fid = ? ";
                    updateParams = Arrays.asList(" ", Timestamp.valueOf(LocalDateTime.now()), Timestamp.valueOf(updateTime), businessId, knowledgeId);
                } else {
                    knSql = "update t_gai_cbi_knowledge set fstatus = '1',fmessage = ?,fmodifytime = ?,fsynctime = ? where fid = ? ";
                    updateParams = Arrays.asList(" ", Timestamp.valueOf(LocalDateTime.now()), Timestamp.valueOf(updateTime), knowledgeId);
                }
            } else {
                knSql = "update t_gai_cbi_knowledge set fbusinessid = ? where fid = ? ";
                updateParams = Arrays.asList(businessId, knowledgeId);
                SQLUtil.execute(knSql, updateParams.toArray());
            }
            SQLUtil.execute(knSql, updateParams.toArray());
            log.info("向量同步成功，knowledgeId:{}，chunk count:{}，time:{}ms", knowledgeId, chunks.size(), (System.currentTimeMillis() - start));
            return success;
        }
        // Status 3 distinguishes a user stop from a failure (2), and updateDataSetVectorStatus
        // gives a different dataset state for each. The message is cut to 2000 characters.
        status = "2";
        if (userStop) {
            errorMsg = "用户中止";
            status = "3";
        }
        knSql = "update t_gai_cbi_knowledge set fstatus = ?,fmessage = ?,fmodifytime = ?,fbusinessid = ? where fid = ? ";
        updateParams = Arrays.asList(status, errorMsg.substring(0, Math.min(2000, errorMsg.length())), Timestamp.valueOf(updateTime), businessId, knowledgeId);
        SQLUtil.execute(knSql, updateParams.toArray());
        return false;
    }

    /**
     * Incremental save: each chunk gets up to three attempts, and the first chunk that still fails
     * stops the loop; chunks saved before it stay saved. The row's status is never changed here.
     * On full success only fsynctime moves to updateTime, so the next increment starts from this
     * run; on failure nothing is written.
     */
    private boolean vectorChunkByIncrement(List<Chunk> chunks, Long knowledgeId, LocalDateTime updateTime) {
        VDBVectorStoreService vectorService = VDBVectorStoreFactory.create(this.getEmbeddingModel());
        boolean success = true;
        int successCount = 0;
        for (Chunk chunk : chunks) {
            boolean chunkSuccess = false;
            for (int retry = 0; retry < 3 && !chunkSuccess; retry++) {
                try {
                    vectorService.save(chunk);
                    successCount += 1;
                    log.info("向量成功，chunk:{}，vector:{}，no vector:{}", JSONObject.toJSONString(chunk), successCount, chunks.size() - successCount);
                    chunkSuccess = true;
                } catch (Exception e) {
                    log.error("向量异常，chunk:{}，retry:{}", JSONObject.toJSONString(chunk), retry, e);
                }
            }
            if (!chunkSuccess) {
                success = false;
                break;
            }
        }
        if (success) {
            String knSql = "update t_gai_cbi_knowledge set fsynctime = ? where fid = ? ";
            List<Object> updateParams = Arrays.asList(Timestamp.valueOf(updateTime), knowledgeId);
            SQLUtil.execute(knSql, updateParams.toArray());
            log.info("增量向量同步成功，knowledgeId:{}，chunk count:{}", knowledgeId, chunks.size());
            return true;
        }
        return false;
    }

    /**
     * Rolls the statuses of all dimension rows for dataset sign up into t_gai_cbi_dataset and
     * t_gai_cbi_dataset_vector, under a per-dataset lock. Status 2 takes precedence, then 3, then
     * "no row still 0" gives 1, and otherwise nothing is written. For example, {1,1,0} writes
     * nothing, {1,3,0} writes 3 and {1,2,3} writes 2.
     */
    private void updateDataSetVectorStatus(String sign) {
        String lockKey = String.format("cbi_ds_vector_lock_%s", sign);
        DLock clock = null;
        boolean flag = false;
        try {
            clock = DLock.create(lockKey);
            // If the lock is busy, this call returns without writing, since another caller is
            // doing the same roll-up.
            flag = clock.tryLock(3 * 1000);
            if (!flag) {
                log.info("CBI-SearchService-updateDataSetVectorStatus 未获取到锁，lockKey:{}", lockKey);
                return;
            }
        } catch (Exception e) {
            DLock.forceUnlock(new String[]{lockKey});
            log.info("CBI-SearchService-updateDataSetVectorStatus获取锁失败，lockKey :" + lockKey, e);
            return;
        }
        try {
            LinkedHashMap<String, Object> filter = new LinkedHashMap<>();
            filter.put("fsign", sign);
            filter.put("ftype", VectorTypeEnum.dimension.name());
            List<Knowledge> list = this.queryKnowledge(filter);
            if (null == list || list.isEmpty()) {
                return;
            }
            Map<Integer, List<Knowledge>> statusMap = list.stream().collect(Collectors.groupingBy(Knowledge::getStatus));

            String sql = null, sql2 = null;
            List<Object> params = new ArrayList<>(16), params2 = new ArrayList<>(16);
            if (statusMap.containsKey(2)) {
                // The distinct non-empty messages of the failed rows are joined with newlines and
                // cut to 2000 characters for both tables.
                String errorMsg = statusMap.get(2).stream().map(Knowledge::getMessage).filter(StringUtils::isNotEmpty).distinct().collect(Collectors.joining("\n"));
                sql = "update t_gai_cbi_dataset set fstatus = '2',fmessage = ?,fmodifytime = ? where fid = ? ";
                params.add(errorMsg.substring(0, Math.min(2000, errorMsg.length())));
                // Only vector rows still in 0 or 3 are updated, so rows already marked 1 or 2 keep
                // their state.
                sql2 = "update t_gai_cbi_dataset_vector set fstatus = '2',fmessage = ?,fmodifytime = ? where fdatasetid = ? and fstatus in ('0','3') ";
                params2.add(errorMsg.substring(0, Math.min(2000, errorMsg.length())));
            } else if (statusMap.containsKey(3)) {
                sql = "update t_gai_cbi_dataset set fstatus = '3',fmodifytime = ? where fid = ? ";
                sql2 = "update t_gai_cbi_dataset_vector set fstatus = '3',fmessage = ' ',fmodifytime = ? where fdatasetid = ? and fstatus in ('0','3') ";
            } else if (!statusMap.containsKey(0)) {
                sql = "update t_gai_cbi_dataset set fstatus = '1',fmessage = ' ',fmodifytime = ? where fid = ? ";
                sql2 = "update t_gai_cbi_dataset_vector set fstatus = '1',fmodifytime = ? where fdatasetid = ? and fstatus in ('0','3') ";
            }
            // The time and id are appended after any message, so the parameter order matches each
            // statement's placeholders.
            params.add(Timestamp.valueOf(LocalDateTime.now()));
            params.add(Long.parseLong(sign));
            // sql stays null while any row is still 0 and none is 2 or 3, so the dataset keeps its
            // current status until the last row finishes.
            if (null != sql) {
                SQLUtil.execute(sql, params.toArray());
            }
            if (null != sql2) {
                // params2 is filled separately so each statement gets exactly its own parameters.
                params2.add(Timestamp.valueOf(LocalDateTime.now()));
                params2.add(Long.parseLong(sign));
                SQLUtil.execute(sql2, params2.toArray());
            }
        } finally {
            if (clock != null && flag) {
                try {
                    clock.unlock();
                } catch (Exception e) {
                    DLock.forceUnlock(new String[]{lockKey});
                }
            }
        }

    }

    /**
     * Queues incrementVector on a worker thread. Unlike asyncSaveVector it sets no "vector_ing"
     * marker, and the incremental loop does not check one.
     */
    public void asyncIncrementVector(Long knowledgeId) {
        CBIThreadUtils.execute(() -> {
            this.incrementVector(knowledgeId);
        });
    }

    /**
     * Incremental update only for dimension rows that are already in status 1. It shares
     * saveVector's lock key, so it cannot overlap a rebuild of the same row. It returns false for
     * other types, a busy lock or no changes.
     */
    public boolean incrementVector(Long knowledgeId) {
        Knowledge knowledge = this.queryKnowledgeById(knowledgeId);
        if (null == knowledge) {
            return false;
        }
        int status = knowledge.getStatus();
        if (1 != status) {
            return false;
        }
        String lockKey = String.format("cbi_vector_lock_%s", knowledgeId);
        DLock clock = null;
        boolean flag = false;
        try {
            clock = DLock.create(lockKey);
            flag = clock.tryLock(3 * 1000);
            if (!flag) {
                log.info("CBI-SearchService-saveVector 未获取到锁，lockKey:{}", lockKey);
                return false;
            }
        } catch (Exception e) {
            DLock.forceUnlock(new String[]{lockKey});
            log.info("CBI-SearchService-saveVector获取锁失败，lockKey :" + lockKey, e);
            return false;
        }
        try {
            // String.valueOf turns a null type into "null", which matches no enum name, so such a
            // row returns false.
            String type = String.valueOf(knowledge.getType());
            if (!VectorTypeEnum.dimension.name().equals(type)) {
                return false;
            }
            return this.incrementVectorByDimension(knowledge);
        } finally {
            if (clock != null && flag) {
                try {
                    clock.unlock();
                } catch (Exception e) {
                    DLock.forceUnlock(new String[]{lockKey});
                }
            }
        }
    }

    /**
     * Asks the handler for values changed since the row's sync time and builds chunks the same way
     * as the full dimension path. It then saves them one by one and, on success, moves the sync
     * time forward. The thread-local map is cleared in finally.
     */
    private Boolean incrementVectorByDimension(Knowledge knowledge) {
        LocalDateTime now = LocalDateTime.now();
        log.info("增量保存维度值去向量库，knowledge:{}", knowledge.getId());
        Long knId = knowledge.getId();
        String sign = knowledge.getSign();
        knowledge.getSourceType();
        String fieldCode = knowledge.getFieldCode();

        String tableName = this.queryTableNameByDatasetId(sign);
        if (null == tableName) {
            return false;
        }
        SearchEngineHandler handler = SearchEngineFactroy.getHandlerBySourceType(sign);
        if (null == handler) {
            log.error("SearchEngineHandler执行引擎未找到，knowledge:{}", knowledge.getId());
            return false;
        }
        ORMService ormService = (ORMService) ServiceFactory.getService("ORMService");
        DataSetDTO dataSet = ormService.getDataSet(Long.parseLong(sign));
        handler.setThreadLocalMap("knowledge", knowledge);
        handler.setThreadLocalMap("dataSet", dataSet);
        try {
            // The row's stored sync time is the lower bound; vectorChunkByIncrement advances it
            // only when every chunk is saved.
            FieldDataVO fieldDataVO = handler.queryIncrementFieldDatas(knowledge.getSyncTime(), tableName, fieldCode);
            List<Map<String, Object>> dimensionValues = fieldDataVO.getValues();
            // No changed values returns false and leaves the sync time unchanged.
            if (CollectionUtils.isEmpty(dimensionValues)) {
                return false;
            }

            List<Chunk> chunks = dimensionValues.stream().map(dimensionValue -> {
                String value = (String) dimensionValue.get(fieldCode);
                if (StringUtils.isEmpty(value)) {
                    return null;
                }
                String id;
                if (null != dimensionValue.get("fid")) {
                    id = String.valueOf(dimensionValue.get("fid"));
                } else {
                    // Falls back to the MD5 of the value, as the full path does, so an unchanged
                    // value without fid gets the same chunk id in both paths.
                    id = Optional.ofNullable(value).map(DigestUtils::md5Hex).orElse(null);
                }
                Chunk chunk = new Chunk();
                chunk.setEntityId(String.format("ds_%s", sign));
                chunk.setId(this.getChunkId(VectorTypeEnum.dimension, knId, id));
                chunk.setBusinessId(id);
                chunk.setKnowledgeId(knId);
                chunk.setContent(value);
                return chunk;
            }).filter(Objects::nonNull).collect(Collectors.toList());
            chunks = handler.saveVectorIng(chunks);
            //向量同步
            return this.vectorChunkByIncrement(chunks, knId, now);
        } finally {
            handler.destoryThreadLocalMap();
        }
    }

    /**
     * Runs incrementVector for every ready ODS dimension row of the given ODS dataset. The count
     * includes every call that did not throw, whatever it returned. For example, three rows where
     * one returns false still count 3.
     */
    public int batchIncrementVector(Long odsId) {
        LinkedHashMap<String, Object> filter = new LinkedHashMap<>();
        filter.put("ftype", VectorTypeEnum.dimension.name());
        // Both fsourcetype and fstatus go through queryKnowledge's comma-split IN clause.
        filter.put("fsourcetype", SourceTypeEnum.ODS_SOURCE.getValue());
        filter.put("fsign", odsId);
        filter.put("fstatus", "1");
        List<Knowledge> knowledges = this.queryKnowledge(filter);
        if (CollectionUtils.isEmpty(knowledges)) {
            return 0;
        }
        int count = 0;
        for (Knowledge knowledge : knowledges) {
            try {
                this.incrementVector(knowledge.getId());
                count += 1;
            } catch (Exception e) {
                log.error("增量更新维度失败，knowledge:{}", knowledge.getId(), e);
            }
        }
        return count;
    }

    /**
     * Stops running dimension syncs by removing the "vector_ing" marker of every dimension row for
     * this source and dataset. Running loops notice this before their next chunk and record status
     * 3; no database row is changed here. It returns false when no row matches.
     */
    public boolean stopVectorByDimension(String sourceType, String sign) {
        LinkedHashMap<String, Object> filter = new LinkedHashMap<>();
        filter.put("ftype", VectorTypeEnum.dimension.name());
        filter.put("fsign", sign);
        filter.put("fsourcetype", sourceType);
        List<Knowledge> knowledges = this.queryKnowledge(filter);
        if (CollectionUtils.isEmpty(knowledges)) {
            log.info("无进行中的向量知识，sourceType:{}，sign:{}", sourceType, sign);
            return false;
        }
        knowledges.forEach(knowledge -> {
            String id = String.valueOf(knowledge.getId());
            CacheUtils.remove("vector_ing", id);
        });
        return true;
    }

    /**
     * Creates a knowledge row and starts its first build. The embedding configuration is checked
     * first: if none is configured, a dimension dataset is marked failed and the exception is
     * rethrown. It returns false for empty inputs, an existing row, an unknown type, or a
     * dimension without source type or field code.
     */
    public boolean insertKnowledge(String type, String sourceType, String sign, String fieldCode) {
        if (StringUtils.isEmpty(sign) || StringUtils.isEmpty(type)) {
            return false;
        }
        try {
            this.getEmbeddingModel();
        } catch (KDBizException e) {
            if (CBIErrorEnum.NO_EMBEDDING_ERROR.getErrorCode().equals(e.getErrorCode().getCode())) {
                //更新数据集向量化状态为失败
                updateDataSetStatusToFail(type, sign);
            }
            throw e;
        }
        String sql = null;
        List<Object> params = new ArrayList<>(16);
        // The id is generated before the duplicate check and is simply discarded if the row
        // exists.
        long id = ID.genLongId();
        params.add(id);
        // Duplicate check on the same key as queryKnowledgeByType: type and sign, plus source type
        // and field code for dimensions.
        if (this.checkKnowledgeExsit(type, sourceType, sign, fieldCode)) {
            log.info("知识库映射表已存在");
            return false;
        }
        String entityId = null;
        log.info("插入知识库映射表，type:{},sourceType:{},sign:{},fieldCode:{}", type, sourceType, sign, fieldCode);
        if (type.equals(VectorTypeEnum.metric.name())) {
            // fstatus is not in the insert, so the row starts with the column's default status.
            sql = "INSERT INTO t_gai_cbi_knowledge (fid, fknowledge, ftype, fsign) VALUES(?, ?, ?, ?)";
            entityId = String.format("topic_%s", sign);

            params.add(entityId);
            params.add(type);
            params.add(sign);
        } else if (type.equals(VectorTypeEnum.dimension.name())) {
            if (StringUtils.isEmpty(sourceType) || StringUtils.isEmpty(fieldCode)) {
                return false;
            }
            sql = "INSERT INTO t_gai_cbi_knowledge (fid, fknowledge, ftype, fsourcetype, fsign, ffieldcode) VALUES(?, ?, ?, ?, ?, ?)";

            entityId = String.format("ds_%s", sign);
            params.add(entityId);
            params.add(type);
            params.add(sourceType);
            params.add(sign);
            params.add(fieldCode);
        } else if (type.equals(VectorTypeEnum.business.name())) {
            sql = "INSERT INTO t_gai_cbi_knowledge (fid, fknowledge, ftype, fsign) VALUES(?, ?, ?, ?)";
            entityId = String.format("topic_%s", sign);
            params.add(entityId);
            params.add(type);
            params.add(sign);
        } else if (type.equals(VectorTypeEnum.caseSet.name())) {
            sql = "INSERT INTO t_gai_cbi_knowledge (fid, fknowledge, ftype, fsign) VALUES(?, ?, ?, ?)";
            entityId = String.format("topic_%s", sign);
            params.add(entityId);
            params.add(type);
            params.add(sign);
        } else if (type.equals(VectorTypeEnum.showConfig.name())) {
            sql = "INSERT INTO t_gai_cbi_knowledge (fid, fknowledge, ftype, fsign) VALUES(?, ?, ?, ?)";
            entityId = String.format("topic_%s", sign);
            params.add(entityId);
            params.add(type);
            params.add(sign);
        } else {
            return false;
        }
        boolean result = SQLUtil.execute(sql, params.toArray());
        if (result) {
            log.info("插入知识库映射表成功，id:{}", id);
            // Removing the entity id lets a later deleteKnowledge drop this collection again,
            // after this insert has used it.
            DROP_ENTITYID.remove(entityId);
            // Called with sync false, so saveVector skips the rebuild only if the row already
            // reads status 1.
            this.asyncSaveVector(id, false);
        }
        return result;
    }

    /**
     * Finds the row by type and key, stops any running sync by removing its marker, removes its
     * vectors, then deletes the row. It returns false when no row is found or when any step
     * throws; a throw leaves the row in place.
     */
    public boolean deleteKnowledge(String type, String sourceType, String sign, String fieldCode, boolean delDb) {
        if (StringUtils.isEmpty(sign) || StringUtils.isEmpty(type)) {
            return false;
        }
        Knowledge knowledge = null;
        Long knowledgeId = null;
        String entityId = null;

        //查询知识库id
        if (type.equals(VectorTypeEnum.metric.name())) {
            knowledge = this.queryKnowledgeByTopicId(sign, VectorTypeEnum.metric);
            if (null == knowledge) {
                return false;
            }
            knowledgeId = Long.parseLong(String.valueOf(knowledge.getId()));
            entityId = String.format("topic_%s", sign);
        } else if (type.equals(VectorTypeEnum.dimension.name())) {
            knowledge = this.queryKnowledgeByDimension(sourceType, sign, fieldCode);
            if (null == knowledge) {
                return false;
            }
            knowledgeId = Long.parseLong(String.valueOf(knowledge.getId()));
            entityId = String.format("ds_%s", sign);
        } else if (type.equals(VectorTypeEnum.business.name())) {
            knowledge = this.queryKnowledgeByTopicId(sign, VectorTypeEnum.business);
            if (null == knowledge) {
                return false;
            }
            knowledgeId = Long.parseLong(String.valueOf(knowledge.getId()));
            entityId = String.format("topic_%s", sign);
        } else if (type.equals(VectorTypeEnum.caseSet.name())) {
            knowledge = this.queryKnowledgeByTopicId(sign, VectorTypeEnum.caseSet);
            if (null == knowledge) {
                return false;
            }
            knowledgeId = Long.parseLong(String.valueOf(knowledge.getId()));
            entityId = String.format("topic_%s", sign);
        } else if (type.equals(VectorTypeEnum.showConfig.name())) {
            knowledge = this.queryKnowledgeByTopicId(sign, VectorTypeEnum.showConfig);
            if (null == knowledge) {
                return false;
            }
            knowledgeId = Long.parseLong(String.valueOf(knowledge.getId()));
            entityId = String.format("topic_%s", sign);
        }
        try {
            if (StringUtils.isNotEmpty(entityId)) {
                //清除同步缓存
                CacheUtils.remove("vector_ing", String.valueOf(knowledgeId));
                // The four topic types share the collection "topic_<sign>", so dropping it removes
                // the vectors of every topic knowledge type. Deleting by knowledge id removes only
                // this row's vectors. DROP_ENTITYID makes the drop happen once per entity per JVM.
                if (type.equals(VectorTypeEnum.dimension.name()) || !delDb) {// 维度删除要根据id删除
                    long count = VDBVectorStoreFactory.create(this.getEmbeddingModel()).deleteByFilter(entityId, Collections.singletonList(knowledgeId));
                    log.info("删除向量库成功，knowledge:{}，delete count:{}", Optional.ofNullable(knowledge).map(Knowledge::getId).orElse(null), count);
                } else {
                    if (DROP_ENTITYID.add(entityId)) {
                        VDBVectorStoreFactory.create(this.getEmbeddingModel()).dropCollection(entityId);
                        log.info("删除向量库成功，knowledge:{}", Optional.ofNullable(knowledge).map(Knowledge::getId).orElse(null));
                    } else {
                        log.info("已删除向量库，跳过，knowledge:{}", Optional.ofNullable(knowledge).map(Knowledge::getId).orElse(null));
                    }
                }
            }
            // The row goes only after the vectors are removed; if vector removal throws, the row
            // remains and the call returns false.
            SQLUtil.execute("delete from t_gai_cbi_knowledge where fid = ?", Collections.singletonList(knowledgeId).toArray());
            log.info("删除映射表成功");
            return true;
        } catch (Exception e) {
            log.error("删除指标库异常，knowledge:{}", Optional.ofNullable(knowledge).map(Knowledge::getId).orElse(null), e);
        }
        return false;
    }

    /**
     * Rebuilds an existing row or creates one, then queues saveVector with the given sync flag. A
     * row that is not ready is first reset to status 0. A ready row keeps status 1, so with sync
     * false saveVector only refreshes dimension dataset status. Only metric and dimension rows can
     * be created here.
     */
    public boolean retryKnowledge(String type, String sourceType, String sign, String fieldCode, boolean sync) {
        if (StringUtils.isEmpty(sign) || StringUtils.isEmpty(type)) {
            return false;
        }
        try {
            // Same embedding-configuration check as insertKnowledge: if none is configured, a
            // dimension dataset is marked failed before the exception is rethrown.
            this.getEmbeddingModel();
        } catch (KDBizException e) {
            //更新数据集向量化状态为失败
            if (CBIErrorEnum.NO_EMBEDDING_ERROR.getErrorCode().equals(e.getErrorCode().getCode())) {
                updateDataSetStatusToFail(type, sign);
            }
            throw e;
        }
        String sql = null;
        List<Object> params = new ArrayList<>();
        Knowledge knowledge = queryKnowledgeByType(type, sourceType, sign, fieldCode);
        Long id;
        if (null != knowledge) {
            id = knowledge.getId();
            if (1 != knowledge.getStatus()) {
                sql = "UPDATE t_gai_cbi_knowledge set fstatus = 0,fmessage = ' ' where fid = ?";
                SQLUtil.execute(sql, Collections.singletonList(id).toArray());
            }
        } else {
            id = ID.genLongId();

            params.add(id);
            log.info("插入知识库映射表，type:{},sourceType:{},sign:{},fieldCode:{}", type, sourceType, sign, fieldCode);

            // Only metric and dimension rows can be created here; other types without an existing
            // row return false.
            if (type.equals(VectorTypeEnum.metric.name())) {
                sql = "INSERT INTO t_gai_cbi_knowledge (fid, fknowledge, ftype, fsign) VALUES(?, ?, ?, ?)";

                params.add(String.format("topic_%s", sign));
                params.add(type);
                params.add(sign);
            } else if (type.equals(VectorTypeEnum.dimension.name())) {
                if (StringUtils.isEmpty(sourceType) || StringUtils.isEmpty(fieldCode)) {
                    return false;
                }
                sql = "INSERT INTO t_gai_cbi_knowledge (fid, fknowledge, ftype, fsourcetype, fsign, ffieldcode) VALUES(?, ?, ?, ?, ?, ?)";

                params.add(String.format("ds_%s", sign));
                params.add(type);
                params.add(sourceType);
                params.add(sign);
                params.add(fieldCode);
            } else {
                return false;
            }
            SQLUtil.execute(sql, params.toArray());
        }
        this.asyncSaveVector(id, sync);
        return true;
    }

    /**
     * Deletes every knowledge row with this source type and sign, of any type, clearing each row's
     * marker first. It then drops the "ds_<sign>" collection. A failure on one row is logged and
     * the loop moves on, and a failed drop is logged without throwing.
     */
    public void batchDeleteKnowledgeByDataSet(String sourceType, String sign) {
        LinkedHashMap<String, Object> knowfilter = new LinkedHashMap<>();
        knowfilter.put("fsourcetype", sourceType);
        knowfilter.put("fsign", sign);

        List<Knowledge> knowledges = this.queryKnowledge(knowfilter);
        for (Knowledge knowledge : knowledges) {
            try {
                Long knowledgeId = Long.parseLong(String.valueOf(knowledge.getId()));
                //删除缓存，同步任务结束拦截
                CacheUtils.remove("vector_ing", String.valueOf(knowledgeId));
                SQLUtil.execute("delete from t_gai_cbi_knowledge where fid = ?", Collections.singletonList(knowledgeId).toArray());
                log.info("删除映射表成功");
            } catch (Exception e) {
                log.error("删除指标库异常，knowledge:{}", knowledge, e);
            }
        }

        try {
            String entityId = String.format("ds_%s", sign);
            VDBVectorStoreFactory.create(this.getEmbeddingModel()).dropCollection(entityId);
            log.info("删除向量库成功，entityId:{}", JSONObject.toJSONString(entityId));
        } catch (Exception e) {
            log.error("删除向量库失败，sign:{}", sign, e);
        }
    }


    /**
     * The selected columns, which are also the keys of each result map read by Knowledge.convert,
     * so the order must stay aligned with the select list built from it.
     */
    private static List<String> KN_FIELDS = Arrays.asList("fid", "fknowledge", "fstatus", "ftype", "fsourcetype",
            "fsign", "ffieldcode", "fcreatetime", "fmodifytime", "fsynctime", "fmessage", "fbusinessid");

    /**
     * Looks up a topic's knowledge row by topic id in fsign and by type; there is at most one row
     * in practice, and queryKnowledgeOne takes the first.
     */
    public Knowledge queryKnowledgeByTopicId(String topicId, VectorTypeEnum vectorType) {
        LinkedHashMap<String, Object> filter = new LinkedHashMap<>();
        filter.put("fsign", topicId);
        filter.put("ftype", vectorType.name());
        return this.queryKnowledgeOne(filter);
    }

    /**
     * A dimension row is identified by dataset, source type and field code together.
     */
    public Knowledge queryKnowledgeByDimension(String sourceType, String sign, String fieldCode) {
        LinkedHashMap<String, Object> filter = new LinkedHashMap<>();
        filter.put("fsign", sign);
        filter.put("ftype", VectorTypeEnum.dimension.name());
        filter.put("fsourcetype", sourceType);
        filter.put("ffieldcode", fieldCode);
        return this.queryKnowledgeOne(filter);
    }

    public Knowledge queryKnowledgeById(Long id) {
        LinkedHashMap<String, Object> filter = new LinkedHashMap<>();
        filter.put("fid", id);
        return this.queryKnowledgeOne(filter);
    }

    /**
     * status may list several values separated by commas. For example, "0,3" becomes fstatus in
     * (?,?).
     */
    public List<Knowledge> queryKnowledgeByTypeAndStatus(String type, String status) {
        LinkedHashMap<String, Object> filter = new LinkedHashMap<>();
        filter.put("ftype", type);
        filter.put("fstatus", status);
        return this.queryKnowledge(filter);
    }

    /**
     * Returns the first row or null. There is no ORDER BY, so with several matches the row
     * returned depends on the database.
     */
    public Knowledge queryKnowledgeOne(LinkedHashMap<String, Object> filter) {
        List<Knowledge> result = this.queryKnowledge(filter);
        return CollectionUtils.isNotEmpty(result) ? result.get(0) : null;
    }

    public List<Knowledge> queryKnowledge(LinkedHashMap<String, Object> filter) {
        return this.queryKnowledge(filter, true);
    }

    /**
     * Builds the WHERE clause in the map's insertion order and skips null values. Keys go into the
     * SQL text as they are, so only column names belong there; values are bound as parameters. For
     * example, {fsign:"42", ftype:"metric", fstatus:"1,2"} gives "fsign = ? and ftype = ? and
     * fstatus in (?,?)" with ["42","metric","1","2"].
     */
    public List<Knowledge> queryKnowledge(LinkedHashMap<String, Object> filter, boolean error) {
        StringBuilder sql = new StringBuilder();
        sql.append(String.format(" select %s from t_gai_cbi_knowledge ", KN_FIELDS.stream().collect(Collectors.joining(","))));
        sql.append(" where ");
        List<Object> params = new ArrayList<>();
        AtomicInteger i = new AtomicInteger(0);
        // The counter is an AtomicInteger because the lambda cannot reassign a local; it decides
        // where " and " is needed.
        filter.forEach((k, v) -> {
            if (null == v) {
                return;
            }
            if (i.incrementAndGet() > 1) {
                sql.append(" and ");
            }
            if ("fstatus".equals(k) || "fsourcetype".equals(k)) {
                String[] vs = String.valueOf(v).split(",");
                String p = Arrays.stream(vs).map(s -> {
                    params.add(s);
                    return "?";
                }).collect(Collectors.joining(","));
                sql.append(String.format(" %s in (%s) ", k, p));
            } else {
                sql.append(String.format(" %s = ? ", k));
                params.add(v);
            }
        });
        List<Map<String, Object>> result = SQLUtil.queryData(sql.toString(), KN_FIELDS, params.toArray());
        if (CollectionUtils.isEmpty(result)) {
            // error only controls logging; callers always get an empty list when nothing matches.
            if (error) {
                log.error("未找到映射表数据，invoke sql:{},param:{}", sql, JSONObject.toJSONString(params));
            }
            return Collections.emptyList();
        }
        return result.stream().map(Knowledge::convert).collect(Collectors.toList());
    }

    /**
     * Same key as checkKnowledgeExsit, but returns the row so retryKnowledge can reuse its id.
     */
    private Knowledge queryKnowledgeByType(String type, String sourceType, String sign, String fieldCode) {
        LinkedHashMap<String, Object> filter = new LinkedHashMap<>();
        filter.put("ftype", type);
        if (type.equals(VectorTypeEnum.dimension.name())) {
            filter.put("fsign", sign);
            filter.put("fsourcetype", sourceType);
            filter.put("ffieldcode", fieldCode);
        } else {
            filter.put("fsign", sign);
        }
        return this.queryKnowledgeOne(filter);
    }

    /**
     * Queries with error = false because a missing row is the normal case here and should not be
     * logged as an error.
     */
    private boolean checkKnowledgeExsit(String type, String sourceType, String sign, String fieldCode) {
        LinkedHashMap<String, Object> filter = new LinkedHashMap<>();
        filter.put("ftype", type);
        if (type.equals(VectorTypeEnum.dimension.name())) {
            filter.put("fsign", sign);
            filter.put("fsourcetype", sourceType);
            filter.put("ffieldcode", fieldCode);
        } else {
            filter.put("fsign", sign);
        }
        List<Knowledge> result = this.queryKnowledge(filter, false);
        if (CollectionUtils.isEmpty(result)) {
            return false;
        }
        return true;
    }


    /**
     * The configured index-service value names the model. For CHATBI_EMBEDDING a positive
     * "dimension" from the same configuration is applied to it. A missing configuration throws
     * NO_EMBEDDING_ERROR, which insertKnowledge and retryKnowledge catch to mark dimension
     * datasets failed.
     */
    public EmbeddingModel getEmbeddingModel() {
        String embedding = this.queryCacheValue(INDEXSERVICE);
        if (StringUtils.isNotEmpty(embedding)) {
            EmbeddingModel embeddingModel = EmbeddingModel.valueOf(embedding);
            if (EmbeddingModel.CHATBI_EMBEDDING == embeddingModel) {
                // Config values are stored as strings, and fastjson's getInteger converts them.
                // For example, "768" gives 768.
                Integer dimension = this.queryCahceObject().getInteger("dimension");
                if (null != dimension && dimension > 0) {
                    embeddingModel.setDimension(dimension);
                }
            }
            return embeddingModel;
        }
        throw new KDBizException(CbiExceptionUtil.buildErr(CBIErrorEnum.NO_EMBEDDING_ERROR));
    }

    public String queryCacheValue(String key) {
        JSONObject jsonObject = queryCahceObject();
        // null means no gai_cbi_config record exists.
        if (jsonObject == null) { return null;}
        return jsonObject.getString(key);
    }

    /**
     * Reads the cached config JSON and, on a miss, loads a gai_cbi_config record without
     * filtering. The non-empty CONFIGS fields are copied and cached under expiry 1800 only when at
     * least one is present. The result is null with no record, and an empty object (not cached, so
     * reloaded next call) when every field is empty.
     */
    public JSONObject queryCahceObject() {
        JSONObject jsonObject = new JSONObject();
        String json = CacheUtils.get(CACHEKEY, INDEXSERVICE);
        if (StringUtils.isEmpty(json)) {
            DynamicObject config = BusinessDataServiceHelper.loadSingle("gai_cbi_config", new QFilter[0]);
            if (ObjectUtils.isEmpty(config)) {
                return null;
            }
            for (String k : CONFIGS) {
                String v = config.getString(k);
                if (StringUtils.isNotEmpty(v)) {
                    jsonObject.put(k, v);
                }
            }
            if (!jsonObject.isEmpty()) {
                CacheUtils.set(CACHEKEY, INDEXSERVICE, jsonObject.toJSONString(), 1800);
            }
        } else {
            jsonObject = JSONObject.parseObject(json);
        }
        return jsonObject;
    }

    /**
     * Chunk id = type, knowledge id and business id joined by underscores. For example, (metric,
     * 7, "15") gives "metric_7_15".
     */
    private String getChunkId(VectorTypeEnum vectorType, Long knId, String id) {
        return String.format("%s_%s_%s", vectorType.name(), knId, id);
    }

    /**
     * Despite the parameter name, callers pass the dataset id (the knowledge sign); it must be
     * numeric. Returns the dataset's "tablename", or null when no dataset row matches.
     */
    public String queryTableNameByDatasetId(String dataSourceId) {
        List<QFilter> odsQFilters = new ArrayList<>();
        odsQFilters.add(new QFilter("id", "=", Long.parseLong(dataSourceId)));
        DynamicObject odsDynamicObject = ORMUtil.queryOne("gai_cbi_dataset", "tablename", odsQFilters, false);
        if (null == odsDynamicObject) {
            return null;
        }
        return odsDynamicObject.getString("tablename");
    }

    /**
     * Builds case-set chunks from the topic loaded with its last flag set to true. Each chunk's
     * content is only the "question" text, and items without one are skipped. Chunk ids are
     * "caseSet_<knId>_<id>".
     */
    private Boolean saveVectorByCaseSet(Knowledge knowledge) {
        LocalDateTime now = LocalDateTime.now();
        Long knId = knowledge.getId();
        String sign = knowledge.getSign();
        String type = knowledge.getType();

        TopicService topicService = (TopicService) ServiceFactory.getService("TopicService");
        List<QFilter> qFilters = Collections.singletonList(new QFilter("id", "=", Long.parseLong(sign)));
        TopicVO topicVO = topicService.queryTopic(sign, null, false, false, false, qFilters, true);
        if (null == topicVO) {
            log.info("saveVectorByCaseSet 未找到主题");
            return false;
        }
        log.info("saveVectorByCaseSet保存案例集去向量库，knowledge:{}", knowledge.getId());
        List<Map<String, Object>> caseSets = Optional.ofNullable(topicVO.getCaseSets()).orElseGet(() -> Collections.emptyList());
        List<Chunk> chunks = new ArrayList<>();
        chunks.addAll(caseSets.stream().map(b -> {
            List<String> contents = new ArrayList<>();
            if ( null != b.get("question") && StringUtils.isNotEmpty(String.valueOf(b.get("question")))) {
                contents.add(String.valueOf(b.get("question")));
            }
            String content = contents.stream().filter(StringUtils::isNotEmpty).collect(Collectors.joining(","));
            if (StringUtils.isEmpty(content)) {
                return null;
            }
            Chunk chunk = new Chunk();
            chunk.setEntityId(String.format("topic_%s", sign));
            chunk.setId(this.getChunkId(VectorTypeEnum.caseSet, knId, String.valueOf(b.get("id"))));
            chunk.setBusinessId(String.valueOf(b.get("id")));
            chunk.setKnowledgeId(knId);
            chunk.setContent(content);
            return chunk;
        }).filter(Objects::nonNull).collect(Collectors.toList()));

        return this.vectorChunk(type, chunks, knId, now);

    }

    /**
     * Searches case sets and returns the question as the name and "expectedsql" from extendContent
     * as the value. Any exception during the search or mapping is logged and gives an empty list
     * instead of propagating.
     */
    public List<KnowledgeVO> searchCaseSet(SearchParamVO searchParamVO) {
        Knowledge knowledge = this.queryKnowledgeByTopicId(searchParamVO.getTopicId(), VectorTypeEnum.caseSet);
        if (null != knowledge && 1 == knowledge.getStatus()) {
            TopicService topicService = (TopicService) ServiceFactory.getService("TopicService");
            TopicVO topicVO = topicService.queryTopic(searchParamVO.getTopicId(), false, false, true);
            if (null == topicVO) {
                return Collections.emptyList();
            }
            try {
                CBIConstant.TOPIC_THREADLOCAL.set(topicVO);
                Long knId = knowledge.getId();
                long startTime = System.currentTimeMillis();
                String entityId = String.format("topic_%s", topicVO.getId());
                List<VectorResult> vectorResults = this.search(Collections.singletonList(entityId), Collections.singletonList(knId), searchParamVO);
                long duration = System.currentTimeMillis() - startTime;
                log.info("SearchService.searchCaseSet embedding and search using {} in {}ms", duration);
                if (CollectionUtils.isEmpty(vectorResults)) {
                    return Collections.emptyList();
                }
                return vectorResults.stream().map(v -> {
                    Chunk chunk = v.getChunk();
                    JSONObject extendContent = JSONObject.parseObject(chunk.getExtendContent());

                    if (StringUtils.isEmpty(chunk.getExtendContent())) {
                        log.error("SearchService.searchCaseSet extendContent is null chunk:{}", JSONObject.toJSONString(chunk));
                        return null;
                    }
                    KnowledgeVO vo = new KnowledgeVO();
                    vo.setName(extendContent.getString("question"));
                    vo.setValue(extendContent.getString("expectedsql"));
                    vo.setScore(v.getScore());
                    vo.setSimilarityType(v.getSimilarityType());
                    return vo;
                }).filter(Objects::nonNull).collect(Collectors.toList());
            } catch (Exception e) {
                log.error("SearchService.searchCaseSet error", e);
            } finally {
                CBIConstant.TOPIC_THREADLOCAL.remove();
            }
            return Collections.emptyList();
        }
        return Collections.emptyList();
    }

    /**
     * Builds show-config chunks from the topic loaded with its fifth flag set to true. Each
     * chunk's content is the config name, and nameless configs are skipped. Chunk ids are
     * "showConfig_<knId>_<id>".
     */
    private Boolean saveVectorByShowConfig(Knowledge knowledge) {
        LocalDateTime now = LocalDateTime.now();
        Long knId = knowledge.getId();
        String sign = knowledge.getSign();
        String type = knowledge.getType();

        TopicService topicService = (TopicService) ServiceFactory.getService("TopicService");
        List<QFilter> qFilters = Collections.singletonList(new QFilter("id", "=", Long.parseLong(sign)));
        TopicVO topicVO = topicService.queryTopic(sign, null, false, false, true, qFilters, false);
        if (null == topicVO) {
            log.info("saveVectorByShowConfig 未找到主题");
            return false;
        }
        log.info("saveVectorByShowConfig保存推荐问题去向量库，knowledge:{}", knowledge.getId());
        List<ShowConfigVO> showConfigs = Optional.ofNullable(topicVO.getShowConfigs()).orElseGet(() -> Collections.emptyList());
        List<Chunk> chunks = new ArrayList<>();
        chunks.addAll(showConfigs.stream().map(b -> {
            List<String> contents = new ArrayList<>();
            if (null != b.getName() && StringUtils.isNotEmpty(String.valueOf(b.getName()))) {
                contents.add(String.valueOf(b.getName()));
            }
            String content = contents.stream().filter(StringUtils::isNotEmpty).collect(Collectors.joining(","));
            if (StringUtils.isEmpty(content)) {
                return null;
            }
            Chunk chunk = new Chunk();
            chunk.setEntityId(String.format("topic_%s", sign));
            chunk.setId(this.getChunkId(VectorTypeEnum.showConfig, knId, String.valueOf(b.getId())));
            chunk.setBusinessId(String.valueOf(b.getId()));
            chunk.setKnowledgeId(knId);
            chunk.setContent(content);
            return chunk;
        }).filter(Objects::nonNull).collect(Collectors.toList()));

        return this.vectorChunk(type, chunks, knId, now);
    }

    /**
     * Searches show configs. Name and value are both the stored chunk content, so extendContent is
     * not needed. Exceptions are logged and give an empty list.
     */
    public List<KnowledgeVO> searchShowConfig(SearchParamVO searchParamVO) {
        Knowledge knowledge = this.queryKnowledgeByTopicId(searchParamVO.getTopicId(), VectorTypeEnum.showConfig);
        if (null != knowledge && 1 == knowledge.getStatus()) {
            TopicService topicService = (TopicService) ServiceFactory.getService("TopicService");
            TopicVO topicVO = topicService.queryTopic(searchParamVO.getTopicId(), null, false, false, true, null, false);
            if (null == topicVO) {
                return Collections.emptyList();
            }
            try {
                CBIConstant.TOPIC_THREADLOCAL.set(topicVO);
                Long knId = knowledge.getId();
                long startTime = System.currentTimeMillis();
                String entityId = String.format("topic_%s", topicVO.getId());
                List<VectorResult> vectorResults = this.search(Collections.singletonList(entityId), Collections.singletonList(knId), searchParamVO);
                long duration = System.currentTimeMillis() - startTime;
                log.info("SearchService.searchCaseSet embedding and search using {} in {}ms", duration);
                if (CollectionUtils.isEmpty(vectorResults)) {
                    return Collections.emptyList();
                }
                return vectorResults.stream().map(v -> {
                    Chunk chunk = v.getChunk();
                    KnowledgeVO vo = new KnowledgeVO();
                    vo.setName(chunk.getContent());
                    vo.setValue(chunk.getContent());
                    vo.setScore(v.getScore());
                    vo.setSimilarityType(v.getSimilarityType());
                    return vo;
                }).collect(Collectors.toList());
            } catch (Exception e) {
                log.error("SearchService.searchShowConfig error", e);
            } finally {
                CBIConstant.TOPIC_THREADLOCAL.remove();
            }
            return Collections.emptyList();
        }
        return Collections.emptyList();
    }

    /**
     * Used when no embedding model is configured. For a dimension sign it marks the dataset status
     * 2 with a fixed message, and marks only vector rows still at 0 the same way; other types are
     * left unchanged.
     */
    private static void updateDataSetStatusToFail(String type, String sign) {
        if (type.equals(VectorTypeEnum.dimension.name())) {
            List<Object> params = new ArrayList<>();
            String sql = "update t_gai_cbi_dataset set fstatus = '2',fmessage = ?,fmodifytime = ? where fid = ? ";
            params.add("向量服务未配置");
            params.add(Timestamp.valueOf(LocalDateTime.now()));
            params.add(Long.parseLong(sign));
            SQLUtil.execute(sql, params.toArray());
            String sql2 = "update t_gai_cbi_dataset_vector set fstatus = '2',fmessage = ?,fmodifytime = ? where fdatasetid = ? and fstatus = '0' ";
            // Both statements take message, time and id in the same order, so one parameter list
            // serves both.
            SQLUtil.execute(sql2, params.toArray());
        }
    }


    /**
     * Counts vectors in the dataset's "ds_<sign>" collection. Any error, including a missing
     * embedding configuration, is logged and returns 0, so 0 can mean either an empty collection
     * or a failed query.
     */
    public long count(String sign) {
        long count = 0;
        try {
            long startTime = System.currentTimeMillis();
            String entityId = String.format("ds_%s", sign);
            VDBVectorStoreService vectorService = VDBVectorStoreFactory.create(this.getEmbeddingModel());
            count = vectorService.count(entityId);
            long duration = System.currentTimeMillis() - startTime;
            log.info("SearchService.count result:{} using: {}ms", count, duration);
        } catch (Exception e) {
            log.error("查询向量化总数失败SearchService.count error", e);
        }
        return count;
    }

    // 检索向量
    private List<VectorResult> search(List<String> entityIds, List<Long> knowledgeIds,
                                      SearchParamVO searchParamVO) {
        // Embeds the query text with the configured model, then searches the given collections
        // restricted to the given knowledge ids with the caller's topK, search type and threshold.
        // The model is read on every call, so configuration changes apply to the next search.
        VDBVectorStoreService vectorService = VDBVectorStoreFactory.create(this.getEmbeddingModel());
        EmbeddingVector queryVector = vectorService.getEmbeddingService().embed(searchParamVO.getContent());
        return vectorService.search(entityIds, knowledgeIds, searchParamVO.getTopK(), queryVector, searchParamVO.getSearchType(), searchParamVO.getThreshold());
    }
}
