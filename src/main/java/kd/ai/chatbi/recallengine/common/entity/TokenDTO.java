/*
 * Represents one span of the question after tokenization: its text, inclusive start and end
 * positions, a type label, a field name, fuzzy match text, whether it may be edited, and its exact
 * and similarity candidates. MatchDTO holds one candidate with its own type, field name, match
 * method and fuzzy text. RecallSearchDTO and RecallResultDTO both carry lists of these.
 */
package kd.ai.chatbi.recallengine.common.entity;

import java.io.Serializable;
import java.util.List;

/**
 * 问题分词。起止位置为问题中的下标，结束位置包含在内。
 */
public class TokenDTO implements Serializable {

    private String text;

    /**
     * In the question "top sales", the token "sales" has startIndex 4 and endIndex 8, so its
     * length is endIndex - startIndex + 1.
     */
    private Integer startIndex;

    private Integer endIndex;

    /**
     * TokenTypeEnum 的名称，或 FUNC_ 加值类型，或大写的值类型
     */
    private String type;

    private String fieldName;

    private String fuzzMatchText;

    /**
     * True by default, so a new token is editable unless it is cleared.
     */
    private boolean editable = true;

    /**
     * Null rather than empty until set.
     */
    private List<MatchDTO> exactMatch;

    /**
     * Null rather than empty until set, like the exact candidates.
     */
    private List<MatchDTO> similarityMatch;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Integer getStartIndex() {
        return startIndex;
    }

    public void setStartIndex(Integer startIndex) {
        this.startIndex = startIndex;
    }

    public Integer getEndIndex() {
        return endIndex;
    }

    public void setEndIndex(Integer endIndex) {
        this.endIndex = endIndex;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFuzzMatchText() {
        return fuzzMatchText;
    }

    public void setFuzzMatchText(String fuzzMatchText) {
        this.fuzzMatchText = fuzzMatchText;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public List<MatchDTO> getExactMatch() {
        return exactMatch;
    }

    public void setExactMatch(List<MatchDTO> exactMatch) {
        this.exactMatch = exactMatch;
    }

    public List<MatchDTO> getSimilarityMatch() {
        return similarityMatch;
    }

    public void setSimilarityMatch(List<MatchDTO> similarityMatch) {
        this.similarityMatch = similarityMatch;
    }

    /**
     * One candidate for a token, with no position of its own; it shares the span of the token that
     * holds it.
     */
    public static class MatchDTO implements Serializable {

        private String type;

        private String fieldName;

        /**
         * Plain String, while MatchResultDTO.ContentDTO's setter converts any object.
         */
        private String matchType;

        private String fuzzMatchText;

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getFieldName() {
            return fieldName;
        }

        public void setFieldName(String fieldName) {
            this.fieldName = fieldName;
        }

        public String getMatchType() {
            return matchType;
        }

        public void setMatchType(String matchType) {
            this.matchType = matchType;
        }

        public String getFuzzMatchText() {
            return fuzzMatchText;
        }

        public void setFuzzMatchText(String fuzzMatchText) {
            this.fuzzMatchText = fuzzMatchText;
        }
    }
}
