/*
 * Gets a login access token from a remote platform in two HTTP POST steps. The first step sends
 * the app id, secret and account id to /api/getAppToken.do for an app token. The second sends the
 * user (a phone value), that app token, the account id and the current request language to
 * /api/login.do. The cached paths store each token in CacheBusinessData under its own region, for
 * as long as the response's expire_time allows, minus a margin. The reload flag skips the cache
 * read but still overwrites the entry. Most methods log failures and return an empty string, so
 * callers test for blank; getAppTokenNoCacheThrowsExp throws instead.
 */
package kd.ai.chatbi.auth.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.ai.chatbi.auth.AccessTokenHelper;
import kd.ai.chatbi.auth.AccessTokenParam;
import kd.ai.chatbi.common.utils.CacheBusinessData;
import kd.ai.chatbi.common.utils.OkHttpUtil;
import kd.ai.chatbi.common.utils.ShortIdUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 星瀚登录helper
 */
public class XhAccessTokenHelper implements AccessTokenHelper {

	private static final Log logger = LogFactory.getLog(XhAccessTokenHelper.class);

	/**
	 * Map-based variant of the typed entry point, reading the same fields by string key. A missing
	 * "reload" means false, and a non-Boolean value there fails the cast with ClassCastException.
	 */
	@Deprecated
	public String getAccessToken(Map<String, Object> params) {

		String domain = (String) params.get("domain");
		String phone = (String) params.get("phone");
		String appId = (String) params.get("appId");
		String appSecret = (String) params.get("appSecret");
		String accountId = (String) params.get("accountId");
		boolean reload = params.get("reload") != null ? (Boolean) params.get("reload") : false; // 是否强制刷新

		String accessToken = "";
		// 1. 调用星瀚接口获取apptoken
		String appToken = getAppToken(domain, appId, appSecret, accountId, reload);
		// Login is only attempted with a non-blank app token; otherwise the empty string is
		// returned without a second request.
		if (!StringUtils.isBlank(appToken)) {
			// 2. 调用星瀚接口、获取accessToken
			accessToken = getXhAccessToken(domain, phone, appToken, accountId, reload);
		}

		return accessToken;
	}

	@Override
	public String getAccessToken(AccessTokenParam accessTokenParam) {
		String accessToken = "";
		// 1. 调用星瀚接口获取apptoken
		String appToken = getAppToken(accessTokenParam.getDomain(), accessTokenParam.getAppId(), accessTokenParam.getAppSecret(),
				accessTokenParam.getAccountId(), accessTokenParam.isReload());
		if (!StringUtils.isBlank(appToken)) {
			// 2. 调用星瀚接口、获取accessToken
			accessToken = getXhAccessToken(accessTokenParam.getDomain(), accessTokenParam.getPhone(), appToken, accessTokenParam.getAccountId(),
					accessTokenParam.isReload());
		}

		return accessToken;
	}

	/**
	 * 获取星瀚appToken，带缓存机制
	 */
	public String getAppToken(String domain, String appId, String appSecret, String accountId, boolean reload) {

		String url = domain + "/api/getAppToken.do";
		JSONObject body = new JSONObject();
		body.put("appId", appId);
		body.put("appSecret", appSecret);
		body.put("accountId", accountId);

		String resp = "";
		String appToken = "";
		try {
			String cacheKey = domain + "-" + accountId + "-" + appId;
			if (reload) {
				// A forced reload always calls the endpoint and replaces any cached entry, but
				// only when the response reports success.
				resp = OkHttpUtil.post(url, body.toJSONString(), null);
				JSONObject result = JSON.parseObject(resp);
				// Success needs both status true and state "success"; otherwise appToken stays ""
				// and nothing is cached.
				if (result.getBooleanValue("status") && StringUtils.equals("success", result.getString("state"))) {
					appToken = result.getJSONObject("data").getString("app_token");
					long expireTime = result.getJSONObject("data").getLongValue("expire_time");
					// expire_time is compared with the current epoch milliseconds and turned into
					// seconds left, e.g. now + 7,200,000 ms gives 7200, cached for 7190.
					int timeout = (int) ((expireTime - System.currentTimeMillis()) / 1000);
					CacheBusinessData.set("xhapptoken", cacheKey, appToken, timeout - 10);
				}
			} else {
				// On a cache hit no request is made; a blank cached value counts as a miss.
				String xhapptoken = CacheBusinessData.get("xhapptoken", cacheKey);
				if (!StringUtils.isBlank(xhapptoken)) {
					appToken = xhapptoken;
				} else {
					resp = OkHttpUtil.post(url, body.toJSONString(), null);
					JSONObject result = JSON.parseObject(resp);
					if (result.getBooleanValue("status") && StringUtils.equals("success", result.getString("state"))) {
						appToken = result.getJSONObject("data").getString("app_token");
						long expireTime = result.getJSONObject("data").getLongValue("expire_time");
						int timeout = (int) ((expireTime - System.currentTimeMillis()) / 1000);
						CacheBusinessData.set("xhapptoken", cacheKey, appToken, timeout - 10);
					}
				}
			}
		} catch (Exception e) {
			// Any failure lands here: network errors, an unparsable body, or a missing data object
			// (NullPointerException). The method then returns whatever appToken held, usually "".
			String msg = String.format("getAppToken失败:url:%s %n", url);
			ShortIdUtil.getSid();
			logger.error(msg, e);
		}
		return appToken;
	}

