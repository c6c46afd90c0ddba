/*
 * Holds the settings an LLM node calls its service with. The service number, model and read
 * timeout are fixed at construction, while the token limit is optional and is set afterwards.
 */
package kd.ai.chatbi.flowengine.api;

/**
 * The LLM service an LLM node uses: service number, model and read timeout (ms).
 */
public class LLMConfig {
    private final String number;
    private final String model;
    private final long readTimeout;
    /**
     * Stays null until setMaxToken is called. The getter returns the boxed value, so "not set" can
     * be told apart from zero.
     */
    private Integer maxToken;

    public LLMConfig(String number, String model, long readTimeout) {
        this.number = number;
        this.model = model;
        this.readTimeout = readTimeout;
    }

    public String getNumber() {
        return number;
    }

    public String getModel() {
        return model;
    }

    public long getReadTimeout() {
        return readTimeout;
    }

    public Integer getMaxToken() {
        return maxToken;
    }

    public void setMaxToken(int maxToken) {
        this.maxToken = maxToken;
    }
}
