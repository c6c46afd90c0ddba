/*
 * Holds the settings common to all node types, bound by BaseNode from the "data" part of a node's
 * config and read by its retry and error handling.
 */
package kd.ai.chatbi.flowengine.nodes.base;

import java.util.List;
import java.util.Map;

/**
 * The data every node has: title, type, version, retry settings and the error strategy
 * ("fail-branch" or "default-value", with default_value [{key, type, value}]).
 */
public class BaseNodeData {
    private String title;
    private String type;
    private String version;
    /**
     * Null means a failed attempt is never retried.
     */
    private RetryConfig retryConfig;
    /**
     * Compared as exact text with "fail-branch" and "default-value"; any other value, null
     * included, leaves a failure as FAILED.
     */
    private String errorStrategy;
    /**
     * BaseNode reads only "key" and "value" from each entry; a null list gives just the "error"
     * output.
     */
    private List<Map<String, Object>> defaultValue;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public RetryConfig getRetryConfig() {
        return retryConfig;
    }

    public void setRetryConfig(RetryConfig retryConfig) {
        this.retryConfig = retryConfig;
    }

    public String getErrorStrategy() {
        return errorStrategy;
    }

    public void setErrorStrategy(String errorStrategy) {
        this.errorStrategy = errorStrategy;
    }

    public List<Map<String, Object>> getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(List<Map<String, Object>> defaultValue) {
        this.defaultValue = defaultValue;
    }
}
