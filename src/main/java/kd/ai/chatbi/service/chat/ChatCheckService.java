/*
 * Checks user text with an external text-moderation HTTP API and reports whether it passes.
 * isLegal is the entry point: it reads a JSON config value, loads endpoint and credential fields
 * through initFromConfig, then calls textCheck. textCheck splits long text into pieces no longer
 * than 10000 characters and sends either one single-check request or one batch request. Each
 * request shares the base parameters from buildRequestBody and carries a SHA-256 signature over
 * every parameter, and the reply becomes a TrustLayerResult whose error code is set only on
 * rejection. The URL and credential fields are instance state, so initFromConfig must run before
 * any check call.
 */
package kd.ai.chatbi.service.chat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.hash.Hashing;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.chatbi.common.config.ChatBiConfig;
import kd.ai.chatbi.common.utils.StringUtils;
import kd.ai.chatbi.service.chat.dto.Errors;
import kd.ai.chatbi.service.chat.dto.Suggestion;
import kd.ai.chatbi.service.chat.dto.TrustLayerResult;
import kd.ai.chatbi.utils.LogSanitizer;
import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.HttpClientUtils;

/**
 * 易盾文本内容检测（单次检测、批量检测）
 */
public class ChatCheckService {
    private static final Log logger = LogFactory.getLog(ChatCheckService.class);

    /**
     * 易盾 - 密钥对 1 - AppConnection - AppID。
     */
    private String yiDunConnectionI;

    /**
     * 易盾 - 密钥对 1 - AppConnection - AppSecret。
     */
    private String yiDunConnectionK;

    /**
     * 易盾 - 业务 ID。
     */
    private String businessId;

    /**
     * 易盾 - 单次检测接口
     */
    private String textCheckUrl;

    /**
     * 易盾 - 文本批量检测接口
     */
    private String textBatchCheckUrl;

    public ChatCheckService() {

    }

    public void initFromConfig(JSONObject config) {
        this.yiDunConnectionI = config.getString("appconnectionid");
        this.yiDunConnectionK = config.getString("yiDunConnectionK");
        this.businessId = config.getString("businessid");

        String protocol = config.getString("protocol");
        String server = config.getString("server");
        String port = config.getString("port");

        // 去除末尾的 /
        if (server.endsWith("/")) {
            // Drops one trailing slash so the port or path is not joined after a double slash.
            server = server.substring(0, server.length() - 1);
        }
        // The port is added only when it is non-empty; otherwise the URL carries no port and the
        // scheme's default applies.
        if (StringUtils.isNotEmpty(port)) {
            server = String.format("%s:%s", server, port);
        }

        //单次检测接口
        this.textCheckUrl = String.format("%s://%s/v5/text/check", protocol, server);
        // 批量检测接口
        this.textBatchCheckUrl = String.format("%s://%s/v5/text/batch-check", protocol, server);
    }

    /**
     * 内容检测。
     *
     * @param content 要检测的内容。
     */
    public TrustLayerResult textCheck(String content) {
        // Empty or null content makes no remote call and returns the same bare result the parsers
        // return for passing text.
        if (StringUtils.isEmpty(content)) {
            return new TrustLayerResult();
        }
        List<String> list = new ArrayList<>();
        // Text of 10000 characters or fewer yields one piece, and then the original content goes
        // to the single-check endpoint unchanged.
        splitText(content, list);

        // 若list的size > 1, 调用批量检测textBatchCheck 否则调用单次textCheck
        return list.size() > 1 ? callBatchCheck(list) : callSingleCheck(content);
    }

