/*
 * Builds WeChat JS-SDK config for a page URL. The wechat_js_sdk_config JSON supplies WeChatAppId
 * and WeChatAppSec. getJsapiTicket returns a cached jsapi_ticket or fetches an access token and
 * then a ticket from the WeChat API, caching the ticket under a key that includes the app secret.
 * generateJsSdkConfig then signs the ticket, a random nonce, the timestamp in seconds and the url
 * with SHA-1, and returns them with the appId. Callers obtain the instance through ServiceFactory
 * via getInstance.
 */
package kd.ai.chatbi.service;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import kd.ai.chatbi.common.config.ChatBiConfig;
import kd.ai.chatbi.common.utils.StringUtils;
import kd.ai.chatbi.common.vo.wechat.WechatJsSdkConfigVO;
import kd.ai.chatbi.common.vo.wechat.WechatTicketRspVO;
import kd.ai.chatbi.common.vo.wechat.WechatTokenRspVO;
import kd.ai.chatbi.servicehelper.ServiceFactory;
import kd.ai.chatbi.utils.CacheUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 微信JS SDK服务
 * 用于处理微信JS SDK的配置签名相关功能
 */
public class WechatJsSdkService {
    private final Log logger = LogFactory.getLog(WechatJsSdkService.class);


    /**
     * One static client is shared by every instance and call.
     */
    private static final OkHttpClient client = new OkHttpClient();

    // 缓存jsapi_ticket
    private static final String TICKET_CACHE_KEY = "WebChat_jsapi_ticket";

    public static WechatJsSdkService getInstance() {
        return (WechatJsSdkService) ServiceFactory.getService("WechatJsSdkService");
    }

    /**
     * 生成微信JS SDK签名
     *
     * @param url 需要签名的页面URL
     * @return 签名配置信息
     */
    public WechatJsSdkConfigVO generateJsSdkConfig(String url) {
        // 获取微信appId 和 appSecret
        String configValue = ChatBiConfig.getConfigValue("wechat_js_sdk_config");

        // 获取jsapi_ticket
        String jsapiTicket = getJsapiTicket(configValue);
        // getJsapiTicket swallows network and response errors, so those failures reach the caller
        // here as SIGNATURE_ERROR.
        if (StringUtils.isEmpty(jsapiTicket)) {
            logger.info("jsapiTicket is empty,IGNATURE_ERROR,获取jsapi_ticket失败");
            throw new KDBizException("SIGNATURE_ERROR,获取jsapi_ticket失败");
        }

        // 生成随机字符串
        String nonceStr = UUID.randomUUID().toString();

        // 当前时间戳（秒）
        long timestamp = System.currentTimeMillis() / 1000;

        // 构造签名字符串
        String signStr = String.format("jsapi_ticket=%s&noncestr=%s&timestamp=%d&url=%s",
                jsapiTicket, nonceStr, timestamp, url);

        // 生成SHA1签名
        String signature = sha1(signStr);

        // The VO must carry the same nonceStr and timestamp that went into signStr, or they won't
        // match the signature.
        WechatJsSdkConfigVO configVO = new WechatJsSdkConfigVO();
        configVO.setAppId(JSONObject.parseObject(configValue).getString("WeChatAppId"));
        configVO.setNonceStr(nonceStr);
        configVO.setTimestamp(timestamp);
        configVO.setSignature(signature);

        return configVO;
    }

