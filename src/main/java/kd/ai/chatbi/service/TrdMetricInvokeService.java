/*
 * Calls an external metric model service in one of two ways and returns its result as a JSON
 * string. httpInvoke parses a JSON auth config, gets an access token through getAccessToken, and
 * POSTs the params as JSON to the configured url. The dispatch path first turns a data source id
 * into an app and implementation class with getTrdModelInfo, which does two table lookups. It then
 * runs DispatchServiceHelper.invokeBizService on the common thread pool, copying the caller's
 * RequestContext onto the worker thread, and waits for the result up to a configured timeout. Any
 * failure on the dispatch path is logged and rethrown as a KDBizException.
 */
package kd.ai.chatbi.service;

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
 * 调用第三方指标服务
 */
public class TrdMetricInvokeService {

    private static final Log log = LogFactory.getLog(TrdMetricInvokeService.class);

    /**
     * 通过http的方式调用第三方指标模型服务
     */
    public static String httpInvoke(String authConfig, Object params) {
        // The one parsed config supplies both the credential fields read by getAccessToken and the
        // target url read below.
        JSONObject jsonObject = JSONObject.parseObject(authConfig);
        // 获取token
        String accessToken = getAccessToken(jsonObject);
        // The same configured number of seconds is passed as both timeout arguments of OkHttpUtil.post.
        int timeout = Integer.parseInt(ChatBiConfig.getConfigValue("cbi_invoke_trdservice_timeout", "10"));
        // 请求第三方指标模型
        return OkHttpUtil.post(jsonObject.getString("url"), JSONObject.toJSONString(params), MapUtils.of("access_token", accessToken,
                "Content-Type", "application/json"), timeout, timeout);
    }

    /**
     * 通过dispatch的方式调用第三方指标模型服务
     */
    public static String invoke(String dataSourceId, String method, Object params) {
        // Only appId and implClass from the lookup are used here, and implClass becomes the
        // dispatched service name.
        Map<String, String> trdModelIdMap = getTrdModelInfo(dataSourceId);
        return invoke(trdModelIdMap.get("appId"), trdModelIdMap.get("implClass"), method, params);
    }

    /**
     * 通过dispatch的方式调用第三方指标模型服务
     */
    public static String invoke(String appId, String serviceName, String method, Object params) {
        // The appId argument is resolved through the metadata cache, and the app's number and
        // lowercased cloud number are what dispatch receives.
        AppInfo appInfo = AppMetadataCache.getAppInfo(appId);
        String cloudId = appInfo.getCloudNum().toLowerCase();
        appId = appInfo.getNumber();

        // 准备线程池调用指标服务
        RequestContext requestContext = RequestContext.get();
        // appId is reassigned above, so it is not effectively final and cannot be captured by the
        // lambda; these copies can be.
        String finalCloudId = cloudId;
        String finalAppId = appId;
        Future futureResult = ThreadPoolFactory.COMMON_POOL.submit(() -> {
            try {
                // 重新设置requestContext
                RequestContext.set(requestContext);
                // A String is passed through unchanged, while any other object is serialized to
                // JSON and parsed back into a JSONObject, so a Map or bean reaches the service as
                // a JSONObject.
                Object paramObject = (params instanceof String)
                                ? params
                                : JSONObject.parseObject(JSONObject.toJSONString(params));
                return DispatchServiceHelper.invokeBizService(finalCloudId, finalAppId, serviceName,
                        method, new Object[] { paramObject });
            } catch (Exception exception) {
                // Rethrowing makes the Future complete exceptionally, so get below throws an
                // ExecutionException whose cause is this exception.
                log.error("invoke TrdMetric service:{},{},{} error：", serviceName, method, params, exception);
                throw exception;
            }
        });

        // 阻塞获取返回结果
        try {
            // The same config key as httpInvoke is read here, but with a default of 300 seconds
            // instead of 10. A timed get does not cancel the task when it times out.
            Object result = futureResult.get(
                    Integer.parseInt(ChatBiConfig.getConfigValue("cbi_invoke_trdservice_timeout", "300")),
                    TimeUnit.SECONDS);
            // Even a String result is serialized again, so abc comes back as the quoted JSON
            // string "abc".
            return JSONObject.toJSONString(result);
        } catch (Exception e) {
            log.error("invoke TrdMetric service:{},{},{} error：", serviceName, method, params, e);
            // For an ExecutionException, getCause is the exception thrown inside the task.
            throw new KDBizException("第三方指标模型-异步线程调用远程异常：" + e.getCause());
        }
    }

    /**
     * 获取第三方token
     */
    protected static String getAccessToken(JSONObject jsonObject) {
        // 准备参数
        Map<String, Object> params = new HashMap<>(8);
        // Keys missing from the config are stored as null values.
        params.put("domain", jsonObject.getString("domain"));
        params.put("phone", jsonObject.getString("phone"));
        params.put("appId", jsonObject.getString("appId"));
        params.put("appSecret", jsonObject.getString("appSecret"));
        params.put("accountId", jsonObject.getString("accountId"));

        // 获取access_token
        XhAccessTokenHelper xhAccessTokenHelper = (XhAccessTokenHelper)ServiceFactory.getService("XhAccessTokenHelper");
        String accessToken = xhAccessTokenHelper.getAccessToken(params);
        return accessToken;
    }

    /**
     * Reads ftrdmetricid from the data source row, then reads that metric's cloud, app and impl
     * class. Each query uses only the first row. A missing metric row gives null, and a null
     * metric id makes Long.parseLong throw NumberFormatException.
     */
    private static Map<String, String> getTrdModelInfo(String dataSourceId) {
        // 获取数据模型信息
        String sql = "select ftrdmetricid from t_cbi_datasource where fid = ?";
        String dataModelId = DB.query(CBIConstant.DB_ROUTE, sql, new Object[] {Long.parseLong(dataSourceId)},
                rs -> {
                    if (rs.next()) {
                        return rs.getString("ftrdmetricid");
                    }
                    return null;
                });

        // 获取本体模型appId
        sql = "select fcloudid,fappid,fimplclass from t_cbi_trd_metric where fid = ?";
        Map<String, String> result = DB.query(CBIConstant.DB_ROUTE, sql, new Object[]{Long.parseLong(dataModelId)},
                rs -> {
                    if (rs.next()) {
                        return MapUtils.of("cloudId", rs.getString("fcloudid"),
                                "appId", rs.getString("fappid"),
                                "implClass", rs.getString("fimplclass"));
                    }
                    return null;
                });
        return result;
    }

}
