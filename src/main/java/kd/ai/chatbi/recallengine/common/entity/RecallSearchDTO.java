/*
 * Describes one recall query: the index to search, the question text, the index types and value
 * types to include, whether to run exact and similarity matching, how many results to return,
 * which search method to use, and tokens already fixed. exactMatch starts true and similarityMatch
 * false, so a bare instance asks for exact matching only.
 */
package kd.ai.chatbi.recallengine.common.entity;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 召回检索参数
 */
public class RecallSearchDTO implements Serializable {

    /**
     * Name of the index the search runs against.
     */
    private String indexName;

    /**
     * 检索内容（用户问题）
     */
    private String content;

    /**
     * 检索的索引类型，为空时检索全部类型
     */
    private List<String> types;

    /**
     * 索引类型 -> 允许的值类型
     */
    private Map<String, List<String>> valueType;

    private boolean similarityMatch;

    private boolean exactMatch = true;

    /**
     * Boxed, so null means no result limit was given.
     */
    private Integer topK;

    /**
     * 检索方式，1:向量检索，2:全文检索，3:混合检索
     */
    private Integer searchType;

    /**
     * 已确定的分词（已选词、改写词），匹配不得跨越其边界
     */
    private List<TokenDTO> tokens;

    public String getIndexName() {
        return indexName;
    }

    public void setIndexName(String indexName) {
        this.indexName = indexName;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public List<String> getTypes() {
        return types;
    }

    public void setTypes(List<String> types) {
        this.types = types;
    }

    public Map<String, List<String>> getValueType() {
        return valueType;
    }

    public void setValueType(Map<String, List<String>> valueType) {
        this.valueType = valueType;
    }

    /**
     * False unless set, so similarity search is opt-in.
     */
    public boolean isSimilarityMatch() {
        return similarityMatch;
    }

    public void setSimilarityMatch(boolean similarityMatch) {
        this.similarityMatch = similarityMatch;
    }

    /**
     * True unless cleared, so exact matching runs by default.
     */
    public boolean isExactMatch() {
        return exactMatch;
    }

    public void setExactMatch(boolean exactMatch) {
        this.exactMatch = exactMatch;
    }

    public Integer getTopK() {
        return topK;
    }

    public void setTopK(Integer topK) {
        this.topK = topK;
    }

    public Integer getSearchType() {
        return searchType;
    }

    public void setSearchType(Integer searchType) {
        this.searchType = searchType;
    }

    public List<TokenDTO> getTokens() {
        return tokens;
    }

    public void setTokens(List<TokenDTO> tokens) {
        this.tokens = tokens;
    }
}
