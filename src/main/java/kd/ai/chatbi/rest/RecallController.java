/*
 * Exposes keyword recall operations (write, search, delete, read source data, and search on
 * master-data fields) as POST endpoints under /cbi. Every endpoint logs its input, looks up
 * RecallProxyService by name from ServiceFactory on each call and wraps whatever that service
 * returns in CustomApiResult.success. Only the write and delete endpoints call
 * BasicPermissionsUtil.checkBasicPermission, and they do so before obtaining the service. The only
 * field is the logger, and no state is kept between calls. Any exception from the permission check
 * or the service leaves through the declared throws Exception rather than being turned into a fail
 * result.
 */
package kd.ai.chatbi.rest;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import kd.ai.chatbi.common.utils.BasicPermissionsUtil;
import kd.ai.chatbi.common.vo.RecallWriteVO;
import kd.ai.chatbi.recallengine.common.entity.RecallResultDTO;
import kd.ai.chatbi.recallengine.common.entity.TokenDTO;
import kd.ai.chatbi.service.RecallProxyService;
import kd.ai.chatbi.servicehelper.ServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiRequestBody;
import kd.bos.openapi.common.result.CustomApiResult;

/**
 * 关键字召回控制器：提供关键字写入、检索、删除等功能的 API 接口
 */
@ApiController(value = "cbi", desc = "关键字召回")
@ApiMapping(value = "/cbi")
public class RecallController {

    /**
     * Each controller instance gets its own logger bound to this class.
     */
    private Log log = LogFactory.getLog(RecallController.class);

    /**
     * 写入关键字集合
     * @param recallWriteVO 写入对象，包含需要写入的关键字数据
     * @return 写入结果
     */
    @ApiPostMapping(value = "/writeKeyword", desc = "写入关键字集合")
    public CustomApiResult<Boolean> writeKeyword(@Valid @ApiRequestBody(value = "写入对象") RecallWriteVO recallWriteVO) throws Exception {
        // The whole request object is serialized to JSON and logged before the permission check,
        // so denied requests are logged too.
        log.info("RecallController-writeKeyword，RecallWriteVO:{}", JSONObject.toJSONString(recallWriteVO));
        // 检查访问权限
        BasicPermissionsUtil.checkBasicPermission();
        // 获取召回代理服务
        RecallProxyService recallProxyService = (RecallProxyService) ServiceFactory.getService("RecallProxyService");
        // A successful call always yields a success result carrying the service's Boolean;
        // failures surface only as thrown exceptions.
        return CustomApiResult.success(recallProxyService.writeKeywordByTools(recallWriteVO));
    }

    /**
     * 召回关键字
     * @param indexName 索引名（必填）
     * @param content 检索词（必填）
     * @param types 关键字类型
     * @param similarityMatch 是否进行相似度匹配
     * @param topK 最大召回数
     * @param searchType 检索方式：1-向量检索，2-全文检索，3-混合检索
     * @param dataFormat 数据格式：json-数据，markdown-markdown格式
     * @param analysisKeyword 是否触发召回分析词
     * @param selectTokens 选择词汇
     * @param token 是否进行切词
     * @return 召回结果
     */
    @ApiPostMapping(value = "/recallKeyword", desc = "召回关键字")
    public CustomApiResult<RecallResultDTO> recallKeyword(@Valid @NotNull @ApiParam(value = "索引名", message = "索引名不能为空", required = true) String indexName, @ApiParam(value = "检索词", message = "检索词不能为空", required = true) String content, @ApiParam(value = "关键字类型", message = "关键字类型") List<String> types, @ApiParam(value = "相似度匹配", message = "相似度匹配") Boolean similarityMatch, @ApiParam(value = "最大召回数", message = "最大召回数") Integer topK, @ApiParam(value = "检索方式", message = "检索方式，1:向量检索，2:全文检索，3:混合检索") Integer searchType, @ApiParam(value = "数据格式", message = "数据格式，json:数据，markdown:markdown格式，为空所有") String dataFormat, @ApiParam(value = "召回分析触发词", message = "召回分析触发词") Boolean analysisKeyword, @ApiParam(value = "选择词", message = "选择词") List<TokenDTO> selectTokens, @ApiParam(value = "切词", message = "切词") Boolean token) throws Exception {
        // Only the first four parameters are written to the log; the rest are passed on without
        // being logged.
        log.info("RecallController-recallKeyword，indexName:{}，content:{},types:{},similarityMatch:{}", indexName, content, types, similarityMatch);
        // Optional parameters left null are replaced so the service gets non-null values: a
        // request with only indexName and content reaches the service with similarityMatch=false,
        // dataFormat="json", analysisKeyword=false, an empty selectTokens list and token=false,
        // while types, topK and searchType stay as sent, possibly null.
        similarityMatch = Optional.ofNullable(similarityMatch).orElse(false);
        // Only a null format is replaced with "json"; any value the caller did send passes through
        // unchanged.
        dataFormat = Optional.ofNullable(dataFormat).orElseGet(() -> "json");
        analysisKeyword = Optional.ofNullable(analysisKeyword).orElse(false);
        // A new empty list rather than null means the service sees "no selected tokens" without a
        // null check.
        selectTokens = Optional.ofNullable(selectTokens).orElseGet(ArrayList::new);
        token = Optional.ofNullable(token).orElse(false);
        RecallProxyService recallProxyService = (RecallProxyService) ServiceFactory.getService("RecallProxyService");
        return CustomApiResult.success(recallProxyService.recallKeyword(indexName, content, types, similarityMatch, topK, searchType, dataFormat, analysisKeyword, selectTokens, token));
    }

