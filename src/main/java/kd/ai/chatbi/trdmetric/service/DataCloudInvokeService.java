/*
 * Calls a remote data-warehouse HTTP API to list tables, read table metadata, fetch dimension
 * values and stream fact-table rows into a DataSetBuilder. Every call builds its URL from the auth
 * config's domain plus a fixed path. Every call gets an access token through the
 * XhAccessTokenHelper service, and some also add optional gateway entries. The three synchronous
 * calls post through OkHttpUtil, check the response's status flag and return its data part. The
 * streaming call posts asynchronously and parses server-sent lines on OkHttp's callback thread. It
 * hands results back to the waiting caller through a latch, a shared counter, a field-index map
 * and an error buffer.
 */
package kd.ai.chatbi.trdmetric.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.ai.chatbi.auth.impl.XhAccessTokenHelper;
import kd.ai.chatbi.common.config.ChatBiConfig;
import kd.ai.chatbi.common.utils.MapUtils;
import kd.ai.chatbi.common.utils.OkHttpUtil;
import kd.ai.chatbi.common.utils.StringUtils;
import kd.ai.chatbi.sdk.trdmetric.vo.DataCloudFilterVo;
import kd.ai.chatbi.servicehelper.ServiceFactory;
import kd.bos.algo.DataSetBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSource;

/**
 * datacloud 调用者
 */
public class DataCloudInvokeService {
    private static final Log log = LogFactory.getLog(DataCloudInvokeService.class);

    /**
     * 获取维度表
     */
    private static final String TABLES_URL_SUFFIX = "/kapi/v2/qing_dw/getDwTables";
    /**
     * 获取维度表元数据
     */
    private static final String TABLE_META_URL_SUFFIX = "/kapi/v2/qing_dw/getDwTableMeta";
    /**
     * 获取维度表数据
     */
    private static final String DIMENSION_VALUE_URL_SUFFIX = "/kapi/v2/qing_dw/stream/getDwDataSet";
    /**
     * 获取事实表数据
     */
    private static final String QUERYDATA_URL_SUFFIX = "/kapi/v2/qing_dw/stream/getDwDataSet";

    /**
     * Marks server-sent event lines that carry a JSON payload; lines without it, such as blank
     * separators, are ignored.
     */
    private static final String DATA_CLOUD_DATA_STREAM_PREFIX = "data:";

    /**
     * @Description: 获取维度表
     * @Return: com.alibaba.fastjson.JSONObject
     */
    public static JSONObject getDwTables(JSONObject authConfig) {
        String url = getHttpUrl(authConfig, TABLES_URL_SUFFIX);
        String result = OkHttpUtil.post(url, "", getHeaders(authConfig));
        JSONObject jsonObject = JSONObject.parseObject(result);
        // A false status logs the raw response and aborts with KDBizException instead of returning
        // the data part.
        if (!jsonObject.getBoolean("status")) {
            log.error("getDwTables-error:", result);
            throw new KDBizException("remote call getDwTables error !");
        }
        return jsonObject.getJSONObject("data");
    }

    /**
     * @Description: 获取维度表元数据
     */
    public static JSONObject getDwTableMeta(JSONObject authConfig, String dataspaceName, String tableName) {
        String url = getHttpUrl(authConfig, TABLE_META_URL_SUFFIX);
        // The body names the table by dataspace and table name, both sent as JSON strings.
        Map<String, String> body = MapUtils.of("dataspaceName", dataspaceName, "tableName", tableName);
        String result = OkHttpUtil.post(url, JSONObject.toJSONString(body), getHeaders(authConfig));
        JSONObject jsonObject = JSONObject.parseObject(result);
        if (!jsonObject.getBoolean("status")) {
            log.error("getDwTableMeta-error:", result);
            throw new KDBizException("remote call getDwTableMeta error !");
        }
        return jsonObject.getJSONObject("data");
    }

    /**
     * @Description: 获取维度表数据
     * @Return: String
     */
    public static String getDwTablesDimValueForVector(Long dataSourceId, List<String> showFields,  Integer top) {
        // The dataspace and table come from the data source's auth config, not from arguments; top
        // is passed through unchanged.
        JSONObject authConfig = getAuthConfig(dataSourceId);
        String url = getHttpUrl(authConfig, DIMENSION_VALUE_URL_SUFFIX);
        JSONObject params = new JSONObject();
        params.put("dataspaceName", authConfig.getString("dataspaceName"));
        params.put("tableName", authConfig.getString("tableName"));
        params.put("dimFields", showFields);
        params.put("top", top);
        String result = OkHttpUtil.post(url, params.toJSONString(), getHeaders(authConfig));
        JSONObject jsonObject = JSONObject.parseObject(result);
        if (!jsonObject.getBoolean("status")) {
            log.error("getDwTables-error:", result);
            throw new KDBizException("remote call getDwTables error !");
        }
        // Returns the data part re-serialized as a JSON string rather than as an object.
        return jsonObject.getJSONObject("data").toJSONString();
    }

