/*
 * Maps a WeChat jsapi_ticket response to its errcode and ticket; other keys in the response have
 * no field here.
 */
package kd.ai.chatbi.common.vo.wechat;

/**
 * 微信 jsapi_ticket 响应
 */
public class WechatTicketRspVO {

    /**
     * An int, so it reads 0 when it was never set.
     */
    private int errcode;
    private String ticket;

    public int getErrcode() {
        return errcode;
    }

    public void setErrcode(int errcode) {
        this.errcode = errcode;
    }

    public String getTicket() {
        return ticket;
    }

    public void setTicket(String ticket) {
        this.ticket = ticket;
    }
}