    /**
     * 获取jsapi_ticket
     * 调用微信API获取jsapi_ticket，并缓存
     *
     * @return jsapi_ticket
     */
    private String getJsapiTicket(String configValue) {

        // A missing or empty config fails immediately with CONFIG_MISSING.
        if (StringUtils.isEmpty(configValue)) {
            logger.info("CONFIG_MISSING,未配置微信配置，请联系管理员配置");
            throw new KDBizException("CONFIG_MISSING,未配置微信配置，请联系管理员配置");
        }
        // getWechatAppSec runs outside the try below, so a missing secret propagates as
        // CONFIG_MISSING. Putting the secret in the key gives each configuration its own cached
        // ticket.
        String cacheKey = TICKET_CACHE_KEY + "_" + getWechatAppSec(JSONObject.parseObject(configValue));
        // 尝试从缓存获取
        String jsapiTicket = CacheUtils.get("jsapiTicket", cacheKey);

        // A cache hit returns at once, with no network call.
        if (!StringUtils.isEmpty(jsapiTicket)) {
            return jsapiTicket;
        } else {
            // Every exception in this block, including the CONFIG_MISSING checks, is caught and
            // only logged, so a failed fetch returns the cached value that was just found empty.
            try {
                // 检查微信配置是否正确
                if(JSONObject.parseObject(configValue).getString("WeChatAppId").isEmpty()){
                    logger.info("CONFIG_MISSING,未正确配置WeChatAppId，请联系管理员配置");
                    throw new KDBizException("CONFIG_MISSING,未正确配置WeChatAppId，请联系管理员配置");
                }
                if (JSONObject.parseObject(configValue).getString("WeChatAppSec").isEmpty()) {
                    logger.info("CONFIG_MISSING,未正确配置WeChatAppSec，请联系管理员配置");
                    throw new KDBizException("CONFIG_MISSING,未正确配置WeChatAppSec，请联系管理员配置");
                }
                String AppId = JSONObject.parseObject(configValue).getString("WeChatAppId");
                String appSecret = JSONObject.parseObject(configValue).getString("WeChatAppSec");

                // 获取access_token
                String tokenUrl = "https://api.weixin.qq.com/cgi-bin/token?grant_type=client_credential&appid="
                        + AppId + "&secret=" + appSecret;

                // The first call exchanges the app id and secret for an access token, which the
                // second call uses to get the ticket.
                String tokenJson = httpGet(tokenUrl);
                WechatTokenRspVO token = JSONObject.parseObject(tokenJson, WechatTokenRspVO.class);

                if (token == null) {
                    logger.info("TOKEN_ERROR, 获取access_token失败");
                    throw new KDBizException("TOKEN_ERROR, 获取access_token失败");
                }

                // 获取jsapi_ticket
                String ticketUrl = "https://api.weixin.qq.com/cgi-bin/ticket/getticket?type=jsapi"
                        + "&access_token=" + token.getAccess_token();

                String ticketJson = httpGet(ticketUrl);
                WechatTicketRspVO ticket = JSONObject.parseObject(ticketJson, WechatTicketRspVO.class);

                // Only a positive errcode counts as a failure, so errcode 0 is accepted.
                if (ticket == null || ticket.getErrcode() > 0) {
                    logger.info("TICKET_ERROR, 获取ticket失败");
                    throw new KDBizException("TICKET_ERROR, 获取ticket失败");
                }

                // The fetched ticket is stored with a lifetime argument of 7000 under the
                // secret-based key, so later calls return it from the cache check.
                jsapiTicket = ticket.getTicket();

                // 缓存ticket
                CacheUtils.set("jsapiTicket", cacheKey, jsapiTicket, 7000);
            } catch (Exception e) {
                // Only the message is logged. The exception does not propagate.
                logger.error("Network_ERROR:微信接口调用失败：{}",e.getMessage());
            }
        }
        return jsapiTicket;
    }

    /**
     * Returns the secret for the cache key and throws CONFIG_MISSING when WeChatAppSec is absent
     * or empty.
     */
    private String getWechatAppSec(JSONObject config) {
        //判断微信配置是否配置
        if (StringUtils.isEmpty(config.toString())) {
            logger.info("CONFIG_MISSING,未配置微信配置，请联系管理员配置");
            throw new KDBizException("CONFIG_MISSING,未配置微信配置，请联系管理员配置");
        }

        //验证微信AppSecret是否正确配置
        if (StringUtils.isEmpty(config.getString("WeChatAppSec"))) {
            logger.info("CONFIG_MISSING,未正确配置微信AppSecret，请联系管理员配置");
            throw new KDBizException("CONFIG_MISSING,未正确配置微信AppSecret，请联系管理员配置");
        }

        return config.getString("WeChatAppSec");
    }

    /**
     * 发送HTTP GET请求
     *
     * @param url 请求URL
     * @return 响应结果
     */
    private String httpGet(String url) throws IOException {
        Request request = new Request.Builder()
                .url(url)
                .build();
        // try-with-resources closes the response. A non-2xx status throws IOException with the
        // code, for example 500 gives "HTTP请求失败：500".
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                logger.info("HTTP请求失败：{}", response.code());
                throw new IOException("HTTP请求失败：" + response.code());
            }
            return response.body().string();
        }
    }

    /**
     * SHA1摘要算法
     *
     * @param input 输入字符串
     * @return SHA1摘要字符串
     */
    private static String sha1(String input) {
        try {
            MessageDigest mDigest = MessageDigest.getInstance("SHA-1");
            // getBytes() encodes with the platform default charset.
            byte[] result = mDigest.digest(input.getBytes());
            StringBuilder sb = new StringBuilder();
            for (byte b : result) {
                // Each byte becomes two lowercase hex digits, so a byte of -1 gives ff and the
                // 20-byte digest gives 40 characters.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new KDBizException("SIGNATURE_ERROR:SHA-1算法不支持");
        }
    }
}
