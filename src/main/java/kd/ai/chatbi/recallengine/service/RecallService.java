/*
 * Keeps per-index keyword dictionaries in relational tables and answers questions against them in
 * two ways. write replaces or patches the keywords of one index type and derives searchable terms
 * from keyword and alias. It then embeds the same rows into a vector collection named after index
 * and type, and records progress in the status table. search first finds exact hits by looking up
 * the question's n-grams among stored terms plus the bundled system dictionary. It then asks the
 * vector store for similar keywords, drops those already matched exactly, and groups both lists by
 * index type and value type.
 */
package kd.ai.chatbi.recallengine.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.ai.chatbi.common.enums.RecallIndexTypeEnum;
import kd.ai.chatbi.common.exception.CBIErrorEnum;
import kd.ai.chatbi.common.exception.CbiExceptionUtil;
import kd.ai.chatbi.recallengine.common.entity.MatchResultDTO;
import kd.ai.chatbi.recallengine.common.entity.RecallResultDTO;
import kd.ai.chatbi.recallengine.common.entity.RecallSearchDTO;
import kd.ai.chatbi.recallengine.common.entity.RecallWriteDTO;
import kd.ai.chatbi.recallengine.common.entity.SystemConfig;
import kd.ai.chatbi.recallengine.common.entity.TokenDTO;
import kd.ai.chatbi.recallengine.common.enums.OprationTypeEnum;
import kd.ai.chatbi.recallengine.common.utils.NGram;
import kd.ai.chatbi.recallengine.common.utils.RecallResourceLoader;
import kd.ai.chatbi.recallengine.vector.embedding.EmbeddingModel;
import kd.ai.chatbi.recallengine.vector.entity.Chunk;
import kd.ai.chatbi.recallengine.vector.entity.EmbeddingVector;
import kd.ai.chatbi.recallengine.vector.entity.VectorResult;
import kd.ai.chatbi.recallengine.vector.vdb.VDBClientWrapper;
import kd.ai.chatbi.recallengine.vector.vdb.VDBVectorStoreService;
import kd.ai.vdb.VDBManager;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 关键词召回引擎（微服务 ai/chatbi/RecallService）。
 * 关键词按 索引名/索引类型/值类型 存于 t_cbi_recall_keyword，关键词和同义词的词项存于 t_cbi_recall_term，
 * 索引类型的向量状态存于 t_cbi_recall_index（0 向量化中，1 完成，2 失败）。精确匹配用问题的 n-gram 查找词项；相似匹配在向量库中按检索方式
 * （1 向量，2 全文，3 混合）检索，每个 索引名+索引类型 一个集合。系统关键词字典属于每个索引的 systemConfig 类型。
 */
public class RecallService {

    private static final Log log = LogFactory.getLog(RecallService.class);

    /**
     * Every SQL statement in this class runs through this one database route.
     */
    private static final DBRoute DB_ROUTE = DBRoute.of("aidb");

    /**
     * Number of similarity results returned when the request gives no topK.
     */
    private static final int DEFAULT_TOP_K = 10;

    /**
     * 精确匹配时参与词项查找的最长 n-gram
     */
    private static final int MAX_TERM_LENGTH = 100;

    /**
     * Vector store services shared by all calls, keyed by model name and dimension, so a changed
     * dimension gets its own store instead of reusing one built for the old size.
     */
    private static final Map<String, VDBVectorStoreService> STORES = new ConcurrentHashMap<>();

