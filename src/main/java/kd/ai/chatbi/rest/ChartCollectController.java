/*
 * Provides POST endpoints under /cbi for saving, editing, deleting and listing collected charts
 * and for loading their data, each delegating to ChartCollectService fetched by name from
 * ServiceFactory. Write endpoints check the required string fields in a fixed order and return the
 * PARA_ERROR code with a message for the first one that is missing. The service is called only
 * after every check has passed. The two read endpoints call
 * BasicPermissionsUtil.checkBasicPermission before using the service; the create, update and
 * delete endpoints do not.
 */
package kd.ai.chatbi.rest;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import javax.validation.Valid;

import kd.ai.chatbi.common.exception.CBIErrorEnum;
import kd.ai.chatbi.common.utils.BasicPermissionsUtil;
import kd.ai.chatbi.common.vo.ChartCollectVO;
import kd.ai.chatbi.service.ChartCollectService;
import kd.ai.chatbi.servicehelper.ServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiRequestBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.util.StringUtils;

@ApiController(value="cbi", desc="图表收藏接口")
@ApiMapping("/cbi")
public class ChartCollectController {
    private Log log = LogFactory.getLog(ChartCollectController.class);


    @ApiPostMapping(value = "/chartCollect", desc = "收藏图表")
    public CustomApiResult<Long> chartCollect(@Valid @ApiRequestBody(value = "图表信息") ChartCollectVO chartCollectVO) {
        log.info("ChartCollectController-chartCollect，chartCollectVO:{}", JSONObject.toJSONString(chartCollectVO));
        // Creation needs dataId, bizId, chartType, title and dateType all non-empty. The checks
        // run in this order, so a body missing both bizId and title is reported only for bizId.
        if (StringUtils.isEmpty(chartCollectVO.getDataId())) {
            return CustomApiResult.fail(CBIErrorEnum.PARA_ERROR.getErrorCode(), "数据id不能为空");
        }
        if (StringUtils.isEmpty(chartCollectVO.getBizId())) {
            return CustomApiResult.fail(CBIErrorEnum.PARA_ERROR.getErrorCode(), "业务id不能为空");
        }
        if (StringUtils.isEmpty(chartCollectVO.getChartType())) {
            return CustomApiResult.fail(CBIErrorEnum.PARA_ERROR.getErrorCode(), "图表类型不能为空");
        }
        if (StringUtils.isEmpty(chartCollectVO.getTitle())) {
            return CustomApiResult.fail(CBIErrorEnum.PARA_ERROR.getErrorCode(), "图表标题不能为空");
        }
        if (StringUtils.isEmpty(chartCollectVO.getDateType())) {
            return CustomApiResult.fail(CBIErrorEnum.PARA_ERROR.getErrorCode(), "日期类型不能为空");
        }
        final ChartCollectService chartCollectService = (ChartCollectService) ServiceFactory.getService("ChartCollectService");
        // The Long returned by insertChartCollect is passed through unchanged as the success
        // payload.
        return CustomApiResult.success(chartCollectService.insertChartCollect(chartCollectVO));
    }

    @ApiPostMapping(value = "/updateChartCollect", desc = "修改收藏图表")
    public CustomApiResult<Boolean> updateChartCollect(@Valid @ApiRequestBody(value = "图表信息") ChartCollectVO chartCollectVO) {
        log.info("ChartCollectController-updateChartCollect，chartCollectVO:{}", JSONObject.toJSONString(chartCollectVO));
        // Update requires the collection id instead of dataId and bizId. It checks chartType,
        // title and dateType as creation does.
        if (StringUtils.isEmpty(chartCollectVO.getId())) {
            return CustomApiResult.fail(CBIErrorEnum.PARA_ERROR.getErrorCode(), "收藏id不能为空");
        }
        if (StringUtils.isEmpty(chartCollectVO.getChartType())) {
            return CustomApiResult.fail(CBIErrorEnum.PARA_ERROR.getErrorCode(), "图表类型不能为空");
        }
        if (StringUtils.isEmpty(chartCollectVO.getTitle())) {
            return CustomApiResult.fail(CBIErrorEnum.PARA_ERROR.getErrorCode(), "图表标题不能为空");
        }
        if (StringUtils.isEmpty(chartCollectVO.getDateType())) {
            return CustomApiResult.fail(CBIErrorEnum.PARA_ERROR.getErrorCode(), "日期类型不能为空");
        }
        final ChartCollectService chartCollectService = (ChartCollectService) ServiceFactory.getService("ChartCollectService");
        return CustomApiResult.success(chartCollectService.updateChartCollect(chartCollectVO));
    }

    @ApiPostMapping(value = "/deleteChartCollect", desc = "删除收藏图表")
    public CustomApiResult<Boolean> deleteChartCollect(@Valid @ApiParam(value = "图表信息", required = true, message = "图表id不能为空") List<Long> ids) {
        // The body does no checks on ids. It relies on the required flag of ApiParam and hands the
        // whole list to the service.
        log.info("ChartCollectController-deleteChartCollect，ids:{}", JSONObject.toJSONString(ids));
        final ChartCollectService chartCollectService = (ChartCollectService) ServiceFactory.getService("ChartCollectService");
        return CustomApiResult.success(chartCollectService.deleteChartCollect(ids));
    }

    @ApiPostMapping(value = "/getChartCollect", desc = "收藏图表列表")
    public CustomApiResult<List<ChartCollectVO>> getChartCollect(@Valid @ApiParam(value = "业务id", required = true, message = "业务id不能为空") String bizId) {
        //校验权限
        BasicPermissionsUtil.checkBasicPermission();
        // This line is reached only when the permission check above does not throw. Apart from the
        // ApiParam required flag, bizId is not checked for emptiness.
        final ChartCollectService chartCollectService = (ChartCollectService) ServiceFactory.getService("ChartCollectService");
        return CustomApiResult.success(chartCollectService.queryChartCollects(bizId));
    }

    @ApiPostMapping(value = "/queryCollectData", desc = "查询图表数据")
    public CustomApiResult<JSONObject> queryCollectData(@Valid @ApiRequestBody(value = "查询信息") ChartCollectVO chartCollectVO) {
        // Logging happens before the permission check, so callers that fail that check are still
        // logged.
        log.info("ChartCollectController-queryCollectData，chartCollectVO:{}", JSONObject.toJSONString(chartCollectVO));
        //校验权限
        BasicPermissionsUtil.checkBasicPermission();
        // Any one of id, dataId or systemId is enough to locate the chart, and the request is
        // rejected only when all three are empty. For example, a body with only systemId, bizId
        // and dateType set passes all three checks.
        if (StringUtils.isEmpty(chartCollectVO.getId()) && StringUtils.isEmpty(chartCollectVO.getDataId()) && StringUtils.isEmpty(chartCollectVO.getSystemId())) {
            return CustomApiResult.fail(CBIErrorEnum.PARA_ERROR.getErrorCode(), "收藏id、或数据id不能为空");
        }
        if (StringUtils.isEmpty(chartCollectVO.getBizId())) {
            return CustomApiResult.fail(CBIErrorEnum.PARA_ERROR.getErrorCode(), "业务id不能为空");
        }
        // dateType is required here as well as on create and update.
        if (StringUtils.isEmpty(chartCollectVO.getDateType())) {
            return CustomApiResult.fail(CBIErrorEnum.PARA_ERROR.getErrorCode(), "日期类型不能为空");
        }
        final ChartCollectService chartCollectService = (ChartCollectService) ServiceFactory.getService("ChartCollectService");
        return CustomApiResult.success(chartCollectService.queryChartData(chartCollectVO));
    }

}
