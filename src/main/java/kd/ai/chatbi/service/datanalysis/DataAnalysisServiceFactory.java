/*
 * Picks the analysis service for a chat message. The analysisType value in the message's extend
 * map is looked up in DataAnalysisServiceEnum. The matching service name is then resolved to an
 * instance through TypesContainer. An unknown type raises KDBizException with the analysis error
 * code.
 */
package kd.ai.chatbi.service.datanalysis;

import kd.ai.chatbi.common.enums.DataAnalysisServiceEnum;
import kd.ai.chatbi.common.exception.CBIErrorEnum;
import kd.ai.chatbi.common.vo.AiChatMessageVO;
import kd.bos.dataentity.TypesContainer;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class DataAnalysisServiceFactory {

    private static final Log log = LogFactory.getLog(DataAnalysisServiceFactory.class);

    public static DataAnalysisService getAnalysisService(AiChatMessageVO aiChatMessageVO) {
        // A missing analysisType fails here with a NullPointerException before the enum lookup.
        String type = aiChatMessageVO.getExtend().get("analysisType").toString();
        DataAnalysisServiceEnum dataAnalysisServiceEnum = DataAnalysisServiceEnum.getByType(type);
        if (dataAnalysisServiceEnum == null) {
            throw new KDBizException(new ErrorCode(CBIErrorEnum.CHAT_DATA_ANALYSIS_ERROR.getErrorCode(),
                    CBIErrorEnum.CHAT_DATA_ANALYSIS_ERROR.getMessage()));
        }
        String serviceName = dataAnalysisServiceEnum.getServiceName();
        log.info("Analysistype:{}-serviceName:{}", type, serviceName);
        return (DataAnalysisService) TypesContainer.getOrRegisterSingletonInstance(serviceName);
    }

}
