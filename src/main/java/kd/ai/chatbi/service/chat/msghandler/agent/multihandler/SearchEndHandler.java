/*
 * Reports finished search results in two messages, first a count of usable sources and then the
 * sorted source list, each tagged with a search bizType. getSearchContent groups the raw data
 * items by display name, and processing keeps the first item of each group whose url begins with
 * http and sorts the kept items by index. The final JSON is then saved to the chat record on the
 * history executor.
 */
package kd.ai.chatbi.service.chat.msghandler.agent.multihandler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.ai.chatbi.common.enums.AgentAiMsgBizTypeEnum;
import kd.ai.chatbi.common.help.AIMsssageHelper;
import kd.ai.chatbi.common.utils.MapUtils;
import kd.ai.chatbi.common.vo.AiChatMessageVO;
import kd.ai.chatbi.common.vo.AiChatResponseVO;
import kd.ai.chatbi.dao.ChatRecordMapper;

/**
 * @description: 搜索源列表
 */
public class SearchEndHandler extends MultiAbstractHandler{

    private static final String URL_PATTERN = "^https?";

    /**
     * Compiled once and shared by all calls; the anchor means only a leading http or https counts,
     * so a url starting with ftp fails.
     */
    private static final Pattern pattern = Pattern.compile(URL_PATTERN);

    @Override
    public void processing(AiChatMessageVO imMessageVo, JSONObject bizData, PrintWriter printWriter, StringBuffer historyMsg) {
        log.info("SearchEndHandler callBack info:{} imMsgCallbackVo :{}", bizData.toJSONString());
        Map<String, List<Object>> result = getSearchContent(bizData, imMessageVo.getAssistantId());
        // No groups means no message is sent at all, rather than a message with a zero count.
        if (result.isEmpty()){
            return;
        }
        List<JSONObject> searchEnd = new ArrayList<>();
        result.forEach((s, objects) -> {
            try{
                // Only the first item of each group is checked, so two results sharing a display
                // name yield a single entry.
                JSONObject obj = (JSONObject) objects.get(0);
                String url = obj.getString("url");
                if (isValidURL(url)){
                    searchEnd.add(obj);
                }
            }catch (Exception e){
                log.error("SearchEndHandler 获取url error:{}", e.getMessage(), e);
            }

        });
        // This one response object is written twice below, and the content of imMessageVo is
        // changed before each write.
        AiChatResponseVO cmappMessage = AIMsssageHelper.buildSuccessMsg(imMessageVo);
        imMessageVo.setContentType("json");
        String msgContent = JSONObject.toJSONString(MapUtils.of(
                "count", searchEnd.size()
                , "bizType", AgentAiMsgBizTypeEnum.SEARCH_In.getType()
        ));
        imMessageVo.setContent(msgContent);
        AIMsssageHelper.writedata(cmappMessage, printWriter);
        // HashMap iteration has no fixed order, so entries are sorted by index, with a missing
        // index treated as 0; the count was taken before this step and is unaffected by it.
        searchEnd.sort(Comparator.comparing(item -> Optional.ofNullable(item.getInteger("index")).orElse(0)));
        log.info("SearchEndHandler searchEnd:{}", JSONObject.toJSONString(searchEnd));
        // 追加搜索摘要信息
        msgContent =  JSONObject.toJSONString(MapUtils.of(
                "contentList", searchEnd
                , "bizType", AgentAiMsgBizTypeEnum.SEARCH_END.getType()
        ));
        imMessageVo.setContent(msgContent);
        AIMsssageHelper.writedata(cmappMessage, printWriter);
        asyncUpdateRagAndSearchContent(imMessageVo.getRequestId(), msgContent);
    }


    protected void asyncUpdateRagAndSearchContent(String requestId, String content) {
        // Runs on the inherited executor, so the stream write does not wait for the database
        // update.
        EXECUTOR_HISTORY_SERVICE.execute(() -> {
            ChatRecordMapper.updateRagAndSearchContent(requestId, content);
        });
    }


    public static boolean isValidURL(String url) {
        if (url == null) {
            return false;
        }
        Matcher matcher = pattern.matcher(url);
        return matcher.find();
    }


    public Map<String, List<Object>> getSearchContent(JSONObject bizData, String assistantId){
        Map<String, List<Object>> result = new HashMap<>();
        // A missing data array makes forEach throw outside the per-item try, so that exception
        // leaves this method.
        JSONArray data = bizData.getJSONArray("data");
        data.forEach(o -> {
            try{
                JSONObject obj = JSONObject.parseObject(JSON.toJSONString(o));
                String title = obj.getString("title");
                String showName = "";
                // For RAG items the title is a file name: "report.pdf" gives showName "report" and
                // fileType "pdf", while a title without a dot makes substring(0, -1) throw and the
                // catch skips that item.
                if ("RAG".equals(obj.getString("searchType"))){
                    // 获取文件名称
                    showName = title.substring(0 , title.lastIndexOf("."));
                    obj.put("fileType", title.substring(title.lastIndexOf(".")+1));
                }else{
                    showName = title;
                }
                List<Object> jsonObjects = result.get(showName);
                if (jsonObjects == null){
                    jsonObjects = new ArrayList<>();
                }
                jsonObjects.add(obj);
                result.put(showName, jsonObjects);
            }catch (Exception exception){
                log.error("get search file type error:{}", exception.getMessage(), exception);
            }

        });
        return result;
    }
}
