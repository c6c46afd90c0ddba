/*
 * Serves vector search over knowledge of one topic (metrics, dimensions, business terms, case sets
 * and recommended questions) as POST endpoints that take a SearchParamVO body. Each endpoint logs
 * the body as JSON, runs its own field checks in a fixed order and, at the first failure, returns
 * CustomApiResult.fail with the PARA_ERROR code and a message naming the missing field. Only when
 * all checks pass does it fetch SearchService by name from ServiceFactory and wrap the service's
 * result in a success result. The controller keeps no state besides its logger.
 */
package kd.ai.chatbi.rest;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import javax.validation.Valid;

import kd.ai.chatbi.common.exception.CBIErrorEnum;
import kd.ai.chatbi.common.vo.KnowledgeVO;
import kd.ai.chatbi.common.vo.SearchParamVO;
import kd.ai.chatbi.service.SearchService;
import kd.ai.chatbi.servicehelper.ServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiRequestBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

/**
 * 向量搜索控制器：处理向量搜索相关的API请求，包括查询指标、维度、业务名词、案例集和配置等
 */
@ApiController(value = "gai", desc = "向量检索接口")
@ApiMapping(value = "/cbi")
public class SearchController {

    /**
     * Each controller instance gets its own logger bound to this class.
     */
    private Log log = LogFactory.getLog(SearchController.class);

    /**
     * 向量检索-查询指标
     * @param searchParamVO 查询参数，包含主题ID和其他查询条件
     * @return 查询结果，以标准结果对象返回，包含指标列表
     */
    @ApiPostMapping(value = "/searchMetric", desc = "向量检索-查指标")
    public CustomApiResult<List<KnowledgeVO>> searchMetric(@Valid @ApiRequestBody(value = "查询参数") SearchParamVO searchParamVO) {
        log.info("SearchController-searchMetric，searchParamVO:{}", JSONObject.toJSONString(searchParamVO));
        // isBlank rejects a topic id that is null, empty or only whitespace, so for example "  "
        // returns the PARA_ERROR result without calling the service.
        if (StringUtils.isBlank(searchParamVO.getTopicId())) {
            return CustomApiResult.fail(CBIErrorEnum.PARA_ERROR.getErrorCode(), "主题不能为空");
        }
        SearchService searchService = (SearchService) ServiceFactory.getService("SearchService");
        return CustomApiResult.success(searchService.searchMetric(searchParamVO));
    }

    /**
     * 向量检索-查维度
     * @param searchParamVO 查询参数，包含主题ID、来源字段ID列表和其他查询条件
     * @return 查询结果，以标准结果对象返回，包含按字段分组的维度列表
     */
    @ApiPostMapping(value = "/searchDim", desc = "向量检索-查维度")
    public CustomApiResult<Map<String, List<KnowledgeVO>>> searchDim(@Valid @ApiRequestBody(value = "查询参数") SearchParamVO searchParamVO) {
        log.info("SearchController-searchDim，searchParamVO:{}", JSONObject.toJSONString(searchParamVO));
        // This endpoint tests the topic id with isEmpty, while the other endpoints in this class
        // use isBlank.
        if (StringUtils.isEmpty(searchParamVO.getTopicId())) {
            return CustomApiResult.fail(CBIErrorEnum.PARA_ERROR.getErrorCode(), "主题不能为空");
        }
        // A dimension search needs at least one source field id; a null or empty list is rejected
        // with its own message.
        if (CollectionUtils.isEmpty(searchParamVO.getSourceFieldIds())) {
            return CustomApiResult.fail(CBIErrorEnum.PARA_ERROR.getErrorCode(), "维度字段不能为空");
        }
        SearchService searchService = (SearchService) ServiceFactory.getService("SearchService");
        // The service result is returned as a map from String keys to lists of knowledge entries,
        // which the method description calls grouping by field.
        return CustomApiResult.success(searchService.searchDimension(searchParamVO));
    }

    /**
     * 向量检索-查业务名词
     * @param searchParamVO 查询参数，包含主题ID和其他查询条件
     * @return 查询结果，以标准结果对象返回，包含业务名词列表
     */
    @ApiPostMapping(value = "/searchBusiness", desc = "向量检索-查业务名词")
    public CustomApiResult<List<KnowledgeVO>> searchBusiness(@Valid @ApiRequestBody(value = "查询参数") SearchParamVO searchParamVO) {
        log.info("SearchController-searchBusiness，searchParamVO:{}", JSONObject.toJSONString(searchParamVO));
        if (StringUtils.isBlank(searchParamVO.getTopicId())) {
            return CustomApiResult.fail(CBIErrorEnum.PARA_ERROR.getErrorCode(), "主题不能为空");
        }
        SearchService searchService = (SearchService) ServiceFactory.getService("SearchService");
        return CustomApiResult.success(searchService.searchBusiness(searchParamVO));
    }

    /**
     * 向量检索-查案例集
     * @param searchParamVO 查询参数，包含主题ID、检索内容和其他查询条件
     * @return 查询结果，以标准结果对象返回，包含案例集列表
     */
    @ApiPostMapping(value = "/searchCaseSet", desc = "向量检索-查案例集")
    public CustomApiResult<List<KnowledgeVO>> searchCaseSet(@Valid @ApiRequestBody(value = "查询参数") SearchParamVO searchParamVO) {
        log.info("SearchController-searchBusiness，searchParamVO:{}", JSONObject.toJSONString(searchParamVO));
        // The topic is checked before the content, so a request missing both gets the topic
        // message.
        if (StringUtils.isBlank(searchParamVO.getTopicId())) {
            return CustomApiResult.fail(CBIErrorEnum.PARA_ERROR.getErrorCode(), "主题不能为空");
        }
        // Case-set search also needs non-blank search text, unlike the metric and business-term
        // searches.
        if (StringUtils.isBlank(searchParamVO.getContent())) {
            return CustomApiResult.fail(CBIErrorEnum.PARA_ERROR.getErrorCode(), "检索内容不能为空");
        }
        SearchService searchService = (SearchService) ServiceFactory.getService("SearchService");
        return CustomApiResult.success(searchService.searchCaseSet(searchParamVO));
    }

    /**
     * 向量检索-推荐问题
     * @param searchParamVO 查询参数，包含主题ID和其他查询条件
     * @return 查询结果，以标准结果对象返回，包含推荐问题列表
     */
    @ApiPostMapping(value = "/searchShowConfig", desc = "向量检索-推荐问题")
    public CustomApiResult<List<KnowledgeVO>> searchShowConfig(@Valid @ApiRequestBody(value = "查询参数") SearchParamVO searchParamVO) {
        log.info("SearchController-searchShowConfig，searchParamVO:{}", JSONObject.toJSONString(searchParamVO));
        if (StringUtils.isBlank(searchParamVO.getTopicId())) {
            return CustomApiResult.fail(CBIErrorEnum.PARA_ERROR.getErrorCode(), "主题不能为空");
        }
        // As with case sets, recommended questions need both a topic and non-blank content before
        // the service is called.
        if (StringUtils.isBlank(searchParamVO.getContent())) {
            return CustomApiResult.fail(CBIErrorEnum.PARA_ERROR.getErrorCode(), "检索内容不能为空");
        }
        SearchService searchService = (SearchService) ServiceFactory.getService("SearchService");
        return CustomApiResult.success(searchService.searchShowConfig(searchParamVO));
    }
}