    /**
     * 写入关键词，每个写入对象按操作类型初始化、更新或删除一个索引类型，并重建该类型的向量
     */
    public Boolean write(String indexName, List<RecallWriteDTO> writes) {
        if (StringUtils.isEmpty(indexName) || null == writes) {
            throw paramError("索引名和写入内容不能为空");
        }
        // Every write object is checked before any table is touched, so one bad type or operation
        // rejects the whole request with no partial change.
        for (RecallWriteDTO write : writes) {
            checkType(write.getType());
            if (RecallIndexTypeEnum.systemConfig.name().equals(write.getType())) {
                throw paramError("系统配置不可写入");
            }
            if (Arrays.stream(OprationTypeEnum.values()).noneMatch(o -> o.name().equals(write.getOperationType()))) {
                throw paramError("非法的操作类型：" + write.getOperationType());
            }
        }
        for (RecallWriteDTO write : writes) {
            String type = write.getType();
            OprationTypeEnum operation = OprationTypeEnum.valueOf(write.getOperationType());
            // Rows are built first because UPDATE deletes by each row's value type and content id
            // before inserting again.
            List<Object[]> rows = toRows(indexName, type, write.getValue());
            if (OprationTypeEnum.UPDATE != operation) {
                // INIT and DELETE clear every term and keyword of this index type, terms first.
                DB.execute(DB_ROUTE, "delete from t_cbi_recall_term where findexname = ? and ftype = ?", new Object[]{indexName, type});
                DB.execute(DB_ROUTE, "delete from t_cbi_recall_keyword where findexname = ? and ftype = ?", new Object[]{indexName, type});
            } else {
                // UPDATE removes only keywords that share a new row's value type and content id.
                // Terms go first because their subquery finds the keyword ids that the next
                // statement deletes.
                for (Object[] row : rows) {
                    Object[] params = {indexName, type, row[3], row[4]};
                    DB.execute(DB_ROUTE, "delete from t_cbi_recall_term where fkeywordid in (select fid from t_cbi_recall_keyword where findexname = ? and ftype = ? and fvaluetype = ? and fcontentid = ?)", params);
                    DB.execute(DB_ROUTE, "delete from t_cbi_recall_keyword where findexname = ? and ftype = ? and fvaluetype = ? and fcontentid = ?", params);
                }
            }
            if (OprationTypeEnum.DELETE != operation && !rows.isEmpty()) {
                // Keyword rows are inserted before terms, whose fkeywordid points at the fid
                // generated in toRows.
                DB.executeBatch(DB_ROUTE, "insert into t_cbi_recall_keyword (fid,findexname,ftype,fvaluetype,fcontentid,fkeyword,falias,fextend,fseq) values (?,?,?,?,?,?,?,?,?)", rows);
                List<Object[]> terms = new ArrayList<>();
                for (Object[] row : rows) {
                    // Terms are lowercased here and the question's n-grams are lowercased in
                    // search, so exact matching ignores letter case.
                    for (String term : NGram.terms((String) row[5], (String) row[6])) {
                        terms.add(new Object[]{row[0], indexName, type, term.toLowerCase()});
                    }
                }
                DB.executeBatch(DB_ROUTE, "insert into t_cbi_recall_term (fkeywordid,findexname,ftype,fterm) values (?,?,?,?)", terms);
            }
            // DELETE also removes the status row and the vector collection. Other operations embed
            // the rows again, and INIT first empties the collection.
            if (OprationTypeEnum.DELETE == operation) {
                DB.execute(DB_ROUTE, "delete from t_cbi_recall_index where findexname = ? and ftype = ?", new Object[]{indexName, type});
                dropVectors(indexName, type);
            } else {
                buildVectors(indexName, type, OprationTypeEnum.INIT == operation, rows);
            }
        }
        // Vector failures are caught inside buildVectors and only recorded as status, so a
        // successful keyword write still returns TRUE.
        return Boolean.TRUE;
    }

