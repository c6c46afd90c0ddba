// Stands in for the host's kd.bos.db.RequestContextInfo: tenant and account the data sources are kept under.
package kd.bos.db;

import kd.bos.context.RequestContext;

public class RequestContextInfo {
    private final String tenantId;
    private final String accountId;

    private RequestContextInfo(String tenantId, String accountId) {
        this.tenantId = tenantId;
        this.accountId = accountId;
    }

    public static RequestContextInfo get() {
        RequestContext ctx = RequestContext.get();
        return new RequestContextInfo(ctx.getTenantId(), ctx.getAccountId());
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }
}