    /**
     * 调用易盾单次检测接口进行检测
     *
     * @param content 要检测的内容
     */
    private TrustLayerResult callSingleCheck(String content) {
        try {
            Map<String, Object> params = buildRequestBody();
            // The request trace id serves as dataId, which ties this check to the current request.
            params.put("dataId", RequestContext.get().getTraceId());
            params.put("content", content);
            // The signature must be computed after every other parameter is in the map, because it
            // covers exactly the keys present at this moment.
            params.put("signature", generateSignature(this.yiDunConnectionK, params));

            // 将secretId等外部信息进行脱敏处理
            List<String> fieldNames = Collections.singletonList("secretId");
            // Only secretId is masked in the logged copy; the map that is posted keeps the real
            // value.
            String requestJson = LogSanitizer.toSafeJson(params, fieldNames);
            logger.info("YiDunCheck-body: {}", requestJson);

            String resp = HttpClientUtils.post(this.textCheckUrl, new HashMap<>(), params);
            logger.info("YiDunCheck-response: " + resp);

            return buildCheckResult(resp);
        } catch (Exception e) {
            // Any failure, including network and response-parsing errors, surfaces as
            // KDBizException with only the original message; isLegal catches it and treats the
            // text as legal.
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 调用易盾接口进行批量检测
     *
     * @param list 分段后的文本
     */
    private TrustLayerResult callBatchCheck(List<String> list) {
        try {
            Map<String, Object> params = buildRequestBody();
            List<Map<String, String>> contentItem = new ArrayList<>(list.size());
            String traceId = RequestContext.get().getTraceId();
            for (int i = 0; i < list.size(); i++) {
                Map<String, String> item = new HashMap<>(16);
                // Each piece gets dataId "traceId_index" in list order, e.g. "abc_0" and "abc_1",
                // so the pieces of one request can be told apart.
                item.put("dataId", String.format("%s_%s", traceId, i));
                item.put("content", list.get(i));
                contentItem.add(item);
            }
            // texts is a JSON string put before signing, so the signature covers the serialized
            // array.
            params.put("texts", JSON.toJSONString(contentItem));
            params.put("signature", generateSignature(this.yiDunConnectionK, params));

            // 请求体分段输出到日志，secretId 脱敏
            String remain = LogSanitizer.toSafeJson(params, Collections.singletonList("secretId"));
            // Logs the masked request in 5000-character chunks; a 12000-character body is logged
            // as 5000, 5000 and 2000.
            while (StringUtils.isNotEmpty(remain)) {
                String str = remain.length() > 5000 ? remain.substring(0, 5000) : remain;
                logger.info(str);
                remain = remain.length() > 5000 ? remain.substring(5000) : "";
            }
            String resp = HttpClientUtils.post(this.textBatchCheckUrl, new HashMap<>(), params);
            logger.info("YiDunCheck-response: " + resp);

            return buildBatchCheckResult(resp);
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 构造请求体
     */
    private Map<String, Object> buildRequestBody() {
        // A new map is built per request with a millisecond timestamp and a random nonce, so two
        // requests never share signature inputs. The secret key is not a parameter;
        // generateSignature only appends it to the string it hashes.
        Map<String, Object> params = new HashMap<>();
        params.put("secretId", this.yiDunConnectionI);
        params.put("businessId", this.businessId);
        params.put("version", "v5.3");
        params.put("timestamp", String.valueOf(System.currentTimeMillis()));
        params.put("nonce", String.valueOf(new SecureRandom().nextInt()));
        params.put("signatureMethod", "SHA256");
        return params;
    }

    /**
     * 如果文本超过了10000字符，检测需要分批进行。
     * 需要在标点处切分待检测文本，避免断句处被截断，需要从9999处往前找标点。
     *
     * @param text 要分割的文本
     * @param list 分割后的文本
     */
    private void splitText(String text, List<String> list) {
        // Scans backward from index 9999 for a break point: a full-width punctuation mark or
        // newline, or an ASCII ,.?! followed by a space. The cut is made before that character, so
        // the punctuation opens the next piece. If none is found the cut stays at 9999. For
        // example, 25000 characters with no punctuation give pieces of 9999, 9999 and 5002,
        // because the recursion repeats on each remainder until it is 10000 or shorter.
        if (text.length() > 10000) {
            int limit = 9999;
            for (int i = limit; i > 0; i--) {
                char charAt = text.charAt(i);
                if ("，。？！：；\n".indexOf(charAt) != -1) {
                    limit = i;
                    break;
                }
                // An ASCII mark counts only when a space follows it, and only below index 9999.
                if (",.?!".indexOf(charAt) != -1 && i < limit && text.charAt(i + 1) == ' ') {
                    limit = i;
                    break;
                }
            }
            list.add(text.substring(0, limit));
            splitText(text.substring(limit), list);
        } else {
            list.add(text);
        }
    }

    /**
     * Only code 200 is parsed, reading result.antispam. Any other code is logged and returns the
     * bare result, so a non-200 reply counts as passing.
     */
    private TrustLayerResult buildCheckResult(String resp) {
        com.alibaba.fastjson.JSONObject respObj = com.alibaba.fastjson.JSON.parseObject(resp);
        Integer code = respObj.getInteger("code");
        if (respObj.getInteger("code") == 200) {
            JSONObject jsonObject = respObj.getJSONObject("result").getJSONObject("antispam");
            return parseAntispam(jsonObject);
        } else {
            logger.warn("YiDun batchCheck 接口返回异常 code = {}，response = {}，traceId = {}",
                    code, resp, RequestContext.get().getTraceId());
        }
        return new TrustLayerResult();
    }

    /**
     * Walks the per-piece results in order and returns the first rejection, so one rejected piece
     * rejects the whole text. If every piece passes, or the code is not 200, the bare result is
     * returned.
     */
    private TrustLayerResult buildBatchCheckResult(String resp) {
        com.alibaba.fastjson.JSONObject respObj = com.alibaba.fastjson.JSON.parseObject(resp);
        Integer code = respObj.getInteger("code");
        if (respObj.getInteger("code") == 200) {
            com.alibaba.fastjson.JSONArray resultList = respObj.getJSONArray("result");
            for (int i = 0; i < resultList.size(); i++) {
                JSONObject jsonObject = resultList.getJSONObject(i).getJSONObject("antispam");
                TrustLayerResult result = parseAntispam(jsonObject);
                if (result.getErrorCode() != null) {
                    return result;
                }
            }
        } else {
            logger.warn("YiDun batchCheck 接口返回异常 code = {}，response = {}，traceId = {}",
                    code, resp, RequestContext.get().getTraceId());
        }
        return new TrustLayerResult();
    }

    private TrustLayerResult parseAntispam(JSONObject jsonObject) {
        TrustLayerResult result = new TrustLayerResult();
        // Rejects when the suggestion is NOT_PASS, or when it is POSSIBLE and customAction equals
        // NOT_PASS's numeric value. In the POSSIBLE case customAction must be present, since
        // intValue is called on it. Any other suggestion leaves errorCode unset.
        Suggestion suggestion = Suggestion.parse(jsonObject.getInteger("suggestion"));

        if (suggestion == Suggestion.NOT_PASS ||
                (suggestion == Suggestion.POSSIBLE &&
                        jsonObject.getInteger("customAction").intValue() == Suggestion.NOT_PASS.getValue())) {
            result.setErrorCode(Errors.TRUSTY_THIRD_CHECK_NOT_PASS);
            result.setErrorMsg(Errors.TRUSTY_THIRD_CHECK_NOT_PASS.getMessage());
        }
        return result;
    }

    private TrustLayerResult buildApiError(String msg) {
        // Builds a TRUSTY_THIRD_CHECK_ERROR result whose message ends with the current trace id.
        TrustLayerResult result = new TrustLayerResult();
        result.setErrorCode(Errors.TRUSTY_THIRD_CHECK_ERROR);
        result.setErrorMsg(
                String.format(
                        "%s。traceId：%s",
                        Errors.builErrorCode(Errors.TRUSTY_THIRD_CHECK_ERROR, msg).getMessage(),
                        RequestContext.get().getTraceId()
                )
        );
        return result;
    }

    private TrustLayerResult buildErrorResult(Exception e) {
        logger.error("YiDunCheck error", e);
        // Falls back to the exception's toString when it has no message, so the error text is
        // never empty.
        String msg = StringUtils.defaultIfEmpty(e.getMessage(), e.toString());
        TrustLayerResult result = new TrustLayerResult();
        result.setErrorCode(Errors.TRUSTY_THIRD_CHECK_ERROR);
        result.setErrorMsg(
                String.format(
                        "%s。traceId：%s",
                        Errors.builErrorCode(Errors.TRUSTY_THIRD_CHECK_ERROR, msg).getMessage(),
                        RequestContext.get().getTraceId()
                )
        );
        return result;
    }

    /**
     * 生成签名。
     *
     * @param secretKey 密钥。
     * @param params    请求参数。
     */
    private String generateSignature(String secretKey, Map<String, Object> params) {
        // 1.参数排序。
        String[] keys = params.keySet().toArray(new String[0]);
        // Sorting the keys makes the signed string independent of map order. For params {b=2, a=1}
        // and key "k", the hashed string is "a1b2k", and Guava returns the digest as hex.
        Arrays.sort(keys);

        // 2.拼接字符串。
        StringBuilder sb = new StringBuilder();
        for (String key : keys) {
            sb.append(key).append(params.get(key));
        }
        sb.append(secretKey);
        // 3.SHA256 计算。
        return Hashing.sha256().hashString(sb.toString(), StandardCharsets.UTF_8).toString();
    }

    /**
     * 提问内容进行合法性校验，合法或未启用校验则返回true
     *
     * @param content 问题内容
     * @return boolean
     */
    public boolean isLegal(String content) {
        // One config value both turns checking on and supplies the JSON connection settings; an
        // empty value means every question is legal. Settings are reloaded on each call, so config
        // changes apply to the next check. Any exception, from config parsing or the remote call,
        // is logged and the text is treated as legal. Otherwise the text is legal only when no
        // error code was set.
        String res = ChatBiConfig.getConfigValue("cbi_checlLagel_word_isable");
        if (StringUtils.isEmpty(res)) {
            return true;
        }
        try {
            initFromConfig(JSONObject.parseObject(ChatBiConfig.getConfigValue("cbi_checlLagel_word_isable", "")));
            TrustLayerResult result = textCheck(content);
            return result.getErrorCode() == null;
        } catch (Exception e) {
            logger.warn("YiDunCheck网络异常，视为合法，traceId:{},{}", RequestContext.get().getTraceId(), e.getMessage());
            return true;
        }
    }
}
