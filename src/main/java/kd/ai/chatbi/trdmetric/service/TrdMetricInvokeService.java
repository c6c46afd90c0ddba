/*
 * Runs third-party metric calls either as a direct HTTP post or as a business-service dispatch to
 * another app. The HTTP path turns a JSON auth config into an access token through the
 * XhAccessTokenHelper service and posts the parameters as JSON. The dispatch path can resolve the
 * target app from a data source through two database lookups. It runs the call on the shared
 * common pool under the caller's request context and waits with a configurable timeout, returning
 * the result as a JSON string.
 */
package kd.ai.chatbi.trdmetric.service;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import kd.ai.chatbi.auth.impl.XhAccessTokenHelper;
import kd.ai.chatbi.common.config.ChatBiConfig;
import kd.ai.chatbi.common.cons.CBIConstant;
import kd.ai.chatbi.common.utils.MapUtils;
import kd.ai.chatbi.common.utils.OkHttpUtil;
import kd.ai.chatbi.servicehelper.ServiceFactory;
import kd.ai.chatbi.threadpool.ThreadPoolFactory;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 第三方模型调用service
 */
public class TrdMetricInvokeService {
    private static final Log log = LogFactory.getLog(TrdMetricInvokeService.class);

    public static String httpInvoke(String authConfig, Object params) {
        JSONObject jsonObject = JSONObject.parseObject(authConfig);
        String accessToken = getAccessToken(jsonObject);
        // The same timeout in seconds, default 10, is passed as both timeout arguments of the
        // post.
        int timeout = Integer.parseInt(ChatBiConfig.getConfigValue("cbi_invoke_trdservice_timeout", "10"));
        return OkHttpUtil.post(jsonObject.getString("url"), JSONObject.toJSONString(params), MapUtils.of(
                "access_token", accessToken,
                "Content-Type", "application/json"), timeout, timeout);
    }


    public static String invoke(String dataSourceId, String method, Object params) {
        Map<String, String> trdModelIdMap = getTrdModelInfo(dataSourceId);
        // The metric's appId names the target app and its implClass serves as the service name for
        // the dispatch.
        return invoke(trdModelIdMap.get("appId"), trdModelIdMap.get("implClass"), method, params);
    }

    public static String invoke(String appId, String serviceName, String method, Object params) {
        AppInfo appInfo = AppMetadataCache.getAppInfo(appId);
        // The dispatch uses the app number and the lowercased cloud number from the cached
        // metadata in place of the given id.
        String cloudId = appInfo.getCloudNum().toLowerCase();
        appId = appInfo.getNumber();
        // Captured here and set again inside the task, so the dispatched call runs under the
        // caller's request context on the pool thread.
        RequestContext requestContext = RequestContext.get();
        String finalCloudId = cloudId;
        String finalAppId = appId;
        Future futureResult = ThreadPoolFactory.COMMON_POOL.submit(() -> {
            try {
                RequestContext.set(requestContext);
                // 非字符串参数转换为JSONObject后再传给远程方法
                Object paramObject = params instanceof String ? params : JSONObject.parseObject(JSONObject.toJSONString(params));
                return DispatchServiceHelper.invokeBizService(finalCloudId, finalAppId, serviceName, method, new Object[]{paramObject});
            } catch (Exception exception) {
                log.error("invoke TrdMetric service:{},{},{} error：", serviceName, method, params, exception);
                // Rethrowing makes the future complete exceptionally, so the waiting get below
                // fails too.
                throw exception;
            }
        });
        try {
            // Waits in seconds, default 300, on the same key that httpInvoke reads in seconds with a
            // default of 10.
            Object result = futureResult.get(Integer.parseInt(ChatBiConfig.getConfigValue("cbi_invoke_trdservice_timeout", "300")), TimeUnit.SECONDS);
            // A String result is serialized too, so it comes back as a quoted JSON string.
            return JSONObject.toJSONString(result);
        } catch (Exception e) {
            log.error("invoke TrdMetric service:{},{},{} error：", serviceName, method, params, e);
            // For a task failure, the message carries the exception the task rethrew, taken as the
            // cause of the exception thrown by get.
            throw new KDBizException("第三方指标模型-异步线程调用远程异常：" + e.getCause());
        }
    }

    /**
     * Unlike the data-cloud variant, the phone comes from the auth config, alongside domain,
     * appId, appSecret and accountId.
     */
    protected static String getAccessToken(JSONObject jsonObject) {
        Map<String, Object> params = new HashMap<>(8);
        params.put("domain", jsonObject.getString("domain"));
        params.put("phone", jsonObject.getString("phone"));
        params.put("appId", jsonObject.getString("appId"));
        params.put("appSecret", jsonObject.getString("appSecret"));
        params.put("accountId", jsonObject.getString("accountId"));
        XhAccessTokenHelper xhAccessTokenHelper = (XhAccessTokenHelper) ServiceFactory.getService("XhAccessTokenHelper");
        String accessToken = xhAccessTokenHelper.getAccessToken(params);
        return accessToken;
    }

    private static Map<String, String> getTrdModelInfo(String dataSourceId) {
        String sql = "select ftrdmetricid from t_cbi_datasource where fid = ?";
        // Each query returns its first row's value or null; a missing data source row or a null
        // ftrdmetricid makes Long.parseLong throw on the second query.
        String dataModelId = DB.query(CBIConstant.DB_ROUTE, sql, new Object[]{Long.parseLong(dataSourceId)}, rs -> {
            while (rs.next()) {
                return rs.getString("ftrdmetricid");
            }
            return null;
        });
        sql = "select fcloudid,fappid,fimplclass from t_cbi_trd_metric where fid = ?";
        Map<String, String> result = DB.query(CBIConstant.DB_ROUTE, sql, new Object[]{Long.parseLong(dataModelId)}, rs -> {
            while (rs.next()) {
                return MapUtils.of("cloudId", rs.getString("fcloudid"),
                        "appId", rs.getString("fappid"),
                        "implClass", rs.getString("fimplclass")
                );
            }
            return null;
        });
        // Null when no t_cbi_trd_metric row has the resolved id.
        return result;
    }
}