    /**
     * Unlike getAppToken, this neither reads nor writes the cache, and it reports failure as
     * exceptions rather than "". Network errors from post propagate, an unparsable body becomes a
     * KDBizException carrying the raw response, and a failed status becomes one carrying errorMsg.
     */
    public String getAppTokenNoCacheThrowsExp(String domain, String appId, String appSecret, String accountId) throws Exception {
        String url = domain + "/api/getAppToken.do";
        JSONObject body = new JSONObject();
        body.put("appId", appId);
        body.put("appSecret", appSecret);
        body.put("accountId", accountId);
        String appToken = "";

        String resp = OkHttpUtil.post(url, body.toJSONString(), null);
        JSONObject result = new JSONObject();
		try{
			result = JSON.parseObject(resp);
		}catch (JSONException e){
			throw new KDBizException("获取appToken接口调用失败，接口响应：" + resp);
		}
        if (result.getBooleanValue("status") && StringUtils.equals("success", result.getString("state"))) {
            appToken = result.getJSONObject("data").getString("app_token");
        } else {
        	throw new KDBizException(result.getString("errorMsg"));
        }
        return appToken;
    }

	/**
	 * 获取星瀚accessToken
	 * 
	 * @return
	 */
	private String getXhAccessToken(String domain, String phone, String appToken, String accountId, boolean reload) {
		String url = domain + "/api/login.do";
		JSONObject body = new JSONObject();
		body.put("user", phone);
		body.put("apptoken", appToken);
		body.put("accountId", accountId);
		// 增加多语言
		String resp = "";
		String accessToken = "";
		try {
			// Taking the language from the request context inside the try means a missing context
			// is logged and yields "" rather than throwing.
			Lang lang = RequestContext.get().getLang();
			body.put("language",  lang.toString());
			// The language is part of the key, so one user gets a separate cached token per
			// language, e.g. "acc1-tok-138...-zh_CN".
			String cacheKey = accountId + "-" + appToken + "-" + phone + "-" + lang;
			if (reload) {
				resp = OkHttpUtil.post(url, body.toJSONString(), null);
				JSONObject result = JSON.parseObject(resp);
				if (result.getBooleanValue("status") && StringUtils.equals("success", result.getString("state"))) {
					accessToken = result.getJSONObject("data").getString("access_token");
					long expireTime = result.getJSONObject("data").getLongValue("expire_time");
					// On this reload path the entry is cached with a 10 second margin before
					// expiry.
					int timeout = (int) ((expireTime - System.currentTimeMillis()) / 1000);
					CacheBusinessData.set("xhaccesstoken",
							cacheKey, accessToken, timeout - 10);
				}
			} else {
				String xhaccesstoken = CacheBusinessData.get("xhaccesstoken", cacheKey);
				if (!StringUtils.isBlank(xhaccesstoken)) {
					accessToken = xhaccesstoken;
				} else {
					resp = OkHttpUtil.post(url, body.toJSONString(), null);
					JSONObject result = JSON.parseObject(resp);
					if (result.getBooleanValue("status") && StringUtils.equals("success", result.getString("state"))) {
						accessToken = result.getJSONObject("data").getString("access_token");
						long expireTime = result.getJSONObject("data").getLongValue("expire_time");
						int timeout = (int) ((expireTime - System.currentTimeMillis()) / 1000);
						// This path keeps a 60 second margin instead, so 7200 seconds left is
						// cached for 7140.
						CacheBusinessData.set("xhaccesstoken",
								cacheKey, accessToken, timeout - 60);
					}
				}
				logger.info("获取getXhAccessToken ,cacheKey成功");
			}

		} catch (Exception e) {
			ShortIdUtil.getSid();
			String msg = String.format("获取accessToken失败:url:%s %n", url);
			logger.error(msg, e);
		}
		return accessToken;
	}
	
	/**
	 * 不带缓存版本
	 * @param params
	 * @return
	 */
	public String getAccessTokenNoCache(Map<String, Object> params) {

		// Only the login step bypasses the cache; the app token still comes from getAppToken,
		// which reads the cache unless reload is true.
		String domain = (String) params.get("domain");
		String phone = (String) params.get("phone");
		String appId = (String) params.get("appId");
		String appSecret = (String) params.get("appSecret");
		String accountId = (String) params.get("accountId");
		boolean reload = params.get("reload") != null ? (Boolean) params.get("reload") : false; // 是否强制刷新

		String accessToken = "";
		// 1. 调用星瀚接口获取apptoken
		String appToken = getAppToken(domain, appId, appSecret, accountId, reload);
		if (!StringUtils.isBlank(appToken)) {
			String url = domain + "/api/login.do";
			JSONObject body = new JSONObject();
			body.put("user", phone);
			body.put("apptoken", appToken);
			body.put("accountId", accountId);
			// This call sits outside the try, so a missing request context propagates to the
			// caller instead of returning "".
			Lang lang = RequestContext.get().getLang();
			body.put("language",  lang.toString());
			String resp = "";
			try {
				resp = OkHttpUtil.post(url, body.toJSONString(), null);
				JSONObject result = JSON.parseObject(resp);
				if (result.getBooleanValue("status") && StringUtils.equals("success", result.getString("state"))) {
					accessToken = result.getJSONObject("data").getString("access_token");
				}

			} catch (Exception e) {
				String msg = String.format("获取accessToken失败:url:%s %n", url);
				logger.error(msg, e);
			}
		}
		return accessToken;
	}
}
