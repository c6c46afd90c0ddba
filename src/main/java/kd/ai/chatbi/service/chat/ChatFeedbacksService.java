/*
 * Records a user's feedback on a chat answer locally, then forwards it to the chat backend.
 * feedbacks first calls asynclocalDB, which sets the chat record's feedback type and adds a
 * feedback row. Unless chatType is present but empty, it then builds a message VO that selects an
 * AiChatService and passes the params on. Local database errors are only logged and never stop the
 * forwarding.
 */
package kd.ai.chatbi.service.chat;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.ai.chatbi.common.cons.CBIConstant;
import kd.ai.chatbi.common.utils.StringUtils;
import kd.ai.chatbi.common.vo.AiChatMessageVO;
import kd.bos.db.DB;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 反馈业务类
 */
public class ChatFeedbacksService {

    private static final Log log = LogFactory.getLog(ChatFeedbacksService.class);

    public ChatFeedbacksService() {
    }

    /**
     * 反馈
     *
     * @param params 反馈数据
     *               chatType
     */
    public void feedbacks(Map<String, Object> params) {
        log.info("feedbacks params:{}", JSONObject.toJSONString(params));
        asynclocalDB(params);
        // Only a present but empty chatType stops forwarding; a missing chatType still forwards.
        // requestId must be present, since toString is called on it.
        if (params.get("chatType") != null && StringUtils.isEmpty(params.get("chatType").toString())) {
            return;
        }

        AiChatMessageVO aiChatMessageVO = new AiChatMessageVO();
        aiChatMessageVO.setRequestId(params.get("requestId").toString());
        aiChatMessageVO.setExtend(new HashMap<>(1));
        // Without bizType the message type defaults to "topic", which decides the AiChatService
        // returned by the factory.
        if (params.get("bizType") == null) {
            aiChatMessageVO.setType("topic");
        } else {
            aiChatMessageVO.setType(params.get("bizType").toString());
        }

        AiChatService aiChatService = AiChatServiceFactory.getAiChatService(aiChatMessageVO);
        aiChatService.feedbacks(params, aiChatMessageVO.getAuthConfig());
    }

    /**
     * Maps the feedback type: "0" stores "1", "1" stores "2", and "2", "3", any other value or
     * null store a single space. Every exception, including a non-String param value, is caught
     * and logged, so feedbacks never fails here.
     */
    public void asynclocalDB(Map<String, Object> params) {
        try {
            String requestId = (String) params.get("requestId");
            String type = (String) params.get("type");
            String feedbacktype = " ";
            if (StringUtils.equals(type, "0")) {
                feedbacktype = "1";
            } else if (StringUtils.equals(type, "2") || StringUtils.equals(type, "3")) {
                feedbacktype = " ";
            } else if (StringUtils.equals(type, "1")) {
                feedbacktype = "2";
            }
            String update = " update t_cbi_chat_record set ffeedbacktype = ? where frequest_id = ? ";
            DB.execute(CBIConstant.DB_ROUTE, update, new Object[]{feedbacktype, requestId});

            String content =  (String) params.get("content");
            String contentType =  (String) params.get("contentType");
            // Blank content is stored as "/" and a blank content type as "5".
            if(StringUtils.isBlank(content)){
                content = "/";
            }
            if(StringUtils.isBlank(contentType)){
                contentType = "5";
            }

            String queryId = "select fid from t_cbi_chat_record where frequest_id = ?";
            Object fid =  DB.query(CBIConstant.DB_ROUTE, queryId, new Object[]{requestId}, resultSet -> {
                Object  tmp = null;
                if (resultSet.next()) {
                    tmp = resultSet.getObject("fid");
                }
                return  tmp;
            });
            // A feedback row is inserted only when a chat record with this requestId exists; it
            // links to the first matching record's fid and gets a newly generated id and the
            // current time.
            if(fid != null){
                String insert = " insert into t_cbi_chat_feedback(fid,fcontent,fimrecordid,fcontenttype,fcreatetime) values(?,?,?,?,?)";
                DB.execute(CBIConstant.DB_ROUTE, insert, new Object[]{ID.genLongId(),content,fid,contentType,new Date()});
            }

        } catch (Exception e) {
            log.error("feedbacksSynclocalDB error:{}", e.getMessage(), e);
        }
    }

}