    /**
     * 在索引的指定类型（为空时全部类型）中检索：精确匹配（得分 1，含系统关键词字典）与相似匹配，均按值类型筛选；结果列表总是可修改的
     */
    public RecallResultDTO search(RecallSearchDTO search) {
        String indexName = search.getIndexName();
        String content = search.getContent();
        if (StringUtils.isEmpty(indexName) || StringUtils.isEmpty(content)) {
            throw paramError("索引名和检索内容不能为空");
        }
        // No types means every index type, systemConfig included. Any unknown type name fails the
        // request.
        List<String> types = null == search.getTypes() || search.getTypes().isEmpty()
                ? Arrays.stream(RecallIndexTypeEnum.values()).map(Enum::name).collect(Collectors.toList()) : search.getTypes();
        types.forEach(RecallService::checkType);
        // Maps an index type to its allowed value types. A type without an entry accepts every
        // value type, as allowed() checks.
        Map<String, List<String>> valueTypes = Optional.ofNullable(search.getValueType()).orElseGet(HashMap::new);
        List<MatchResultDTO.ContentDTO> exactContents = new ArrayList<>();
        Set<Object> exactIds = new HashSet<>();
        if (search.isExactMatch()) {
            // The n-gram map is keyed by length. Grams of up to MAX_TERM_LENGTH characters are
            // lowercased and de-duplicated before the term lookup.
            Map<Integer, List<Object[]>> nGrams = NGram.getNGramHasIndex(content);
            List<Object> grams = nGrams.entrySet().stream().filter(e -> e.getKey() <= MAX_TERM_LENGTH)
                    .flatMap(e -> e.getValue().stream()).map(g -> ((String) g[0]).toLowerCase()).distinct().collect(Collectors.toList());
            // Parameters are the index name, then the types, then each batch of grams. With no
            // grams, queryIn runs no query and yields no candidates.
            List<Object> candidateIds = queryIn("select distinct fkeywordid from t_cbi_recall_term where findexname = ? and ftype in ("
                    + placeholders(types.size()) + ") and fterm in ", concat(indexName, types), grams, rs -> rs.getLong("fkeywordid"));
            List<Map<String, Object>> candidates = queryKeywordsById(candidateIds);
            if (types.contains(RecallIndexTypeEnum.systemConfig.name())) {
                // System dictionary entries are not stored in the term table, so they join every
                // exact search over systemConfig and are filtered only by value type and
                // matchNgram.
                candidates.addAll(systemConfigs());
            }
            for (Map<String, Object> keyword : candidates) {
                if (!allowed(valueTypes, keyword)) {
                    continue;
                }
                // Each occurrence of the keyword or its alias that matchNgram reports becomes a
                // separate result with score 1, unless it cuts across a caller's fixed token.
                for (Map<String, Object> match : NGram.matchNgram(content, nGrams, (String) keyword.get("keyword"), (String) keyword.get("alias"), true)) {
                    if (!crossesTokens(search.getTokens(), (Integer) match.get("startIndex"), (Integer) match.get("endIndex"))) {
                        MatchResultDTO.ContentDTO c = toContent(keyword, 1F, true);
                        c.setText((String) match.get("content"));
                        c.setMatchType(match.get("type"));
                        c.setAliasContent(match.get("content"));
                        c.setStartIndex(match.get("startIndex"));
                        c.setEndIndex(match.get("endIndex"));
                        exactContents.add(c);
                        // Matched ids are collected so that similarity results can leave these
                        // keywords out.
                        exactIds.add(keyword.get("id"));
                    }
                }
            }
            // Results are ordered by where they start in the question. The sort is stable, so hits
            // with the same start keep candidate order.
            exactContents.sort((a, b) -> Integer.compare(a.getStartIndex(), b.getStartIndex()));
        }
        List<MatchResultDTO.ContentDTO> similarityContents = new ArrayList<>();
        if (search.isSimilarityMatch()) {
            // Similarity runs after exact matching because it needs the matched ids to skip.
            similarityContents = similarityMatch(search, types, valueTypes, exactIds);
        }
        RecallResultDTO result = new RecallResultDTO();
        result.setExactMatch(group(exactContents));
        result.setSimilarityMatch(group(similarityContents));
        return result;
    }

    /**
     * 删除整个索引，包括向量
     */
    public Boolean deleteAll(String indexName) {
        if (StringUtils.isEmpty(indexName)) {
            throw paramError("索引名不能为空");
        }
        // Terms, keywords and status rows of every type are removed, then one collection per known
        // index type is dropped. A collection that fails to drop is only logged.
        DB.execute(DB_ROUTE, "delete from t_cbi_recall_term where findexname = ?", new Object[]{indexName});
        DB.execute(DB_ROUTE, "delete from t_cbi_recall_keyword where findexname = ?", new Object[]{indexName});
        DB.execute(DB_ROUTE, "delete from t_cbi_recall_index where findexname = ?", new Object[]{indexName});
        for (RecallIndexTypeEnum type : RecallIndexTypeEnum.values()) {
            dropVectors(indexName, type.name());
        }
        return Boolean.TRUE;
    }

