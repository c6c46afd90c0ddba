// Stand-in for the host platform's open-API client: calls the in-process route of the start.
package kd.bos.openapi.common.util;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.openapi.common.result.OpenApiResult;

public class OpenApiSdkUtil {

    /**
     * Headers are ignored and no HTTP request is made; the path is called in process through
     * Launcher.
     */
    public static Object invokeOpenApi(String url, Map<String, Object> body, Map<String, String> headers) {
        String path = url.replaceFirst("^(/kapi)?/v2/", "");
        try {
            Object answer = Launcher.invokeApi(path, body == null ? new JSONObject() : new JSONObject(body));
            CustomApiResult<?> result = (CustomApiResult<?>) answer;
            return result.isStatus() ? OpenApiResult.builder().data(result.getData()) : OpenApiResult.builder().fail(result.getMessage());
        } catch (Exception e) {
            return OpenApiResult.builder().fail(e.getMessage());
        }
    }
}
