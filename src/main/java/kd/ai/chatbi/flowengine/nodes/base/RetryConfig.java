/*
 * Retry settings that BaseNode reads after each attempt that did not succeed.
 */
package kd.ai.chatbi.flowengine.nodes.base;

/**
 * Retry settings of a node (retry_config): how many retries, and the pause between them in ms.
 */
public class RetryConfig {
    /**
     * Retries after the first attempt, so 2 means at most three runs; 0 or less means none.
     */
    private int maxRetries;
    /**
     * Pause in milliseconds before each retry; negative values pause for zero.
     */
    private int retryInterval;
    /**
     * When false, no retry happens whatever maxRetries says.
     */
    private boolean retryEnabled;

    public RetryConfig() {
    }

    public RetryConfig(int maxRetries, int retryInterval, boolean retryEnabled) {
        this.maxRetries = maxRetries;
        this.retryInterval = retryInterval;
        this.retryEnabled = retryEnabled;
    }

    public int getMaxRetries() {
        return maxRetries;
    }

    public void setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
    }

    public int getRetryInterval() {
        return retryInterval;
    }

    public void setRetryInterval(int retryInterval) {
        this.retryInterval = retryInterval;
    }

    public boolean isRetryEnabled() {
        return retryEnabled;
    }

    public void setRetryEnabled(boolean retryEnabled) {
        this.retryEnabled = retryEnabled;
    }
}