    /**
     * 索引类型的向量状态；从未写入时为 null
     */
    public String queryVectorStatus(String indexName, String type) {
        // Status is the text code 0, 1 or 2 written by buildVectors; no row gives null.
        return DB.query(DB_ROUTE, "select fstatus from t_cbi_recall_index where findexname = ? and ftype = ?", new Object[]{indexName, type},
                rs -> rs.next() ? rs.getString("fstatus") : null);
    }

    /**
     * 索引中的全部关键词，按索引类型分组；总含 systemConfig（系统关键词字典）
     */
    public Map<String, List<Map<String, Object>>> sourceData(String indexName) {
        // The system dictionary comes first, under its own type. Stored keywords follow in fseq
        // order, each cut down to keyword, alias, extend and valueType and appended to its type's
        // list.
        Map<String, List<Map<String, Object>>> sourceData = new LinkedHashMap<>(getSystemConfig());
        List<String> types = Arrays.stream(RecallIndexTypeEnum.values()).map(Enum::name).collect(Collectors.toList());
        for (Map<String, Object> keyword : queryKeywords(indexName, types)) {
            Map<String, Object> item = new HashMap<>(4);
            item.put("keyword", keyword.get("keyword"));
            item.put("alias", keyword.get("alias"));
            item.put("extend", keyword.get("extend"));
            item.put("valueType", keyword.get("valueType"));
            sourceData.computeIfAbsent((String) keyword.get("type"), k -> new ArrayList<>()).add(item);
        }
        return sourceData;
    }

    /**
     * 系统关键词字典：{systemConfig: [{keyword, alias, matchType, valueType, functionName, extend(JSON)}]}
     */
    public Map<String, List<Map<String, Object>>> getSystemConfig() {
        Map<String, List<Map<String, Object>>> systemConfig = new LinkedHashMap<>();
        systemConfig.put(RecallIndexTypeEnum.systemConfig.name(), systemConfigs());
        return systemConfig;
    }

    private static List<Map<String, Object>> systemConfigs() {
        SystemConfig systemConfig = RecallResourceLoader.loadSystemConfig();
        List<Map<String, Object>> configs = new ArrayList<>();
        // With no bundled dictionary or no entries, the list is empty rather than null.
        if (null == systemConfig || null == systemConfig.getConfigs()) {
            return configs;
        }
        for (SystemConfig.Config config : systemConfig.getConfigs()) {
            Map<String, Object> item = new HashMap<>(8);
            item.put("type", RecallIndexTypeEnum.systemConfig.name());
            item.put("keyword", config.getKeyword());
            item.put("alias", config.getAlias());
            item.put("matchType", config.getMatchType());
            item.put("valueType", config.getValueType());
            item.put("functionName", config.getFunctionName());
            // extend is turned into a JSON string so that toContent parses it the same way as
            // extend read from the keyword table.
            item.put("extend", null == config.getExtend() ? null : JSON.toJSONString(config.getExtend()));
            configs.add(item);
        }
        return configs;
    }

