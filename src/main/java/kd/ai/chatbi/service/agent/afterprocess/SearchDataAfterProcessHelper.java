/*
 * Runs each registered post-processor over a search result in registration order, changing
 * searchData in place. Any exception is logged and not passed on to the caller.
 */
package kd.ai.chatbi.service.agent.afterprocess;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.ai.chatbi.common.entity.SearchData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class SearchDataAfterProcessHelper {
    private static final Log log = LogFactory.getLog(SearchDataAfterProcessHelper.class);

    /**
     * LinkedHashMap keeps insertion order, so handlers run in the order they are put into the
     * static block.
     */
    private static Map<String, IAfterProcess> map = new LinkedHashMap<>(2);
    static {
        map.put("RiskWarning", new RiskWarningProcess());
    }

    public static void afterProcess(SearchData searchData, AfterProcessContext context) {
       try{
           Set<Map.Entry<String, IAfterProcess>> entries = map.entrySet();
           for(Map.Entry<String, IAfterProcess> entry : entries){
               IAfterProcess handler = entry.getValue();
               handler.afterProcess(searchData, context);
           }
       }catch (Exception e){
           // An exception stops the remaining handlers. Changes made before it stay in searchData.
           log.error("========查询结果后处理失败=======", e);
       }
    }
}
