/*
 * Sends blocking HTTP GET and POST requests with OkHttp and returns the response body as a string.
 * Each call builds its own client with connect and read timeouts in seconds, six each by default.
 * A non-2xx status or any error during the call is logged and turned into a KDBizException
 * carrying the SERVICE_ERROR code, so callers see one error type for every failure.
 */
package kd.ai.chatbi.common.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.ai.chatbi.common.exception.CBIErrorEnum;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * @Description okhttp请求工具
 */
public class OkHttpUtil {
    private static final Log logger = LogFactory.getLog(OkHttpUtil.class);

    public static String get(String url, Map<String, String> headers) throws Exception {
        return get(url, headers, 6, 6);
    }

    public static String get(String url, Map<String, String> headers, int connectionTimeout, int readTimeout) throws Exception {
        // A new client per call means requests share no connection pool.
        OkHttpClient client = new OkHttpClient().newBuilder()
                .connectTimeout(connectionTimeout, TimeUnit.SECONDS)
                .readTimeout(readTimeout, TimeUnit.SECONDS).build();
        Request request = new Request.Builder()
                .url(url)
                .headers(Headers.of(headers))
                .build();
        try (Response response = client.newCall(request).execute()) {
            // The KDBizException thrown here is itself caught by the catch below, logged a second
            // time and replaced by an equivalent one.
            if (!response.isSuccessful()) {
                logger.error("OkHttpUtil-get:{}:{}:{}", url, response.body(), response.code());
                throw new KDBizException(new ErrorCode(CBIErrorEnum.SERVICE_ERROR.getErrorCode(), CBIErrorEnum.SERVICE_ERROR.getMessage()));
            }
            // Try-with-resources closes the response after its body has been read.
            return response.body().string();
        } catch (Exception exception) {
            logger.error("OkHttpUtil-get:{}msg:{}", url, exception);
            throw new KDBizException(new ErrorCode(CBIErrorEnum.SERVICE_ERROR.getErrorCode(), CBIErrorEnum.SERVICE_ERROR.getMessage()));
        }
    }

    public static String post(String url, String bodyParam, Map<String, String> headers) {
        return post(url, bodyParam, headers, 6, 6);
    }

    public static String post(String url, String bodyParam, Map<String, String> headers, int connectionTimeout, int readTimeout) {
        OkHttpClient client = new OkHttpClient().newBuilder()
                .connectTimeout(connectionTimeout, TimeUnit.SECONDS)
                .readTimeout(readTimeout, TimeUnit.SECONDS).build();
        // post accepts null headers by substituting an empty map, which get does not do.
        if (headers == null) {
            headers = new HashMap<>();
        }
        MediaType mediaType = MediaType.parse("application/json");
        // The media type carries no charset, so OkHttp encodes the body as UTF-8. A null body is sent empty.
        RequestBody body = RequestBody.create(mediaType, bodyParam == null ? "" : bodyParam);
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .headers(Headers.of(headers))
                .build();
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                logger.error("OkHttpUtil-post:{}:{}", url, response.code());
                throw new KDBizException(new ErrorCode(CBIErrorEnum.SERVICE_ERROR.getErrorCode(), CBIErrorEnum.SERVICE_ERROR.getMessage()));
            }
            return response.body().string();
        } catch (Exception exception) {
            // The request body is written to the log together with the URL.
            logger.error("OkHttpUtil-post:{}:{}msg:{}", url, bodyParam, exception);
            throw new KDBizException(new ErrorCode(CBIErrorEnum.SERVICE_ERROR.getErrorCode(), CBIErrorEnum.SERVICE_ERROR.getMessage()));
        }
    }
}
