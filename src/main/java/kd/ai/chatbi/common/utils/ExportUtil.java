/*
 * Builds export file names from a list of form data objects, and writes text to a file named by
 * timestamp in the working directory. generateFileName takes the display name and entity name from
 * the first object's type and the global session id from the request context. It then chooses a
 * pattern for several objects or for a single object, and passes the result through
 * removeIllegalChar before returning it. createTxt stands apart from the naming methods.
 */
package kd.ai.chatbi.common.utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.StringUtil;

/**
 * 导出工具类
 *
 */
public class ExportUtil {

    private static final Log LOG = LogFactory.getLog(ExportUtil.class);

    private static final String   DTS_SUFFIX            = ".dts";

    /**
     * Every whitespace character and each listed symbol is deleted rather than replaced;
     * parentheses and underscores survive, so "Sales Order(so)_s1" becomes "SalesOrder(so)_s1".
     */
    private static final Pattern ILLEGAL_CHAR_PATTERN = Pattern.compile("[\\s\\\\/:*?\"<>|@#$%^!&`']");

    public static final int COMPRESS_SECOND = 300;

    /**
     * 生成导出文件名:
     * <li>1. 当只涉及一条单据时, 文件名为[单据名称_名称(编码)] 或 [单据名称_id]</li>
     * <li>2. 当涉及多条单据时, 文件名为[单据名称(实体标识)]</li>
     * 其后追加应用名称(非空时)与会话id, 并移除特殊字符
     * 
     * @param list 单据集合
     * @param appName 应用名称
     * @return 文件名
     */
    public static  String generateFileName(List<DynamicObject> list, String appName) {
        // The list must not be empty, because get(0) throws otherwise; the type is read from the
        // first element only.
        String displayName = list.get(0).getDynamicObjectType().getDisplayName().getLocaleValue();
        String entityName = list.get(0).getDynamicObjectType().getName().trim();
        String sessionId = RequestContext.get().getGlobalSessionId();
        String fileName;
        // With more than one object the pattern is displayName(entityName)_[appName_]sessionId,
        // e.g. "Order(sal_order)_app1_s1", or "Order(sal_order)_s1" when appName is empty.
        if (list.size() > 1) {
            StringBuilder sb = new StringBuilder();
            fileName = StringUtil.isEmpty(appName)
                    ? sb.append(displayName).append("(").append(entityName).append(")_").append(sessionId).toString()
                    : sb.append(displayName).append("(").append(entityName).append(")_").append(appName).append("_")
                    .append(sessionId)
                    .toString();
        }
        else {
            // Exactly one object: the name is built from that object's own name, number or id.
            fileName = generateSingleObjectFileName(list.get(0), displayName, entityName, sessionId, appName);
        }
        return removeIllegalChar(fileName);
    }

    /**
     * Uses name and number only when both are non-empty, otherwise falls back to id; e.g. name
     * "Pen" and number "P01" give "Item_Pen(P01)_s1", while a missing number gives "Item_1001_s1".
     */
    private static  String generateSingleObjectFileName(DynamicObject dObject, String displayName, String entityName,
            String sessionId, String appName) {
        String id = dObject.getString("id");
        String number = dObject.getString("number");
        String name = dObject.getString("name");
        String fileName;
        StringBuilder sb = new StringBuilder();
        if (!StringUtil.isEmpty(name) && !StringUtil.isEmpty(number)) {
            fileName = StringUtil.isEmpty(appName)
                    ? sb.append(displayName).append("_").append(name).append("(").append(number).append(")_")
                    .append(sessionId)
                    .toString()
                    : sb.append(displayName).append("_").append(name).append("(").append(number).append(")_")
                    .append(appName).append("_")
                    .append(sessionId)
                    .toString();
        }
        else {
            fileName = StringUtil.isEmpty(appName)
                    ? sb.append(displayName).append("_").append(id).append("_").append(sessionId).toString()
                    : sb.append(displayName).append("_").append(id).append("_").append(appName).append("_")
                    .append(sessionId)
                    .toString();
        }
        return fileName;
    }
    
    /**
     * 移除特殊字符
     * @param fileName 文件名
     * @return 处理特殊字符后的文件名
     */
    public static String removeIllegalChar(String fileName){
        Matcher matcher = ILLEGAL_CHAR_PATTERN.matcher(fileName);
        return matcher.replaceAll("");
    }

    public static  String createTxt(String txt){
        // The path is relative to the process working directory and named by the current
        // epoch-millisecond count; callers receive this relative path.
        String fp = "."+ File.separator +System.currentTimeMillis()+".txt";
        File file = new File(fp);
        try (FileWriter fw = new FileWriter(file);
             BufferedWriter bufferedWriter = new BufferedWriter(fw)) {
            if (!file.exists()) {
                if (!file.createNewFile()) {
                    throw new OpenApiException(ApiErrorCode.HTTP_INTERNAL_ERROR, "create File fail");
                }
            }
            bufferedWriter.write(txt);
            bufferedWriter.write("\n");
        } catch (IOException e) {
            // An IOException is only logged, so the path is still returned even when nothing was
            // written.
            LOG.error("export log error",e);
        }
        return fp;
    }

}
