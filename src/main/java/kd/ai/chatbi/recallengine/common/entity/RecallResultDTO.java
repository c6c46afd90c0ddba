/*
 * Collects one recall answer: exact and similarity matches grouped by index type, the question
 * split into tokens, and several pre-rendered markdown texts of the results. Every field starts as
 * null and is filled through the setters.
 */
package kd.ai.chatbi.recallengine.common.entity;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 召回结果
 */
public class RecallResultDTO implements Serializable {

    /**
     * One MatchResultDTO per index type with exact hits.
     */
    private List<MatchResultDTO> exactMatch;

    /**
     * One MatchResultDTO per index type with similarity hits, kept apart from the exact ones.
     */
    private List<MatchResultDTO> similarityMatch;

    /**
     * Token positions follow TokenDTO's convention, with both ends inclusive.
     */
    private List<TokenDTO> tokens;

    private String exactMarkdown;

    /**
     * A map rather than a single text, unlike the other markdown fields.
     */
    private Map<String, Object> similarityMarkdown;

    /**
     * Markdown of the matched query functions.
     */
    private String queryFuncMarkdown;

    /**
     * Markdown of the matched filter functions.
     */
    private String filterFuncMarkdown;

    private String filterConfigMarkdown;

    public List<MatchResultDTO> getExactMatch() {
        return exactMatch;
    }

    public void setExactMatch(List<MatchResultDTO> exactMatch) {
        this.exactMatch = exactMatch;
    }

    public List<MatchResultDTO> getSimilarityMatch() {
        return similarityMatch;
    }

    public void setSimilarityMatch(List<MatchResultDTO> similarityMatch) {
        this.similarityMatch = similarityMatch;
    }

    public List<TokenDTO> getTokens() {
        return tokens;
    }

    public void setTokens(List<TokenDTO> tokens) {
        this.tokens = tokens;
    }

    public String getExactMarkdown() {
        return exactMarkdown;
    }

    public void setExactMarkdown(String exactMarkdown) {
        this.exactMarkdown = exactMarkdown;
    }

    public Map<String, Object> getSimilarityMarkdown() {
        return similarityMarkdown;
    }

    public void setSimilarityMarkdown(Map<String, Object> similarityMarkdown) {
        this.similarityMarkdown = similarityMarkdown;
    }

    public String getQueryFuncMarkdown() {
        return queryFuncMarkdown;
    }

    public void setQueryFuncMarkdown(String queryFuncMarkdown) {
        this.queryFuncMarkdown = queryFuncMarkdown;
    }

    public String getFilterFuncMarkdown() {
        return filterFuncMarkdown;
    }

    public void setFilterFuncMarkdown(String filterFuncMarkdown) {
        this.filterFuncMarkdown = filterFuncMarkdown;
    }

    public String getFilterConfigMarkdown() {
        return filterConfigMarkdown;
    }

    public void setFilterConfigMarkdown(String filterConfigMarkdown) {
        this.filterConfigMarkdown = filterConfigMarkdown;
    }
}
