/*
 * Offers two POST endpoints under /cbi. One queries chart data by entity or SQL, and the other
 * pre-processes SQL before it runs; both use ORMService fetched from ServiceFactory. A query
 * result is stored through ChatDataService before it is returned, so the caller receives data that
 * already carries the id from that save.
 */
package kd.ai.chatbi.rest;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

import javax.validation.Valid;

import kd.ai.chatbi.common.entity.SearchData;
import kd.ai.chatbi.common.exception.CBIErrorEnum;
import kd.ai.chatbi.common.vo.ORMParamVO;
import kd.ai.chatbi.common.vo.SQLProcessVO;
import kd.ai.chatbi.common.vo.SQLResultVO;
import kd.ai.chatbi.service.ORMService;
import kd.ai.chatbi.service.chat.ChatDataService;
import kd.ai.chatbi.servicehelper.ServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiRequestBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.util.StringUtils;

/**
 * @description 查数相关api
 */
@ApiController(value = "gai", desc = "查数接口")
@ApiMapping(value = "/cbi")
public class ORMController implements Serializable {
    private Log log = LogFactory.getLog(ORMController.class);

    /**
     * 根据实体或SQL查询图表数据
     *
     * @param paramDto 查询参数
     * @return 图表数据
     */
    @ApiPostMapping(value = "/queryChartData", desc = "查数")
    public CustomApiResult<Object> queryChartData(@Valid @ApiRequestBody("查询参数") ORMParamVO paramDto) {
        log.info("ORMController-queryChartData，ORMParamVO:{}", JSONObject.toJSONString(paramDto));
        // Either entity or sql must be present. When sql is given a topic id is also required,
        // while an entity-only request passes without one.
        if(StringUtils.isEmpty(paramDto.getEntity()) && StringUtils.isEmpty(paramDto.getSql())){
            return CustomApiResult.fail(CBIErrorEnum.PARA_ERROR.getErrorCode(), "entity、sql不能同时为空");
        }
        if(StringUtils.isNotEmpty(paramDto.getSql()) && StringUtils.isEmpty(paramDto.getTopicId())){
            return CustomApiResult.fail(CBIErrorEnum.PARA_ERROR.getErrorCode(), "主题id不能为空");
        }
        final ORMService ormService = (ORMService) ServiceFactory.getService("ORMService");
        SearchData data = ormService.queryChartDataByDataSet(paramDto);
        // The result's id is whatever saveSearchChatData returns. This call must come after the
        // query and before the result is logged or serialised.
        data.setId(ChatDataService.saveSearchChatData(data,paramDto));
        log.info("ORMController-queryChartData result:{}", data);
        // With jsonStr set, the payload is the SearchData serialised to a JSON string by fastjson;
        // otherwise the object itself is returned.
        if (paramDto.isJsonStr()) {
            return CustomApiResult.success(JSONObject.toJSONString(data));
        }
        return CustomApiResult.success(data);
    }

    /**
     * 执行SQL前的校验和一些处理
     *
     * @param sqlProcessVO 查询参数
     * @return SQL处理结果
     */
    @ApiPostMapping(value = "/validAndProcess", desc = "SQL处理-执行前校验和做些后处理")
    public CustomApiResult<SQLResultVO> validAndProcess(@Valid @ApiRequestBody("查询参数") SQLProcessVO sqlProcessVO) {
        log.info("ORMController-validAndProcess，SQLProcessVO:{}", JSONObject.toJSONString(sqlProcessVO));
        final ORMService ormService = (ORMService) ServiceFactory.getService("ORMService");
        // No checks are made here, and the SQLResultVO from processSql is returned as is.
        return CustomApiResult.success(ormService.processSql(sqlProcessVO));
    }

}
