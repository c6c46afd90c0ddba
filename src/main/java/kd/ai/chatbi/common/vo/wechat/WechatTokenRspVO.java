/*
 * Maps a WeChat access_token response to its single token field.
 */
package kd.ai.chatbi.common.vo.wechat;

/**
 * 微信 access_token 响应
 */
public class WechatTokenRspVO {

    /**
     * The underscore name keeps the bean property the same as the response's access_token key.
     */
    private String access_token;

    public String getAccess_token() {
        return access_token;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }
}
