/*
 * Carries one index type's recall matches: the type name, then groups by value type, each listing
 * the matched keyword entries with their position in the question, match method, score and extra
 * data. Several ContentDTO setters take Object and convert it, which fits values read from
 * Object-typed maps such as those NGram.matchNgram returns.
 */
package kd.ai.chatbi.recallengine.common.entity;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 一个索引类型的匹配结果
 */
public class MatchResultDTO implements Serializable {

    /**
     * 索引类型，RecallIndexTypeEnum 的名称
     */
    private String type;

    /**
     * One entry per value type; null until set.
     */
    private List<ValueDTO> value;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<ValueDTO> getValue() {
        return value;
    }

    public void setValue(List<ValueDTO> value) {
        this.value = value;
    }

    public static class ValueDTO implements Serializable {

        private String valueType;

        /**
         * Matched entries of this value type; null until set.
         */
        private List<ContentDTO> content;

        public String getValueType() {
            return valueType;
        }

        public void setValueType(String valueType) {
            this.valueType = valueType;
        }

        public List<ContentDTO> getContent() {
            return content;
        }

        public void setContent(List<ContentDTO> content) {
            this.content = content;
        }
    }

    /**
     * 匹配到的关键词。起止位置均为问题中的下标，结束位置包含在内。
     */
    public static class ContentDTO implements Serializable {

        private String keyword;

        private String alias;

        /**
         * 问题中匹配到的片段
         */
        private String text;

        /**
         * 匹配方式：VALUE 匹配关键词，ALIAS 匹配同义词
         */
        private String matchType;

        private String aliasContent;

        /**
         * For the question "top sales", a hit on "sales" has startIndex 4 and endIndex 8, so its
         * length is endIndex - startIndex + 1.
         */
        private Integer startIndex;

        private Integer endIndex;

        /**
         * Starts as FALSE rather than null, and its setter takes a primitive, so it can never be
         * set back to null.
         */
        private Boolean exactMatch = Boolean.FALSE;

        private String valueType;

        private String type;

        /**
         * Boxed, so null means no score was given.
         */
        private Float score;

        /**
         * Extra data as a map, unlike RecallWriteDTO.ContentDTO, which keeps it as JSON text.
         */
        private Map<String, Object> extend;

        public String getKeyword() {
            return keyword;
        }

        /**
         * Stores the toString of any object, so the number 100 becomes the text "100"; null stays
         * null.
         */
        public void setKeyword(Object keyword) {
            this.keyword = null == keyword ? null : keyword.toString();
        }

        public String getAlias() {
            return alias;
        }

        public void setAlias(String alias) {
            this.alias = alias;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public String getMatchType() {
            return matchType;
        }

        /**
         * Takes an enum constant or text and stores its toString; for an enum that is normally its
         * name, such as VALUE.
         */
        public void setMatchType(Object matchType) {
            this.matchType = null == matchType ? null : matchType.toString();
        }

        public String getAliasContent() {
            return aliasContent;
        }

        /**
         * Same conversion as the keyword: toString of any object, null kept.
         */
        public void setAliasContent(Object aliasContent) {
            this.aliasContent = null == aliasContent ? null : aliasContent.toString();
        }

        public Integer getStartIndex() {
            return startIndex;
        }

        /**
         * Goes through toInteger, so an Integer 3, a Long 3 or the text "3" all become Integer 3.
         */
        public void setStartIndex(Object startIndex) {
            this.startIndex = toInteger(startIndex);
        }

        public Integer getEndIndex() {
            return endIndex;
        }

        /**
         * Same conversion as the start position; both ends are inclusive.
         */
        public void setEndIndex(Object endIndex) {
            this.endIndex = toInteger(endIndex);
        }

        public Boolean getExactMatch() {
            return exactMatch;
        }

        /**
         * Takes a primitive, so the boxed field always holds TRUE or FALSE once set.
         */
        public void setExactMatch(boolean exactMatch) {
            this.exactMatch = exactMatch;
        }

        public String getValueType() {
            return valueType;
        }

        public void setValueType(String valueType) {
            this.valueType = valueType;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public Float getScore() {
            return score;
        }

        public void setScore(Float score) {
            this.score = score;
        }

        public Map<String, Object> getExtend() {
            return extend;
        }

        public void setExtend(Map<String, Object> extend) {
            this.extend = extend;
        }

        /**
         * Numbers go through intValue, so 4.9 becomes 4 and a Long beyond int range wraps; other
         * values are parsed from their text, so "5" gives 5 and non-numeric text throws
         * NumberFormatException.
         */
        private static Integer toInteger(Object value) {
            if (null == value) {
                return null;
            }
            if (value instanceof Number) {
                return ((Number) value).intValue();
            }
            return Integer.valueOf(value.toString());
        }
    }
}