    /**
     * 相似匹配：候选为已筛选的关键词，精确匹配到的关键词不再返回；问题中与关键词相同的最长片段（至少两个字）作为匹配位置
     */
    private List<MatchResultDTO.ContentDTO> similarityMatch(RecallSearchDTO search, List<String> types, Map<String, List<String>> valueTypes, Set<Object> exactIds) {
        String content = search.getContent();
        // Search type defaults to vector search, and topK defaults to DEFAULT_TOP_K.
        int searchType = Optional.ofNullable(search.getSearchType()).orElse(VDBVectorStoreService.SEARCH_VECTOR);
        int topK = Optional.ofNullable(search.getTopK()).orElse(DEFAULT_TOP_K);
        // systemConfig has no vector collection, so only the other types become collection ids.
        List<String> entityIds = types.stream().filter(t -> !RecallIndexTypeEnum.systemConfig.name().equals(t))
                .map(t -> entityId(search.getIndexName(), t)).collect(Collectors.toList());
        // Hits left out below (exact matches, other value types) must not shorten the list.
        boolean filtered = types.stream().anyMatch(valueTypes::containsKey);
        List<VectorResult> results;
        try {
            VDBVectorStoreService store = store();
            // Full-text search sends the raw question without a vector; the other search types
            // embed the question first.
            EmbeddingVector query = VDBVectorStoreService.SEARCH_FULLTEXT == searchType ? new EmbeddingVector(content, null) : store.getEmbeddingService().embed(content);
            // With no value-type filter, asking for topK plus the number of exact ids leaves
            // enough hits. For topK 10 and 3 exact keywords it asks for 13, and at most 3 can be
            // removed. A filter could remove any number, so every hit is fetched.
            results = store.search(entityIds, null, filtered ? Integer.MAX_VALUE : topK + exactIds.size(), query, searchType, -1F);
        } catch (RuntimeException e) {
            log.error("RecallService.search similarity failed, index:{}", search.getIndexName(), e);
            return new ArrayList<>();
        }
        Map<String, Map<String, Object>> keywordById = new HashMap<>();
        // Chunk business ids are keyword fids. Keywords are loaded for all hits, then exact
        // matches and disallowed value types are removed. The map is keyed by the id's string form
        // to match the business id text.
        queryKeywordsById(results.stream().map(r -> (Object) Long.valueOf(r.getChunk().getBusinessId())).collect(Collectors.toList()))
                .stream().filter(k -> !exactIds.contains(k.get("id")) && allowed(valueTypes, k))
                .forEach(k -> keywordById.put(String.valueOf(k.get("id")), k));
        List<MatchResultDTO.ContentDTO> contents = new ArrayList<>();
        // Hits are walked in the store's order until topK results are kept. Hits without a
        // surviving keyword are skipped, including hits whose keyword row no longer exists.
        for (VectorResult result : results) {
            Map<String, Object> keyword = keywordById.get(result.getChunk().getBusinessId());
            if (null == keyword) {
                continue;
            }
            MatchResultDTO.ContentDTO c = toContent(keyword, result.getScore(), false);
            // The match position is the longest shared piece of at least two characters. If there
            // is none, or it crosses a fixed token, the result is still kept, just without text or
            // position.
            int[] span = commonSpan(content, (String) keyword.get("keyword"), (String) keyword.get("alias"));
            if (null != span && !crossesTokens(search.getTokens(), span[0], span[1])) {
                c.setText(content.substring(span[0], span[1] + 1));
                c.setStartIndex(span[0]);
                c.setEndIndex(span[1]);
            }
            contents.add(c);
            if (contents.size() >= topK) {
                break;
            }
        }
        return contents;
    }

    /**
     * Builds one result from a keyword map. An empty extend becomes an empty JSON object; any
     * other value is parsed as a JSON object.
     */
    private static MatchResultDTO.ContentDTO toContent(Map<String, Object> keyword, Float score, boolean exact) {
        MatchResultDTO.ContentDTO c = new MatchResultDTO.ContentDTO();
        c.setKeyword(keyword.get("keyword"));
        c.setAlias((String) keyword.get("alias"));
        c.setType((String) keyword.get("type"));
        c.setValueType((String) keyword.get("valueType"));
        c.setExactMatch(exact);
        c.setScore(score);
        String extend = (String) keyword.get("extend");
        Map<String, Object> extendMap = StringUtils.isEmpty(extend) ? new JSONObject() : JSON.parseObject(extend);
        c.setExtend(extendMap);
        return c;
    }

    /**
     * 按索引类型、值类型分组，保持内容顺序
     */
    private static List<MatchResultDTO> group(List<MatchResultDTO.ContentDTO> contents) {
        // Insertion-ordered maps keep the order of first appearance. Contents typed A/x, B/y, A/z
        // give A with value groups x then z, followed by B with y.
        Map<String, Map<String, List<MatchResultDTO.ContentDTO>>> groups = new LinkedHashMap<>();
        for (MatchResultDTO.ContentDTO c : contents) {
            groups.computeIfAbsent(c.getType(), k -> new LinkedHashMap<>()).computeIfAbsent(c.getValueType(), k -> new ArrayList<>()).add(c);
        }
        List<MatchResultDTO> matches = new ArrayList<>();
        groups.forEach((type, valueGroups) -> {
            MatchResultDTO match = new MatchResultDTO();
            match.setType(type);
            List<MatchResultDTO.ValueDTO> values = new ArrayList<>();
            valueGroups.forEach((valueType, list) -> {
                MatchResultDTO.ValueDTO value = new MatchResultDTO.ValueDTO();
                value.setValueType(valueType);
                value.setContent(list);
                values.add(value);
            });
            match.setValue(values);
            matches.add(match);
        });
        return matches;
    }

