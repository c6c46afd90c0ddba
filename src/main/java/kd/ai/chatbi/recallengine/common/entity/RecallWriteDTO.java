/*
 * Describes one write to the recall index for a single index type: an operation name and the
 * keyword entries grouped by value type. Each ContentDTO carries an id, a keyword, its aliases and
 * extra data as JSON text. The keyword and alias setters accept any object and store its toString.
 */
package kd.ai.chatbi.recallengine.common.entity;

import java.io.Serializable;
import java.util.List;

/**
 * 召回索引写入对象：一个索引类型的写入
 */
public class RecallWriteDTO implements Serializable {

    /**
     * 索引类型，RecallIndexTypeEnum 的名称
     */
    private String type;

    /**
     * 操作类型，OprationTypeEnum 的名称
     */
    private String operationType;

    /**
     * One group per value type; null until set.
     */
    private List<ValueDTO> value;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getOperationType() {
        return operationType;
    }

    public void setOperationType(String operationType) {
        this.operationType = operationType;
    }

    public List<ValueDTO> getValue() {
        return value;
    }

    public void setValue(List<ValueDTO> value) {
        this.value = value;
    }

    /**
     * 一个值类型（分组）下的关键词
     */
    public static class ValueDTO implements Serializable {

        private String valueType;

        /**
         * Entries of this value type; null until set.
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
     * 关键词条目，keyword 和 alias 以文本保存
     */
    public static class ContentDTO implements Serializable {

        /**
         * Content id; with the value type it picks the entry that an UPDATE overwrites, as the
         * UPDATE constant describes.
         */
        private String id;

        private String keyword;

        /**
         * One text that may hold several aliases joined by separators.
         */
        private String alias;

        /**
         * 附属信息，JSON 文本
         */
        private String extend;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getKeyword() {
            return keyword;
        }

        /**
         * A number keyword such as 100 is stored as the text "100"; null stays null.
         */
        public void setKeyword(Object keyword) {
            this.keyword = null == keyword ? null : keyword.toString();
        }

        public String getAlias() {
            return alias;
        }

        /**
         * Same conversion as the keyword, so a non-text alias value is stored as its toString.
         */
        public void setAlias(Object alias) {
            this.alias = null == alias ? null : alias.toString();
        }

        public String getExtend() {
            return extend;
        }

        /**
         * Stored as given, so structured data must already be JSON text, unlike the Map kept by
         * MatchResultDTO.ContentDTO and SystemConfig.Config.
         */
        public void setExtend(String extend) {
            this.extend = extend;
        }
    }
}
