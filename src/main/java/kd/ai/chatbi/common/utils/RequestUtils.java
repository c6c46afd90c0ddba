/*
 * Blocking HTTP helpers: each public call builds its own Apache HttpClient through
 * createHttpClient, prepares a GET, a string-body POST or a URL-encoded form POST, and passes it
 * to execute, which applies headers and timeouts and returns the body as text. The client is
 * closed by try-with-resources once the body has been read. Any exception, such as a malformed URL
 * or an I/O error, is logged and rethrown as a KDException with error code 90006 and a localized
 * retry message.
 */
package kd.ai.chatbi.common.utils;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.chatbi.common.cons.RequestConstants;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.HttpClientUtils;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class RequestUtils extends HttpClientUtils {

    /**
     * Throws on every call, reflection included, so no instance can be created.
     */
    private RequestUtils() {
        throw new IllegalStateException("Utility class");
    }

    private static final Log logger = LogFactory.getLog(RequestUtils.class);

    /**
     * Puts a Content-Type of application/json on a GET that has no body, and uses the default
     * timeouts from RequestConstants.
     */
    public static String getByJson(String url) {
        Map<String, Object> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        return get(url, headers, RequestConstants.DEFAULT_CONNECTIONTIMEOUT, RequestConstants.DEFAULT_READTIMEOUT);
    }

    public static String get(String url) {
        return get(url, null, RequestConstants.DEFAULT_CONNECTIONTIMEOUT, RequestConstants.DEFAULT_READTIMEOUT);
    }

    public static String get(String url, Map<String, Object> headers) {
        return get(url, headers, RequestConstants.DEFAULT_CONNECTIONTIMEOUT, RequestConstants.DEFAULT_READTIMEOUT);
    }

    public static String get(String url, Map<String, Object> headers, int connectionTimeout, int readTimeout) {
        try (CloseableHttpClient client = createHttpClient()) {
            HttpGet request = new HttpGet();
            // A malformed url throws URISyntaxException here, and the catch below turns it into
            // the KDException like any network error.
            request.setURI(new URI(url));

            return execute(client, request, headers, connectionTimeout, readTimeout);
        } catch (Exception e) {
            logger.error("postData error", e);
            throw new KDException(e, new ErrorCode("90006", ResManager.loadKDString("网络请求出现异常，请稍后重试。", "RequestUtils_0", "ai-gai-cbi")), e);
        }
    }

    public static String postByJson(String url, String data) {
        return post(url, null, data, ContentType.APPLICATION_JSON, RequestConstants.DEFAULT_CONNECTIONTIMEOUT, RequestConstants.DEFAULT_READTIMEOUT);
    }

    public static String post(String url, Map<String, Object> headers, String data, ContentType contentType, int connectionTimeout, int readTimeout) {
        try (CloseableHttpClient client = createHttpClient()) {
            HttpPost request = new HttpPost(url);
            // With ContentType.APPLICATION_JSON, which is what postByJson passes, the text is
            // encoded as UTF-8.
            request.setEntity(new StringEntity(data, contentType));

            return execute(client, request, headers, connectionTimeout, readTimeout);
        } catch (Exception e) {
            logger.error("postData error", e);
            throw new KDException(e, new ErrorCode("90006", ResManager.loadKDString("网络请求出现异常，请稍后重试。", "RequestUtils_0", "ai-gai-cbi")), e);
        }
    }

    public static String postByForm(String url, Map<String, Object> headers, Map<String, String> data) {
        return postByForm(url, headers, data, RequestConstants.DEFAULT_CONNECTIONTIMEOUT, RequestConstants.DEFAULT_READTIMEOUT);
    }

    public static String postByForm(String url, Map<String, Object> headers, Map<String, String> body, int connectionTimeout, int readTimeout) {
        try (CloseableHttpClient client = createHttpClient()) {
            HttpPost request = new HttpPost(url);

            // A null or empty map sends the POST with no entity at all; otherwise each entry
            // becomes one name-value pair, so {q=a b} goes out as q=a+b encoded in UTF-8.
            if (body != null && body.size() != 0) {
                List<NameValuePair> params = new ArrayList<>(body.size());
                for (Map.Entry<String, String> entry : body.entrySet()) {
                    params.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
                }

                UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
                request.setEntity(entity);
            }

            return execute(client, request, headers, connectionTimeout, readTimeout);
        } catch (Exception e) {
            logger.error("postData error", e);
            throw new KDException(e, new ErrorCode("90006", ResManager.loadKDString("网络请求出现异常，请稍后重试。", "RequestUtils_0", "ai-gai-cbi")), e);
        }
    }

    public static Map<String, String> getBearerTokenHeaders(String token) {
        Map<String, String> headers = new HashMap<>();
        // A null token gives the value "Bearer null", since string concatenation does not reject
        // it.
        headers.put("Authorization", "Bearer " + token);
        return headers;
    }

    /**
     * Shared by every request method; the body is read in full before the response is closed, and
     * only after that does the caller close the client.
     */
    static String execute(CloseableHttpClient client, HttpRequestBase request, Map<String, Object> headers, int connectionTimeout, int readTimeout) throws IOException {
        if (client == null || request == null || request.getURI() == null) {
            throw new IllegalArgumentException("argument can not be null");
        }

        if (headers != null && headers.size() > 0) {
            for (Map.Entry<String, Object> entry : headers.entrySet()) {
                // setHeader replaces any header of the same name already on the request; a null
                // value throws NullPointerException from toString, which the public callers wrap
                // like other errors.
                request.setHeader(entry.getKey(), entry.getValue().toString());
            }
        }
        // These values, in milliseconds, override the client defaults from createHttpClient; the
        // connection timeout also bounds the wait for a pooled connection.
        request.setConfig(RequestConfig.custom()
                .setConnectTimeout(connectionTimeout)
                .setConnectionRequestTimeout(connectionTimeout)
                .setSocketTimeout(readTimeout)
                .build());

        try (CloseableHttpResponse response = client.execute(request)) {
            HttpEntity resEntity = response.getEntity();
            // A reply without an entity, such as a 204, yields an empty string rather than null;
            // the status code plays no part, so a 500 reply still returns its body text.
            return resEntity == null ? "" : EntityUtils.toString(resEntity);
        }
    }

    /**
     * Returns a new client with the RequestConstants timeouts as its defaults; the caller owns it
     * and must close it.
     */
    static CloseableHttpClient createHttpClient() {
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(RequestConstants.DEFAULT_CONNECTIONTIMEOUT)
                .setConnectionRequestTimeout(RequestConstants.DEFAULT_CONNECTIONTIMEOUT)
                .setSocketTimeout(RequestConstants.DEFAULT_READTIMEOUT)
                .build();

        CloseableHttpClient httpClient = HttpClients.custom().setDefaultRequestConfig(requestConfig).build();

        return httpClient;
    }
}
