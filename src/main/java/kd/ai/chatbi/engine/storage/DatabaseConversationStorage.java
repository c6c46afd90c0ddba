/*
 * Stores and reads per-conversation variable JSON in the t_cbi_workflow_conversation table,
 * running the SQL on the chat-flow thread pool. Reads wait at most three seconds for the query and
 * keep one JSON string per variable id. Writes never update a row: each call inserts a new one
 * without waiting for it. Both methods first set the caller's RequestContext, taken from the
 * context map key "bos.RequestContext", on the calling thread before handing work to the pool.
 */
package kd.ai.chatbi.engine.storage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import kd.ai.chatbi.common.cons.CBIConstant;
import kd.ai.chatbi.engine.FlowEngineRunner;
import kd.ai.chatbi.flowengine.conversation.ConversationStorage;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 数据库存储，返回json字符串，使用者反序列化
 */
public class DatabaseConversationStorage implements ConversationStorage {
    public static final Log logger = LogFactory.getLog(DatabaseConversationStorage.class);
    @Override
    public List<String> queryVariableJsons(String conversationId, Map<String, Object> context) {
        // A null conversation id returns an empty list without querying the database.
        if(conversationId==null){
            return Collections.emptyList();
        }
        RequestContext.set((RequestContext)context.get("bos.RequestContext"));
        Future<Map<String,String>> future = FlowEngineRunner.getChatFlowThreadPool().submit(()->{
            // All rows are read newest first, so the newest row per variable id is kept. Results are
            // keyed by variable id in a HashMap, so the returned list does not keep creation order.
            String sql="select fvariableid,fcontent from t_cbi_workflow_conversation where fconversationid = ? order by fcreatetime DESC";
            Map<String,String> data= DB.query(CBIConstant.DB_ROUTE, sql, new Object[]{conversationId}, rs->{
                Map<String,String> data2 = new HashMap<>(16);
                while(rs.next()){
                    data2.putIfAbsent(rs.getString("fvariableid"),rs.getString("fcontent"));
                }
                return data2;
            });
            return data;
        });
        try {
            // The wait is capped at 3000 ms. A timeout, an interruption or a failed query all
            // reach the catch, which logs the error and returns an empty list, so callers never
            // see an exception.
            Map<String,String> result = future.get(3000, TimeUnit.MILLISECONDS);
            // A null map from the query also becomes an empty list.
            return result!=null? new ArrayList<> (result.values()):Collections.emptyList();
        } catch (Exception e) {
            logger.error("查询变量失败",e);
            //忽略错误，返回空
            return Collections.emptyList();
        }

    }

    @Override
    public void updateVariableJson(String conversationId, String variableId, String json, Map<String, Object> context) {
        RequestContext.set((RequestContext)context.get("bos.RequestContext"));
        // The insert runs asynchronously and the caller gets no result or error. Repeated calls
        // for the same variable add rows with newer fcreatetime values, and the read path picks
        // the newest one.
        FlowEngineRunner.getChatFlowThreadPool().execute(()->{
            // Each row gets a freshly generated long id and the current time, which later sets the
            // read order.
            Object[] params = new Object[]{ID.genLongId(), conversationId, variableId, json, new Date()};
            String sql ="INSERT INTO t_cbi_workflow_conversation (fid, fconversationid, fvariableid, fcontent, fcreatetime) VALUES(?, ?, ?, ?, ?)";
            DB.execute(CBIConstant.DB_ROUTE, sql, params);
        });
    }
}