    /**
     * 已定分词的边界不可跨越：匹配须与每个分词不相交，或与其位置完全相同
     */
    private static boolean crossesTokens(List<TokenDTO> tokens, int start, int end) {
        // Without tokens nothing is blocked, and tokens missing either bound are ignored.
        if (null == tokens) {
            return false;
        }
        for (TokenDTO token : tokens) {
            if (null == token.getStartIndex() || null == token.getEndIndex()) {
                continue;
            }
            // Positions are inclusive. With a token at [2, 4], a match at [2, 3] overlaps without
            // being identical and is rejected, while [5, 6] or [2, 4] passes.
            boolean disjoint = end < token.getStartIndex() || start > token.getEndIndex();
            boolean same = start == token.getStartIndex() && end == token.getEndIndex();
            if (!disjoint && !same) {
                return true;
            }
        }
        return false;
    }

    /**
     * 问题与关键词（或同义词）的最长公共片段 [开始, 结束]，不足两个字时为 null
     */
    private static int[] commonSpan(String content, String keyword, String alias) {
        int[] best = null;
        // Every start in the question is paired with every start in the word, and the run of equal
        // characters is counted. For the question 本月销售额多少 and the keyword 销售金额, the longest run is
        // 销售, giving [2, 3]. Only a strictly longer run replaces the best, so on equal length the
        // earlier start wins, and the keyword wins over the alias.
        for (String word : new String[]{keyword, alias}) {
            if (StringUtils.isEmpty(word)) {
                continue;
            }
            for (int i = 0; i < content.length(); i++) {
                for (int j = 0; j < word.length(); j++) {
                    int n = 0;
                    while (i + n < content.length() && j + n < word.length() && content.charAt(i + n) == word.charAt(j + n)) {
                        n++;
                    }
                    if (n >= 2 && (null == best || n > best[1] - best[0] + 1)) {
                        best = new int[]{i, i + n - 1};
                    }
                }
            }
        }
        return best;
    }

    private static boolean allowed(Map<String, List<String>> valueTypes, Map<String, Object> keyword) {
        // A type absent from the filter allows every value type; a listed type allows only the
        // value types in its list.
        List<String> allowed = valueTypes.get((String) keyword.get("type"));
        return null == allowed || allowed.contains((String) keyword.get("valueType"));
    }

    private static List<Map<String, Object>> queryKeywordsById(List<Object> ids) {
        // An empty id list runs no query and returns an empty, modifiable list.
        return queryIn("select fid,ftype,fvaluetype,fkeyword,falias,fextend from t_cbi_recall_keyword where fid in ", new ArrayList<>(), ids, RecallService::toKeyword);
    }

    /**
     * sql 以 "in " 结尾，values 分批（每批 1000 个参数）拼成 in (?,...)，结果按批次顺序合并
     */
    private static <T> List<T> queryIn(String sql, List<Object> params, List<Object> values, RowReader<T> reader) {
        List<T> result = new ArrayList<>();
        // Values are sent at most 1000 per statement. For example, 2500 values run three queries
        // of 1000, 1000 and 500, each with the fixed params in front.
        for (int i = 0; i < values.size(); i += 1000) {
            List<Object> batch = values.subList(i, Math.min(i + 1000, values.size()));
            // The fixed params are copied for each batch, so the caller's list is never changed.
            List<Object> all = new ArrayList<>(params);
            all.addAll(batch);
            result.addAll(DB.query(DB_ROUTE, sql + "(" + placeholders(batch.size()) + ")", all.toArray(), rs -> {
                List<T> rows = new ArrayList<>();
                while (rs.next()) {
                    rows.add(reader.read(rs));
                }
                return rows;
            }));
        }
        return result;
    }

