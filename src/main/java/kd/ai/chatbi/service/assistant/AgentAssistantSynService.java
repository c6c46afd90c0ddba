/*
 * Fetches the cloud assistant list over HTTP and turns each entry of type "app" into a small JSON
 * record for syncing. getAssistantList posts to the list endpoint and checks the response status.
 * It hands the "data" array to parseJsonToAssistantList, which calls parseBase64ToPicture per
 * entry to store an embedded logo through the attachment file service. The file store paths come
 * from the tenant and account in the current RequestContext, so a request context must exist while
 * this runs. Failures end in a logged error and a null list rather than an exception to the
 * caller.
 */
package kd.ai.chatbi.service.assistant;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.chatbi.common.config.ChatBiConfig;
import kd.ai.chatbi.common.utils.OkHttpUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

/* 获取空间ai */
public class AgentAssistantSynService {
    private static final String cacheType = "CmappAssistant";
    private static final String errorCacheType = "GetAssistantError";
    private static final String errorCacheKey = "AssistError";
    private static final Log logger = LogFactory.getLog(AgentAssistantSynService.class);
    public static final String LE_GET_ASSISTANT = "/kapi/v2/gai/assistants"; // 查询助手列表

    /* 获取助手,云空间 */
    public List<JSONObject> getAssistantList(String domain, String accessToken, String gatewayParam) {

        String url = domain + LE_GET_ASSISTANT;

        // The token is sent under both "access_token" and "accessToken"; each call gets a fresh
        // X-Request-Id from ID.genStringId().
        Map<String, String> headers = new HashMap<>(8);
        headers.put("access_token", accessToken);
        headers.put("accessToken", accessToken);
        headers.put("X-Request-Id", ID.genStringId());
        headers.put("Content-Type", "application/json");

        // Timeouts come from configuration in milliseconds, defaulting to 5000 for connect and
        // 10000 for read; a non-numeric config value throws NumberFormatException before the try
        // block.
        int connectionTimeout = Integer.parseInt(ChatBiConfig.getConfigValue( "cmapp_assistant_connectTimeout", "5000"));
        int readTimeout = Integer.parseInt(ChatBiConfig.getConfigValue( "cmapp_assistant_readTimeout", "10000"));

        String result = "";
        try {
            // The list endpoint is called as a POST with no body.
            result = OkHttpUtil.post(url, null, headers, connectionTimeout, readTimeout);

            JSONObject jsonObject = JSON.parseObject(result);
            // The call succeeds only when errorCode is the string "0" and status is true;
            // otherwise the raw response becomes the exception message, which the catch below
            // logs.
            if (!"0".equals(jsonObject.getString("errorCode")) || !jsonObject.getBooleanValue("status")) {
                throw new KDBizException(result);
            }

            JSONArray array = jsonObject.getJSONArray("data");

            List<JSONObject> list = parseJsonToAssistantList(array);

            return list;
        } catch (Exception e) {
            // Any failure, including HTTP errors, unparseable JSON or a response without a data
            // array, is logged with the URL and whatever response text was read, and null is
            // returned; callers must tell null apart from an empty list.
            String msg = String
                    .format("同步助手时获取助手列表失败,url:%s ; %n response:%s %n", url, result);
            logger.error(msg, e);
            return null;
        }
    }


    /* 解析上游助手 */
    private List<JSONObject> parseJsonToAssistantList(JSONArray array){
        List<JSONObject> list = new ArrayList<>(4);
        if (!array.isEmpty()) {

            for (Object o : array) {
                // Only entries whose type equals "app" are kept; each kept entry is mapped so
                // openingSpeech becomes desc and id becomes assistantId.
                if (((JSONObject) o).get("type").equals("app")) {
                    String id = ((JSONObject) o).getString("id");
                    String number = ((JSONObject) o).getString("number");
                    String name = ((JSONObject) o).getString("name");
                    JSONArray askList = ((JSONObject) o).getJSONArray("suggestedaskList");
                    String description = ((JSONObject) o).getString("openingSpeech");
                    String prompt = ((JSONObject) o).getString("persona");

                    String capacity = ((JSONObject) o).getString("introduce");

                    String picture = ((JSONObject) o).getString("picture");

                    // The logo is a file service path when the picture is a base64 data URI,
                    // otherwise null.
                    String pictureFile = parseBase64ToPicture(picture,id);

                    JSONObject build = new JSONObject();
                    build.put("desc", description);
                    build.put("number", number);
                    build.put("name", name);
                    build.put("logo", pictureFile);
                    build.put("assistantId", id);
                    list.add(build);
                }
            }
        }
        return list;
    }

    /* 转换base64格式的图片 */
    public String parseBase64ToPicture(String picture,String id) {
        // Only data URIs such as "data:image/png;base64,<payload>" are handled; a null value or
        // any other form returns null without uploading.
        if (picture != null && picture.startsWith("data:image")) {
            String[] split = picture.split(",");
            String pictureBase64 = split[1];
            // The MIME part becomes the file extension, e.g. "data:image/png;base64" drops
            // everything through the first slash to get "png;base64", then drops ";base64" to
            // leave "png".
            String type = split[0].replaceAll(".*?/", "").replaceAll(";.*", "");

            byte[] byteArr = Base64.getDecoder().decode(pictureBase64);
            InputStream inputStream = new ByteArrayInputStream(byteArr);
            FileService fileService = FileServiceFactory.getAttachmentFileService();
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");
            LocalDateTime now = LocalDateTime.now();
            // The file name is yyyyMMdd_<id>.<type>, and it is stored under
            // tenant/account/yyyyMMdd/, so the same assistant uploaded on different days gets
            // different paths.
            String fileName = now.format(formatter) + "_" + id + "."  + type;
            String tenantId = RequestContext.get().getTenantId();
            String accountId = RequestContext.get().getAccountId();
            String path = tenantId + "/" + accountId + "/" + now.format(formatter) +  "/" + fileName;
            FileItem item = new FileItem(fileName, path, inputStream);
            String upload = fileService.upload(item);
            // The value returned is the real path the file service reports for the uploaded item,
            // not the upload key itself.
            String realPath = fileService.getFileServiceExt().getRealPath(upload);
            return realPath;
        }
        return null;
    }


    /**
     * Asks the code rule service for the next number of a fresh, empty cmapp_aiassistant object,
     * so the number depends only on the rule, not on any field values.
     */
    private String getAssistantNumberByCodeRule() {
        String entityId = "cmapp_aiassistant";
        DynamicObject dataInfo = BusinessDataServiceHelper.newDynamicObject(entityId);
        return CodeRuleServiceHelper.getNumber(entityId, dataInfo, null);

    }


}
