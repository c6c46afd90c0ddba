package kd.ai.chatbi.common.utils;

import kd.bos.context.RequestContext;

/**
 * 部署相关的工具方法
 */
public class CbiUtils {

    private CbiUtils() {
    }

    /**
     * 本部署的访问地址（含协议），以 "/" 结尾
     */
    public static String getHost() {
        String host = RequestContext.get().getClientFullContextPath();
        if (host == null) {
            return "/";
        }
        return host.endsWith("/") ? host : host + "/";
    }
}