    private interface RowReader<T> {
        T read(ResultSet rs) throws SQLException;
    }

    private static String placeholders(int count) {
        // Gives count question marks joined by commas: 3 gives ?,?,? and zero gives an empty
        // string.
        return String.join(",", Collections.nCopies(count, "?"));
    }

    /**
     * Puts the index name first and then the types, matching the order of the ? marks in the term
     * query.
     */
    private static List<Object> concat(String first, List<String> rest) {
        List<Object> all = new ArrayList<>();
        all.add(first);
        all.addAll(rest);
        return all;
    }

    private static Map<String, Object> toKeyword(ResultSet rs) throws SQLException {
        Map<String, Object> keyword = new HashMap<>(8);
        // These keys are the ones every other method reads from a keyword map.
        keyword.put("id", rs.getLong("fid"));
        keyword.put("type", rs.getString("ftype"));
        keyword.put("valueType", rs.getString("fvaluetype"));
        keyword.put("keyword", rs.getString("fkeyword"));
        keyword.put("alias", rs.getString("falias"));
        keyword.put("extend", rs.getString("fextend"));
        return keyword;
    }

    /**
     * Keywords come back in fseq order, which is the order they were written.
     */
    private static List<Map<String, Object>> queryKeywords(String indexName, List<String> types) {
        List<Object> params = new ArrayList<>();
        params.add(indexName);
        params.addAll(types);
        String sql = "select fid,ftype,fvaluetype,fkeyword,falias,fextend from t_cbi_recall_keyword where findexname = ? and ftype in ("
                + placeholders(types.size()) + ") order by fseq";
        return DB.query(DB_ROUTE, sql, params.toArray(), rs -> {
            List<Map<String, Object>> keywords = new ArrayList<>();
            while (rs.next()) {
                keywords.add(toKeyword(rs));
            }
            return keywords;
        });
    }

    /**
     * 写入对象转为表行：fid, findexname, ftype, fvaluetype, fcontentid, fkeyword, falias, fextend, fseq
     */
    private static List<Object[]> toRows(String indexName, String type, List<RecallWriteDTO.ValueDTO> values) {
        List<Object[]> rows = new ArrayList<>();
        if (null == values) {
            return rows;
        }
        for (RecallWriteDTO.ValueDTO value : values) {
            for (RecallWriteDTO.ContentDTO content : Optional.ofNullable(value.getContent()).orElse(Collections.emptyList())) {
                // Contents without a keyword are dropped and take no sequence number.
                if (StringUtils.isEmpty(content.getKeyword())) {
                    continue;
                }
                // Each row gets a new fid. fseq is the row's position in this write, so it runs 0,
                // 1, 2 across all value groups of the write object.
                rows.add(new Object[]{ID.genLongId(), indexName, type, value.getValueType(), content.getId(),
                        content.getKeyword(), content.getAlias(), content.getExtend(), rows.size()});
            }
        }
        return rows;
    }

