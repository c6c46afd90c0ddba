/*
 * Makes sure the current user has accepted the AI privacy agreements on the remote service. It
 * caches the answer in a local cache keyed by phone number. getSysUserAgreeRmote first queries
 * acceptance. If that is not true, it signs the tenant agreement and then the user policy. Each
 * step goes through remoteCall, which builds shared headers and the assistant-specific URL from
 * the message's auth config. It reads the Boolean "data" field of the reply.
 */
package kd.ai.chatbi.service.chat;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.ai.chatbi.common.config.ChatBiConfig;
import kd.ai.chatbi.common.utils.MapUtils;
import kd.ai.chatbi.common.utils.OkHttpUtil;
import kd.ai.chatbi.common.vo.AiChatMessageVO;
import kd.ai.chatbi.utils.LocalCacheUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.constant.HttpMethod;

public class AgentUserAgreeService extends AiChatAbstractService{
    private static final Log log = LogFactory.getLog(AgentUserAgreeService.class);
    private final static String QUERY_AGREE_URL = "/v2/gai/privacy/isUserAgree";
    private final static String SIGN_AGREE_URL = "/v2/gai/privacy/signPrivacyAgreement";

    public static Boolean getSysUserAgreeRmote(AiChatMessageVO aiChatMessageVo, JSONObject authconfig){
        Object result;
        String cacheDir ="cmappSysUserAgreeHttp";
        String phone = authconfig.getString("phone");
        Object resultCache = LocalCacheUtil.getCacheByKey( cacheDir, phone);
        // Only a cached TRUE skips the remote calls; a cached FALSE or nothing triggers the
        // query-and-sign sequence again.
        if( !Boolean.TRUE.equals(resultCache)) {

            result = remoteCall(aiChatMessageVo, null, HttpMethod.GET, QUERY_AGREE_URL);
            // Signing runs only when the query did not return true, and the user policy is signed
            // only after the tenant agreement returned true.
            if (!Boolean.TRUE.equals(result)) {
                // 查询为false 则执行协议同意
                String paramTent = JSONObject.toJSONString(MapUtils.of("agreementType", "TENANT_PRIVACY_AGREEMENT", "signFlag", true));
                result = remoteCall(aiChatMessageVo, paramTent, HttpMethod.POST, SIGN_AGREE_URL);
                if (Boolean.TRUE.equals(result)) {
                    String paramUser = JSONObject.toJSONString(MapUtils.of("agreementType", "USER_PRIVACY_POLICY", "signFlag", true));
                    result = remoteCall(aiChatMessageVo, paramUser, HttpMethod.POST, SIGN_AGREE_URL);
                }
            }
            // 成功时缓存
            if(result != null ){
                LocalCacheUtil.setCacheByKey( cacheDir,phone ,result);
                resultCache = result;
            }
        }
        log.info("getSysUserAgree-result:{}",resultCache);
        // Returns the cached or fresh Boolean, or null when no call has produced a value.
        return resultCache!=null ?(Boolean)resultCache : null;
    }


    /**
     * 调用接口请求
     */
    private static Boolean remoteCall(AiChatMessageVO aiChatMessageVo, String bodyParams, HttpMethod httpMethod ,String url){
        String requestId = aiChatMessageVo.getRequestId();
        try {
            JSONObject authConfig = aiChatMessageVo.getAuthConfig();
            Map<String, String> headers = getCommonHeader(authConfig,aiChatMessageVo.getRequestId());
            // Both timeouts default to 60000 ms.
            int connectionTimeout = Integer.parseInt(ChatBiConfig.getConfigValue( "cmapp_ai_connectionTimeout", "60000"));
            int readTimeout = Integer.parseInt(ChatBiConfig.getConfigValue( "cmapp_ai_connectionTimeout", "60000"));
            // The relative path is rewritten into the full agent URL from the auth config, with
            // the headers passed along.
            url = getAgentAiHttpUrlWithAssistId( url,authConfig, headers);


            String readResult = null;
            log.info("useragree.postJson-params:{}",bodyParams);
            // POST sends bodyParams; any other method is sent as a GET without a body.
            if(HttpMethod.POST.equals(httpMethod)){
                readResult =  OkHttpUtil.post( url,bodyParams, headers, connectionTimeout, readTimeout);
            }else{
                readResult = OkHttpUtil.get( url,headers );
            }
            log.info("useragree-remoteCall-requestId:{}-:{}",requestId,readResult);
            // 解析 获取result:True :解析data :true
            JSONObject obj = JSONObject.parseObject(readResult);
            // The result is the "data" field of the reply, null when absent; any exception is
            // logged and also yields null.
            return obj.getBoolean("data");
        } catch (Exception exception) {
            log.error("useragree remoteCall -error:{}",exception.getMessage(),exception);
            return null;
        }
    }


}
