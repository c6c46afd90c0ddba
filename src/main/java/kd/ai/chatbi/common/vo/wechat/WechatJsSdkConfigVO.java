/*
 * Holds the values a page needs to configure the WeChat JS-SDK: app id, nonce string, timestamp
 * and signature. The class only stores them; it does not create the nonce or compute the
 * signature.
 */
package kd.ai.chatbi.common.vo.wechat;

/**
 * 微信 JS-SDK 配置
 */
public class WechatJsSdkConfigVO {

    private String appId;
    private String nonceStr;
    /**
     * A primitive long, so an unset timestamp reads as 0.
     */
    private long timestamp;
    private String signature;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getNonceStr() {
        return nonceStr;
    }

    public void setNonceStr(String nonceStr) {
        this.nonceStr = nonceStr;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }
}