    /**
     * 删除关键字索引
     * @param indexName 索引名
     * @return 删除结果
     */
    @ApiPostMapping(value = "/deleteKeyword", desc = "删除关键字索引")
    public CustomApiResult<Boolean> deleteKeyword(@Valid @NotNull @ApiParam(value = "索引名", message = "索引名不能为空", required = true) String indexName) throws Exception {
        log.info("RecallController-deleteKeyword，indexName:{}", indexName);
        // 检查访问权限
        BasicPermissionsUtil.checkBasicPermission();
        // The service is fetched only after the permission check has passed, so a denied caller
        // never reaches it.
        RecallProxyService recallProxyService = (RecallProxyService) ServiceFactory.getService("RecallProxyService");
        return CustomApiResult.success(recallProxyService.deleteKeywordIndexByTools(indexName));
    }

    /**
     * 获取关键字的原始信息
     * @param indexName 索引名
     * @param types 关键字类型
     * @return 关键字原始数据
     */
    @ApiPostMapping(value = "/keywordSourceData", desc = "关键字原始信息")
    public CustomApiResult<Object> keywordSourceData(@Valid @NotNull @ApiParam(value = "索引名", message = "索引名不能为空", required = true) String indexName, @ApiParam(value = "关键字类型", message = "关键字类型") List<String> types) throws Exception {
        log.info("RecallController-keywordSourceData，indexName:{}", indexName);
        // types is passed exactly as received and may be null.
        RecallProxyService recallProxyService = (RecallProxyService) ServiceFactory.getService("RecallProxyService");
        return CustomApiResult.success(recallProxyService.querySourceData(indexName, types));
    }

    /**
     * 召回主数据关键字
     * @param formId 实体标识
     * @param content 检索词
     * @param fieldCodes 检索字段列表
     * @param topK 最大召回数
     * @param searchType 检索方式：1-向量检索，2-全文检索，3-混合检索
     * @return 主数据关键字召回结果
     */
    @ApiPostMapping(value = "/recallBdKeyword", desc = "召回主数据关键字")
    public CustomApiResult<RecallResultDTO> recallBdKeyword(@Valid @NotNull @ApiParam(value = "实体标识", message = "实体标识不能为空", required = true) String formId, @ApiParam(value = "检索词", message = "检索词不能为空", required = true) String content, @ApiParam(value = "检索字段", message = "检索字段不能为空", required = true) List<String> fieldCodes, @ApiParam(value = "最大召回数", message = "最大召回数") Integer topK, @ApiParam(value = "检索方式", message = "检索方式，1:向量检索，2:全文检索，3:混合检索") Integer searchType) throws Exception {
        log.info("RecallController-recallKeyword，formId:{}，content:{},fieldCodes:{},similarityMatch:{}", formId, content, fieldCodes);
        // fieldCodes, topK and searchType go to the service unchanged; none of them gets a default
        // here.
        RecallProxyService recallProxyService = (RecallProxyService) ServiceFactory.getService("RecallProxyService");
        return CustomApiResult.success(recallProxyService.recallBasedataKeyword(formId, content, fieldCodes, topK, searchType));
    }
}
