/*
 * Holds the list of system keyword entries, each tying a keyword and its aliases to a function
 * name, with a match method, a value type and extra data. Unlike the write and match DTOs, every
 * setter here takes its exact type and does no conversion.
 */
package kd.ai.chatbi.recallengine.common.entity;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 系统关键词配置（如 当前、本年）
 */
public class SystemConfig implements Serializable {

    /**
     * Null until set; there is no empty default list.
     */
    private List<Config> configs;

    public List<Config> getConfigs() {
        return configs;
    }

    public void setConfigs(List<Config> configs) {
        this.configs = configs;
    }

    public static class Config implements Serializable {

        /**
         * The keyword looked up in the question, stored as given.
         */
        private String keyword;

        /**
         * Aliases of the keyword, as one text.
         */
        private String alias;

        /**
         * 匹配方式：EXACT 精确匹配，FUZZY 未精确匹配时也作为相似结果返回
         */
        private String matchType;

        /**
         * 值类型：QUERY 查询函数，FILTER 过滤函数
         */
        private String valueType;

        /**
         * Name of the function tied to the keyword; valueType tells whether it is a query or a
         * filter function.
         */
        private String functionName;

        /**
         * 附属信息：info、desc
         */
        private Map<String, Object> extend;

        public String getKeyword() {
            return keyword;
        }

        public void setKeyword(String keyword) {
            this.keyword = keyword;
        }

        public String getAlias() {
            return alias;
        }

        public void setAlias(String alias) {
            this.alias = alias;
        }

        public String getMatchType() {
            return matchType;
        }

        public void setMatchType(String matchType) {
            this.matchType = matchType;
        }

        public String getValueType() {
            return valueType;
        }

        public void setValueType(String valueType) {
            this.valueType = valueType;
        }

        public String getFunctionName() {
            return functionName;
        }

        public void setFunctionName(String functionName) {
            this.functionName = functionName;
        }

        public Map<String, Object> getExtend() {
            return extend;
        }

        public void setExtend(Map<String, Object> extend) {
            this.extend = extend;
        }
    }
}
