/*
 * Produces chart JSON for chat answers. getChatData either reloads a saved search result by data
 * id, for history requests, or runs a fresh query through ORMService and stores it with
 * saveSearchChatData. It then passes the data, chart type and SQL to a chart handler chosen by
 * data type. The static helpers resolve an extend-data id to its stored chat data, and send
 * clarify requests to a handler chosen by clarify chart type.
 */
package kd.ai.chatbi.service.chat;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import kd.ai.chatbi.common.config.ChatBiConfig;
import kd.ai.chatbi.common.entity.ChatDataExtendModel;
import kd.ai.chatbi.common.entity.ChatDataModel;
import kd.ai.chatbi.common.entity.SearchData;
import kd.ai.chatbi.common.enums.ChartDataTypeEnum;
import kd.ai.chatbi.common.exception.CBIErrorEnum;
import kd.ai.chatbi.common.utils.StringUtils;
import kd.ai.chatbi.common.vo.AiChatQueryClarifyDataVo;
import kd.ai.chatbi.common.vo.AiChatQueryDataVo;
import kd.ai.chatbi.common.vo.GenerateParamVO;
import kd.ai.chatbi.common.vo.ORMParamVO;
import kd.ai.chatbi.dao.ChatDataExtendMapper;
import kd.ai.chatbi.dao.ChatDataMapper;
import kd.ai.chatbi.handler.chart.DataToChartFactory;
import kd.ai.chatbi.handler.clarify.ClarifyDataToChartFactory;
import kd.ai.chatbi.service.ORMService;
import kd.ai.chatbi.servicehelper.ServiceFactory;
import kd.bos.context.RequestContext;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 数据接口获取
 */
public class ChatDataService {

    private static final Log log = LogFactory.getLog(ChatDataService.class);

    public ChatDataService() {

    }

    public static ChatDataModel getChatDataByExtentDataId(String extendDataId) {
        // Two lookups: the numeric extend id finds the extend row, whose dataId then loads the
        // chat data; a non-numeric id makes parseLong throw.
        ChatDataExtendModel chatDataExtendModel = ChatDataExtendMapper.queryChatDataId(Long.parseLong(extendDataId));
        return ChatDataMapper.queryChatData(chatDataExtendModel.getDataId());
    }

    /**
     * 澄清修改图表
     *
     * @param aiChatQueryDataVo
     * @return
     */
    public static String getQueryClarifyData(AiChatQueryClarifyDataVo aiChatQueryDataVo) {
        return ClarifyDataToChartFactory.getHandler(aiChatQueryDataVo.getClarifyChartType()).buildChart(aiChatQueryDataVo);
    }

    /**
     * 保存检索数据，返回数据ID；未启用或保存失败时返回null。
     */
    public static Long saveSearchChatData(SearchData searchData, ORMParamVO ormParamVO) {
        // The flag defaults to "true", so saving is off unless the config holds a value other than
        // "true" (case-insensitive).
        if (Boolean.parseBoolean(ChatBiConfig.getConfigValue("cbi_not_enabled_attribution_drilldown", "true"))) {
            return null;
        }
        log.info("ChatDataService-saveSearchChatData:{}:{}", JSONObject.toJSONString(searchData), JSONObject.toJSONString(ormParamVO));
        try {
            // Stores the search data and query params as JSON with the trace id, type "topic" and
            // the current user. On error it logs and returns null, so the caller goes on without a
            // data id.
            return ChatDataMapper.insertSearchChatData(getTraceId(),JSONObject.toJSONString(searchData), JSONObject.toJSONString(ormParamVO), "topic", RequestContext.get().getCurrUserId());
        } catch (Exception e) {
            log.error("ChatDataService-saveSearchChatData error:{}:{}", e, e.getMessage());
            return null;
        }
    }

    /**
     * 获取图表数据
     *
     * @return 图表Json
     */
    public String getChatData(AiChatQueryDataVo aiChatQueryDataVo) {
        String queryData = JSONObject.toJSONString(aiChatQueryDataVo);
        log.info("ChatDataService-getChatData:{}", queryData);
        SearchData searchData = null;
        if (Boolean.TRUE.equals(aiChatQueryDataVo.getHistory())) {
            // History requests need a numeric dataId; when no saved record exists, null is
            // returned and no chart is built.
            ChatDataModel chatDataModel = ChatDataMapper.queryChatData(null, Long.parseLong(aiChatQueryDataVo.getDataId()));
            if (chatDataModel == null) {
                return null;
            }
            searchData = JSONObject.parseObject(chatDataModel.getSearchData(), SearchData.class);
        } else {
            // The whole request is serialized and parsed back as ORMParamVO, so only fields with
            // matching names carry over to the query.
            ORMParamVO ormParamVO = JSONObject.parseObject(queryData, ORMParamVO.class);
            ORMService ormService = (ORMService) ServiceFactory.getService("ORMService");
            searchData = ormService.queryChartDataByDataSet(ormParamVO);
            log.info("ormService-queryChartData result:{}", JSONObject.toJSONString(searchData));
            if (searchData == null) {
                return null;
            }

            ChatDataService chatDataService = (ChatDataService) ServiceFactory.getService("ChatDataService");
            Long savedDataId = saveSearchChatData(searchData, aiChatQueryDataVo);
            // The saved id replaces the request's dataId, or clears it when saving was off or
            // failed. That value later becomes the search data's id and the chart param's dataId.
            aiChatQueryDataVo.setDataId(savedDataId == null ? null : String.valueOf(savedDataId));
        }
        log.info("searchData-info:{}", JSONObject.toJSONString(searchData));

        if (StringUtils.isEmpty(aiChatQueryDataVo.getChartType())) {
            // The chart type and data type are checked only after data has been fetched and saved;
            // either one missing or unknown raises KDBizException with PARA_ERROR.
            throw new KDBizException(new ErrorCode(CBIErrorEnum.PARA_ERROR.getErrorCode(), "图标chartType未提供！"));
        }

        ChartDataTypeEnum dataType = ChartDataTypeEnum.getByCode(aiChatQueryDataVo.getDataType());
        if (dataType == null) {
            throw new KDBizException(new ErrorCode(CBIErrorEnum.PARA_ERROR.getErrorCode(), "不支持的图表类型"));
        }

        GenerateParamVO paramDto = new GenerateParamVO();
        // The search data gets an id only when a data id exists, so charts built from unsaved data
        // carry none.
        if (!StringUtils.isEmpty(aiChatQueryDataVo.getDataId())) {
            searchData.setId(Long.parseLong(aiChatQueryDataVo.getDataId()));
        }
        paramDto.setChartData(Lists.newArrayList(searchData));
        paramDto.setDataType(aiChatQueryDataVo.getDataType());
        paramDto.setChartType(aiChatQueryDataVo.getChartType());
        paramDto.setSql(Lists.newArrayList(aiChatQueryDataVo.getSql()));
        paramDto.setReturnCosmic(false);
        paramDto.setDataId(aiChatQueryDataVo.getDataId());
        // The handler picked by dataType turns the single search result and SQL into the returned
        // chart JSON.
        String result = DataToChartFactory.getHandler(dataType).buildChart(paramDto);
        return result;
    }

    private static String getTraceId() {
        return RequestContext.get().getTraceId();
    }

}
