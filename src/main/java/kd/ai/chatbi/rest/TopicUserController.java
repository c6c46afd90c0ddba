/*
 * Lists the topics available to the caller through one POST endpoint, optionally narrowed by a
 * keyword. The keyword is read from the url object of an optional request body and passed to the
 * shared AvailableTopicService singleton. The permission check runs first and outside the try
 * block. Any exception from the topic lookup becomes a fail result with the SERVICE_ERROR code and
 * a fixed message.
 */
package kd.ai.chatbi.rest;

import java.util.List;

import javax.validation.Valid;

import kd.ai.chatbi.common.exception.CBIErrorEnum;
import kd.ai.chatbi.common.utils.BasicPermissionsUtil;
import kd.ai.chatbi.common.utils.JSONUtil;
import kd.ai.chatbi.common.vo.TopicVO;
import kd.ai.chatbi.common.vo.UrlParamVO;
import kd.ai.chatbi.service.topic.AvailableTopicService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiRequestBody;
import kd.bos.openapi.common.result.CustomApiResult;

/**
 * 对外暴露主题列表
 */
@ApiController(value = "cbi", desc = "查询主题")
@ApiMapping(value = "/cbi")
public class TopicUserController {

    private Log logger = LogFactory.getLog(TopicUserController.class);
    /**
     * getInstance is called once per controller instance, and the final field holds that singleton
     * for every request.
     */
    private final AvailableTopicService availableTopicService = AvailableTopicService.getInstance();

    /**
     * 获取可用主题
     *
     * @return 可用主题列表
     */
    @ApiPostMapping(value = "/getallUserfulTopic", desc = "获取可用主题")
    public CustomApiResult<List<TopicVO>> getAllUserfulTopic(
            @Valid @ApiRequestBody(value = "url请求内容", required = false) UrlParamVO paramVO) {
        // Because this runs before the try block, a permission failure propagates as an exception
        // instead of becoming the SERVICE_ERROR result below.
        BasicPermissionsUtil.checkBasicPermission();
        logger.info("getAllUserfulTopic paramVo:{}", JSONUtil.writeAsString(paramVO));
        try {
            // 从 URL 参数中提取关键词
            String keyword = null;
            // The body is optional, so paramVO or its url may be null; the keyword then stays null
            // and is passed to the query as is.
            if (paramVO != null && paramVO.getUrl() != null) {
                keyword = paramVO.getUrl().getKeyName();
            }
            List<TopicVO> topicVOList = availableTopicService.queryAllAvailableTopics(keyword);
            return CustomApiResult.success(topicVOList);
        } catch (Exception e) {
            // Every failure returns the same fixed message and error code, whatever the cause.
            return CustomApiResult.fail(CBIErrorEnum.SERVICE_ERROR.getErrorCode(), "查询可用主题失败，请重试");
        }
    }

    /**
     * 从 URL 字符串中提取关键词
     */
    private String extractKeywordFromUrl(String url) {
        if (url != null && url.contains("keyName=")) {
            // Splitting on the marker and then on "&" keeps the text up to the next parameter:
            // "a?keyName=abc&x=1" gives ["a?", "abc&x=1"] and then "abc". A url ending in
            // "keyName=" splits into one element because trailing empty strings are dropped, so
            // null is returned.
            String[] keywords = url.split("keyName=");
            return keywords.length > 1 ? keywords[1].split("&")[0] : null;
        }
        return null;
    }
}
