/*
 * Exposes POST endpoints under /cbi that turn request value objects into CUI card strings and
 * chart strings, each wrapped in a CustomApiResult. The two clarification-card endpoints look up
 * CUITransformService by name from ServiceFactory, while the thinking-process endpoint creates its
 * own instance. The chart endpoint picks a handler from the request's data type and builds one
 * chart per data item.
 */
package kd.ai.chatbi.rest;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.stream.Collectors;

import javax.validation.Valid;

import kd.ai.chatbi.common.enums.ChartDataTypeEnum;
import kd.ai.chatbi.common.exception.CBIErrorEnum;
import kd.ai.chatbi.common.vo.GenerateParamVO;
import kd.ai.chatbi.common.vo.MultiIntentionParamVO;
import kd.ai.chatbi.common.vo.SelectCardParamVO;
import kd.ai.chatbi.common.vo.ThinkParamVO;
import kd.ai.chatbi.handler.chart.DataToChartFactory;
import kd.ai.chatbi.service.CUITransformService;
import kd.ai.chatbi.servicehelper.ServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiRequestBody;
import kd.bos.openapi.common.result.CustomApiResult;

/**
 * @description cui转换api
 */
@ApiController(value = "gai", desc = "CUI转换接口")
@ApiMapping(value = "/cbi")
public class CUITransformController {
    private static final Log log = LogFactory.getLog(CUITransformController.class);

    @ApiPostMapping(value = "/singleSelectCUICard", desc = "CUI转换-单选意图澄清卡片")
    public CustomApiResult<String> singleSelectCUICard(@Valid @ApiRequestBody(value = "澄清卡片参数") SelectCardParamVO cardParamVO) {
        log.info("CUITransformController-singleSelectCUICard cardParamVO:{}", cardParamVO);
        // A null body gets the PARA_ERROR code, so the service is never called without parameters.
        if (null == cardParamVO) {
            return CustomApiResult.fail(CBIErrorEnum.PARA_ERROR.getErrorCode(), "澄清参数不能为空");
        }
        final CUITransformService transformService = (CUITransformService) ServiceFactory.getService("CUITransformService");
        return CustomApiResult.success(transformService.singleSelectCUICard(cardParamVO));
    }


    @ApiPostMapping(value = "/multiIntentionCUICard", desc = "CUI转换-多选意图澄清卡片")
    public CustomApiResult<String> multiIntentionCUICard(@Valid @ApiRequestBody(value = "澄清卡片参数") MultiIntentionParamVO paramVO) {
        log.info("CUITransformController-multiIntentionCUICard paramVO:{}", paramVO);
        // Only a null field list is rejected here; an empty list still reaches the service.
        if (null == paramVO || null == paramVO.getFieldList()) {
            return CustomApiResult.fail(CBIErrorEnum.PARA_ERROR.getErrorCode(), "澄清参数不能为空");
        }
        final CUITransformService transformService = (CUITransformService) ServiceFactory.getService("CUITransformService");
        return CustomApiResult.success(transformService.multiIntentionCUICard(paramVO));
    }

    @ApiPostMapping(value = "/thinkCUICard", desc = "CUI转换-思考过程卡片")
    public CustomApiResult<String> thinkCUICard(@Valid @ApiRequestBody(value = "思考过程参数") ThinkParamVO paramVO) {
        log.info("CUITransformController-thinkCUICard paramVO:{}", paramVO);
        if (null == paramVO) {
            return CustomApiResult.fail(CBIErrorEnum.PARA_ERROR.getErrorCode(), "思考过程参数");
        }
        // This endpoint creates the service with new instead of going through ServiceFactory as
        // the card endpoints do.
        final CUITransformService service = new CUITransformService();
        return CustomApiResult.success(service.thinkCard(paramVO));
    }

    /**
     * 根据数据生成图表
     *
     * @param paramDto 查询参数
     * @return 图表信息
     */
    @ApiPostMapping(value = "/dataToChart", desc = "数据转换为图表")
    public CustomApiResult<String> dataToChart(@Valid @ApiRequestBody("查询参数") GenerateParamVO paramDto) {
        log.info("ORMController-dataToChart，GenerateParamVO:{}", JSON.toJSONString(paramDto));
        // An unknown data type code yields null, which ends the request with code 400 before any
        // item is processed.
        ChartDataTypeEnum type = ChartDataTypeEnum.getByCode(paramDto.getDataType());
        if (type == null) {
            return CustomApiResult.fail("400", "不支持的图表类型");
        }

        // Items without an id are skipped. Each kept item is placed alone into paramDto's chart
        // data just before buildChart runs, so the handler sees one item per call; this holds
        // because the stream is sequential. For [A(id 1), B(no id), C(id 3)] the handler runs
        // twice. Afterwards paramDto keeps only the last kept item.
        List<String> chartData = paramDto.getChartData().stream().filter(searchData -> null != searchData.getId()).map(searchData -> {
                    paramDto.setChartData(Lists.newArrayList(searchData));
                    return DataToChartFactory.getHandler(type).buildChart(paramDto);
                }
        ).collect(Collectors.toList());
        // The chart strings are joined with newlines; if no item had an id, the payload is an
        // empty string.
        return CustomApiResult.success(String.join("\n", chartData));
    }
}
