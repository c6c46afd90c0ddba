// Stand-in for the host platform's thread-bound request context: user, tenant and account from settings
// (chatbi.userId, chatbi.userName, chatbi.tenantId, chatbi.accountId), a trace id per context.
package kd.bos.context;

import java.util.UUID;

import kd.bos.lang.Lang;

public class RequestContext implements Cloneable {
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private long currUserId = Long.getLong("chatbi.userId", 1L);
    private String userName = System.getProperty("chatbi.userName", "admin");
    private String tenantId = System.getProperty("chatbi.tenantId", "chatbi");
    private String accountId = System.getProperty("chatbi.accountId", "1");
    private String traceId = UUID.randomUUID().toString().replace("-", "");
    private String requestId = traceId;

    public static RequestContext get() {
        RequestContext c = CURRENT.get();
        if (c == null) {
            c = new RequestContext();
            CURRENT.set(c);
        }
        return c;
    }

    public static void set(RequestContext c) {
        CURRENT.set(c);
    }

    public static RequestContext copyAndSet(RequestContext c) {
        RequestContext copy = c.copy();
        CURRENT.set(copy);
        return copy;
    }

    /** A fresh context (new trace id) for a new request, as the host creates one per call. */
    public static RequestContext create() {
        RequestContext c = new RequestContext();
        CURRENT.set(c);
        return c;
    }

    public RequestContext copy() {
        try {
            return (RequestContext) clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getTenantCode() {
        return tenantId;
    }

    public String getClientFullContextPath() {
        return "http://127.0.0.1:" + Integer.getInteger("chatbi.port", 8090) + "/";
    }

    public String getGlobalSessionId() {
        return traceId;
    }

    public Lang getLang() {
        return Lang.get();
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String id) {
        this.requestId = id;
    }

    public String getTraceId() {
        return traceId;
    }

    public String getUserName() {
        return userName;
    }
}
