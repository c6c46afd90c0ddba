/*
 * Mutable holder for the inputs to an access token request: the domain, app id and secret, the
 * account and phone that identify the caller, and a reload flag. It has no logic of its own, so
 * callers fill it through setters, and any defaulting or checking happens where it is used.
 */
package kd.ai.chatbi.auth;

/**
 * 获取访问令牌的参数
 */
public class AccessTokenParam {

    private String domain;
    private String appId;
    private String appSecret;
    private String accountId;
    private String phone;
    // 为 true 时不使用缓存的令牌
    private boolean reload;

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public boolean isReload() {
        return reload;
    }

    /**
     * A primitive boolean starts as false, so a parameter whose reload is never set does not ask
     * to skip the cached token.
     */
    public void setReload(boolean reload) {
        this.reload = reload;
    }
}