    /**
     * @Description: 获取事实表数据
     */
    public static void getDwTableDataForStream(Long dataSourceId, DataSetBuilder dataSetBuilder, List<String> showFields, List<DataCloudFilterVo> filters) {
        // The read timeout in seconds comes from configuration, default 180, while the connect
        // timeout is fixed at 60 seconds; a non-numeric config value makes parseInt throw before
        // any request is sent.
        String timeout = ChatBiConfig.getConfigValue("cbi_data_cloud_queryData_timeout", "180");
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(Integer.parseInt(timeout), TimeUnit.SECONDS)
                .build();

        JSONObject authConfig = getAuthConfig(dataSourceId);
        JSONObject params = new JSONObject();
        params.put("dataspaceName", authConfig.getString("dataspaceName"));
        params.put("tableName", authConfig.getString("tableName"));
        params.put("selectFields", showFields); //选中字段
        params.put("filters", filters);
        log.info("getDwTableData -filters:", JSONObject.toJSONString(filters));
        RequestBody requestBody = RequestBody.create(params.toJSONString(), MediaType.parse("application/json; charset=utf-8"));
        String accessToken = getAccessToken(authConfig);

        // Headers are built here directly, so gatewayAuthConfig entries that getHeaders would
        // merge are not sent on this stream request; Accept asks for a text/event-stream response.
        Headers headers = new Headers.Builder()
                .add("Content-Type", "application/json")
                .add("Accept", "text/event-stream")
                .add("Connection", "keep-alive")
                .add("Cache-Control", "no-cache")
                .add("accesstoken", accessToken)
                .build();
        // Uses the same path as the dimension-value call; the body differs by sending selectFields
        // and filters instead of dimFields and top.
        String url = getHttpUrl(authConfig, QUERYDATA_URL_SUFFIX);
        Request request = new Request.Builder()
                .url(url)
                .headers(headers)
                .post(requestBody)
                .build();
        // State shared between the caller thread and the OkHttp callback thread: the number of
        // data lines seen, the accumulated error text and the header's field-name-to-position map;
        // the latch is released once by whichever callback runs.
        AtomicInteger count = new AtomicInteger();
        StringBuffer error = new StringBuffer();
        Map<String, Integer> dataCloudFieldIndexs = new HashMap<>();
        CountDownLatch latch = new CountDownLatch(1);
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // The error is recorded and the latch released before throwing, because the
                // exception is raised on the callback thread and the caller learns of the failure
                // only through the error buffer.
                log.error("data cloud error: ", e.getMessage());
                error.append(e.getMessage());
                latch.countDown();
                throw new KDBizException("invoke data cloud error !");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // A non-success status is logged and recorded in the error buffer, so the
                    // caller raises an exception.
                    if (response.isSuccessful()) {
                        // The body is read line by line until exhausted, and try-with-resources
                        // closes the source once the stream ends or parsing fails.
                        try (BufferedSource source = response.body().source()) {
                            while (!source.exhausted()) {
                                String line = source.readUtf8Line();
                                if (StringUtils.isNotBlank(line) && line.startsWith(DATA_CLOUD_DATA_STREAM_PREFIX)) {
                                    JSONObject data = JSONObject.parseObject(line.substring(DATA_CLOUD_DATA_STREAM_PREFIX.length()));
                                    // A line whose success_s flag is false is recorded as an error
                                    // but still counted and processed, so the caller fails only
                                    // after the rest of the stream is read.
                                    if (!data.getBoolean("success_s")) {
                                        log.error("data cloud error: ", line);
                                        error.append(line);
                                    }
                                    count.incrementAndGet();
                                    // 第一条数据为字段信息，之后为行数据
                                    if (count.get() == 1) {
                                        // Maps each field name to its position in the header; for
                                        // example, fields named b then a give b to 0 and a to 1.
                                        JSONArray keys = data.getJSONObject("data").getJSONArray("fields");
                                        for (int i = 0; i < keys.size(); i++) {
                                            dataCloudFieldIndexs.put(((JSONObject) keys.get(i)).getString("name"), i);
                                        }

                                    } else {
                                        // Each later line carries one row as a JSON array under
                                        // data, ordered like the header fields.
                                        advanceDataCloudData(dataSetBuilder, showFields, data.getJSONArray("data"), dataCloudFieldIndexs);
                                    }
                                    if (count.get() <= 2 || count.get() % 10 == 1) {
                                        log.info("data cloud-data:{}", line);
                                    }
                                }

                            }

                        }
                    } else {
                        log.error("data cloud error: ", response.toString());
                        error.append(response.toString());
                    }
                } catch (Exception e) {
                    // Any parse or append failure stops reading the stream, and the exception text
                    // is kept so the caller fails with it.
                    log.error("data cloud error: ", e);
                    error.append(String.valueOf(e));
                } finally {
                    // Releasing in finally wakes the waiting caller on every path through
                    // onResponse.
                    latch.countDown();
                }
            }
        });
        try {
            // 等待流式回调处理完成
            latch.await();
        } catch (InterruptedException e) {
            // Restores the interrupt flag before turning the interruption into a business
            // exception.
            Thread.currentThread().interrupt();
            throw new KDBizException("invoke data cloud interrupted !");
        }
        // Text collected by either callback becomes one exception carrying all of it, while rows
        // already appended to the builder stay there.
        if(StringUtils.isNotEmpty(error.toString())){
            throw new KDBizException("data cloud error:"+ error);
        }
        log.info("data cloud count:" + count);

    }

    private static void advanceDataCloudData(DataSetBuilder dataSetBuilder, List<String> showFields, JSONArray data, Map<String, Integer> dataCloudFieldIndexs) {
        // Picks values by name rather than position: with header fields b, a and showFields a, b,
        // the row 2, 1 is appended as 1, 2 in showFields order.
        dataSetBuilder.append(showFields.stream().map(s -> data.get(dataCloudFieldIndexs.get(s))).toArray());

    }

    private static Map<String, String> getHeaders(JSONObject authConfig) {
        String accessToken = getAccessToken(authConfig);
        // Starts with the access token and JSON content type, then adds every entry of the
        // gatewayAuthConfig JSON string, and a same-named entry replaces the earlier header value.
        Map<String, String> headers = MapUtils.of("accesstoken", accessToken,
                "Content-Type", "application/json");
        String gatewayAuthConfig = authConfig.getString("gatewayAuthConfig");
        if (StringUtils.isNotBlank(gatewayAuthConfig)) {
            headers.putAll(JSONObject.parseObject(gatewayAuthConfig, Map.class));
        }
        return headers;
    }

    private static String getHttpUrl(JSONObject authConfig, String urlSuffix) {
        // Plain concatenation with no separator handling, so the domain must not end with a slash.
        return authConfig.getString("domain") + urlSuffix;
    }

    private static JSONObject getAuthConfig(Long datasourceId) {
        //TODO 从对应数据源获取认证信息和维度表名称
        JSONObject authConfig=new JSONObject();
        return authConfig;
    }

    protected static String getAccessToken(JSONObject jsonObject) {
        // The phone value is fixed here, whereas TrdMetricInvokeService reads it from the auth
        // config.
        String phone = "10000000000";
        Map<String, Object> params = new HashMap<>(8);
        params.put("domain", jsonObject.getString("domain"));
        params.put("phone", phone);
        params.put("appId", jsonObject.getString("appId"));
        params.put("appSecret", jsonObject.getString("appSecret"));
        params.put("accountId", jsonObject.getString("accountId"));
        // The helper is looked up by service name and asked for a token on every call of this
        // method.
        XhAccessTokenHelper xhAccessTokenHelper = (XhAccessTokenHelper) ServiceFactory.getService("XhAccessTokenHelper");
        String accessToken = xhAccessTokenHelper.getAccessToken(params);
        return accessToken;
    }

    /**
     * 获取所有数据中心
     */
    public static String getAllDatacenters(String domain, JSONObject authConfig) {
        // An empty domain returns an empty string and sends no request.
        if (StringUtils.isEmpty(domain)) {
            return "";
        }
        String baseUrl = domain + "/auth/getAllDatacenters.do";
        // Gateway auth entries travel here as query parameters rather than as headers as in
        // getHeaders.
        String gatewayAuthConfig = authConfig.getString("gatewayAuthConfig");
        // 构建带查询参数的URL
        String url = buildUrlWithParameters(baseUrl, gatewayAuthConfig);
        try {
            String result = OkHttpUtil.get(url, new HashMap<>(16));
            return result;
        } catch (Exception e) {
            log.error("Failed to call getAllDatacenters API. URL: {}", url, e);
            // The caught exception is logged with the URL and appended to the business exception's
            // message.
            throw new KDBizException("Failed to retrieve data centers: network error or invalid response" + e);
        }
    }

    /**
     * 构建带查询参数的URL
     */
    private static String buildUrlWithParameters(String baseUrl, String gatewayAuthConfig) {
        if (StringUtils.isBlank(gatewayAuthConfig)) {
            return baseUrl;
        }

        try {
            JSONObject gatewayAuthConfigJson = JSONObject.parseObject(gatewayAuthConfig);
            if (gatewayAuthConfigJson == null || gatewayAuthConfigJson.isEmpty()) {
                return baseUrl;
            }

            // Each entry becomes key=value, a null value giving key=, and entries are joined with
            // &; for example a=1 and b=null yield baseUrl?a=1&b=.
            List<String> parameters = new ArrayList<>();
            gatewayAuthConfigJson.forEach((key, value) ->
                    parameters.add(key + "=" + (value != null ? value.toString() : ""))
            );

            return baseUrl + "?" + String.join("&", parameters);
        } catch (Exception e) {
            // A gatewayAuthConfig that is not valid JSON is logged, and the plain base URL is
            // returned, so the request is sent without gateway parameters.
            log.error("Gateway auth config is not a valid JSON. Using as raw query string. Config: {}", gatewayAuthConfig, e);
            return baseUrl;
        }
    }
}