    /**
     * 向量化关键词（关键词与同义词以逗号连接）；INIT 先清空该类型的集合。结果记入 t_cbi_recall_index。
     */
    private void buildVectors(String indexName, String type, boolean init, List<Object[]> rows) {
        // Status 0 is recorded before any vector work, so a reader sees it while embedding runs.
        // The message column gets a single space when there is nothing to report.
        setStatus(indexName, type, "0", " ");
        try {
            VDBVectorStoreService store = store();
            String entityId = entityId(indexName, type);
            if (init) {
                // INIT empties the whole collection because all of its keyword rows were replaced;
                // UPDATE only adds chunks.
                store.dropCollection(entityId);
            }
            // Texts are embedded ten per request. Each text is the keyword and alias joined by a
            // comma, skipping an empty one, as in 销售额,营收.
            int pageSize = 10;
            for (int i = 0; i < rows.size(); i += pageSize) {
                List<Object[]> page = rows.subList(i, Math.min(i + pageSize, rows.size()));
                List<String> texts = page.stream()
                        .map(row -> Arrays.asList((String) row[5], (String) row[6]).stream().filter(StringUtils::isNotEmpty).collect(Collectors.joining(",")))
                        .collect(Collectors.toList());
                List<EmbeddingVector> vectors = store.getEmbeddingService().batchEmbed(texts);
                for (int j = 0; j < page.size(); j++) {
                    Object[] row = page.get(j);
                    Chunk chunk = new Chunk();
                    chunk.setEntityId(entityId);
                    // The chunk id combines the value type with the content id, or with the fid
                    // when the content has none. The business id carries the fid that similarity
                    // search maps back to the keyword.
                    chunk.setId(row[3] + "_" + (null == row[4] ? row[0] : row[4]));
                    chunk.setBusinessId(String.valueOf(row[0]));
                    chunk.setContent(texts.get(j));
                    store.save(chunk, vectors.get(j).getVector());
                }
            }
            // Status 1 is set only after every page is saved. Any runtime failure records status 2
            // with the exception message cut to 2000 characters, and the keyword rows already
            // written stay in place.
            setStatus(indexName, type, "1", " ");
        } catch (RuntimeException e) {
            log.error("RecallService.write vector failed, index:{}, type:{}", indexName, type, e);
            String message = String.valueOf(e.getMessage());
            setStatus(indexName, type, "2", message.substring(0, Math.min(2000, message.length())));
        }
    }

    /**
     * Drop failures are logged and swallowed, so removing keywords is not blocked by the vector
     * store.
     */
    private void dropVectors(String indexName, String type) {
        try {
            store().dropCollection(entityId(indexName, type));
        } catch (RuntimeException e) {
            log.error("RecallService drop vector failed, index:{}, type:{}", indexName, type, e);
        }
    }

    private static void setStatus(String indexName, String type, String status, String message) {
        // Deleting and then inserting keeps one status row per index name and type, stamped with
        // the current time.
        DB.execute(DB_ROUTE, "delete from t_cbi_recall_index where findexname = ? and ftype = ?", new Object[]{indexName, type});
        DB.execute(DB_ROUTE, "insert into t_cbi_recall_index (findexname,ftype,fstatus,fmessage,fmodifytime) values (?,?,?,?,?)",
                new Object[]{indexName, type, status, message, new Timestamp(System.currentTimeMillis())});
    }

    private static String entityId(String indexName, String type) {
        return "recall_" + indexName + "_" + type;
    }

    /**
     * 向量库服务，向量模型及维度取自 gai_cbi_config（indexservice、dimension）
     */
    private static VDBVectorStoreService store() {
        // Configuration is read on each call, so changed indexservice or dimension settings apply
        // to the next write or search.
        DynamicObject config = BusinessDataServiceHelper.loadSingle("gai_cbi_config", new QFilter[0]);
        String indexService = null == config ? null : config.getString("indexservice");
        if (StringUtils.isEmpty(indexService)) {
            throw new KDBizException(CbiExceptionUtil.buildErr(CBIErrorEnum.NO_EMBEDDING_ERROR));
        }
        // indexservice must equal an EmbeddingModel constant name, otherwise valueOf throws.
        EmbeddingModel model = EmbeddingModel.valueOf(indexService);
        String dimension = config.getString("dimension");
        // A positive configured dimension overwrites the shared enum's dimension before the cache
        // key is built. An empty or non-positive value keeps the current dimension.
        if (StringUtils.isNotEmpty(dimension) && Integer.parseInt(dimension) > 0) {
            model.setDimension(Integer.parseInt(dimension));
        }
        return STORES.computeIfAbsent(model.getModelName() + "_" + model.getDimension(),
                k -> new VDBVectorStoreService(model, new VDBClientWrapper(VDBManager.getDefaultClient(), model.getDimension(), model.getModelName())));
    }

    private static void checkType(String type) {
        // Type names must match RecallIndexTypeEnum constant names exactly, and null also fails.
        if (Arrays.stream(RecallIndexTypeEnum.values()).noneMatch(t -> t.name().equals(type))) {
            throw paramError("非法的索引类型：" + type);
        }
    }

    private static KDBizException paramError(String message) {
        return new KDBizException(CbiExceptionUtil.buildErr(CBIErrorEnum.PARA_ERROR, message));
    }
}
