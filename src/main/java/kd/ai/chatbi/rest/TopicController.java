/*
 * Returns one topic's information through a single POST endpoint. It rejects an empty topic id
 * with a PARA_ERROR fail result, turns null option flags into false and passes everything to
 * TopicService, fetched by name from ServiceFactory, wrapping the returned TopicVO as a success
 * result.
 */
package kd.ai.chatbi.rest;

import java.util.Optional;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import kd.ai.chatbi.common.exception.CBIErrorEnum;
import kd.ai.chatbi.common.vo.TopicVO;
import kd.ai.chatbi.service.TopicService;
import kd.ai.chatbi.servicehelper.ServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.util.StringUtils;

@ApiController(value = "cbi", desc = "主题")
@ApiMapping(value = "/cbi")
public class TopicController {

    /**
     * Each controller instance gets its own logger bound to this class.
     */
    private Log log = LogFactory.getLog(TopicController.class);

    /**
     * 获取主题信息
     * @param topicId 必填，主题id
     * @param dataSetId 可选，数据集id
     * @param business 获取业务名称
     * @param prompt 获取提示词
     * @param showConfig 推荐问题
     */
    @ApiPostMapping(value = "/getTopic", desc = "获取主题信息")
    public CustomApiResult<TopicVO> getTopic(
            @Valid @NotNull @ApiParam(value = "主题id", message = "主题不能为空", required = true) String topicId,
            @ApiParam("数据集id") String dataSetId,
            @ApiParam(value = "获取业务名称", example = "false") Boolean business,
            @ApiParam(value = "获取提示词", example = "false") Boolean prompt,
            @ApiParam(value = "推荐问题", example = "false") Boolean showConfig) {
        log.info("TopicController-getTopic，topicId:{}", topicId);
        // The id is checked after logging, so empty ids still appear in the log before the fail
        // result is returned.
        if (StringUtils.isEmpty(topicId)) {
            return CustomApiResult.fail(CBIErrorEnum.PARA_ERROR.getErrorCode(), "主题不能为空");
        }
        // Null flags become false, so a request with only topicId calls queryTopic(topicId, null,
        // false, false, false, false); dataSetId is never defaulted and may reach the service as
        // null.
        business = Optional.ofNullable(business).orElse(false);
        prompt = Optional.ofNullable(prompt).orElse(false);
        showConfig = Optional.ofNullable(showConfig).orElse(false);
        TopicService topicService = (TopicService) ServiceFactory.getService("TopicService");
        // The sixth argument to queryTopic is fixed at false for every call made through this
        // endpoint.
        return CustomApiResult.success(topicService.queryTopic(topicId, dataSetId, business, prompt, showConfig, false));
    }
}
