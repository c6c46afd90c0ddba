/*
 * Turns texts into vectors by posting them in one JSON request to the configured embedding
 * endpoint and checking the reply. Endpoint, model, credentials and auth scheme are read from
 * gai_cbi_config on every batch, so a configuration change takes effect on the next call. The
 * requested and expected dimension comes from the shared EmbeddingModel. Every failure, from a
 * missing URL through HTTP, timeout, parse, count and dimension errors, surfaces as a
 * KDBizException with its own error code.
 */
package kd.ai.chatbi.recallengine.vector.embedding;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.ai.chatbi.common.exception.CBIErrorEnum;
import kd.ai.chatbi.common.exception.CbiExceptionUtil;
import kd.ai.chatbi.recallengine.vector.entity.EmbeddingVector;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * 向量服务客户端：按 gai_cbi_config 的 url、model、auth、auth_type 调用 HTTP 向量服务
 * （请求 {model, input[], dimensions}，响应 {data[{index, embedding[]}]}）。
 */
public class EmbeddingService {

    /**
     * One client serves all instances. Connecting may take up to 10 seconds, and waiting for data
     * up to 60 seconds, before a timeout is raised.
     */
    private static final CloseableHttpClient HTTP_CLIENT = HttpClients.custom()
            .setDefaultRequestConfig(RequestConfig.custom().setConnectTimeout(10000).setSocketTimeout(60000).build())
            .build();

    private final EmbeddingModel embeddingModel;

    public EmbeddingService(EmbeddingModel embeddingModel) {
        this.embeddingModel = embeddingModel;
    }

    public EmbeddingVector embed(String text) {
        // Wraps the text in a one-element batch and takes the single vector back.
        return batchEmbed(Collections.singletonList(text)).get(0);
    }

    /**
     * 返回的向量与输入文本顺序一致
     */
    public List<EmbeddingVector> batchEmbed(List<String> texts) {
        // An empty batch returns at once, without reading configuration or calling the service.
        if (texts.isEmpty()) {
            return new ArrayList<>();
        }
        DynamicObject config = BusinessDataServiceHelper.loadSingle("gai_cbi_config", new QFilter[0]);
        String url = null == config ? null : config.getString("url");
        if (StringUtils.isEmpty(url)) {
            throw new KDBizException(CbiExceptionUtil.buildErr(CBIErrorEnum.NO_EMBEDDING_ERROR));
        }
        JSONObject body = new JSONObject();
        body.put("model", config.getString("model"));
        body.put("input", texts);
        body.put("dimensions", embeddingModel.getDimension());
        HttpPost post = new HttpPost(url);
        post.setEntity(new StringEntity(body.toJSONString(), ContentType.APPLICATION_JSON));
        String auth = config.getString("auth");
        if (StringUtils.isNotEmpty(auth)) {
            String authType = config.getString("auth_type");
            // The header value is the scheme, defaulting to Bearer, followed by a space and the
            // configured credential.
            post.setHeader("Authorization", (StringUtils.isEmpty(authType) ? "Bearer" : authType) + " " + auth);
        }
        String answer;
        try (CloseableHttpResponse response = HTTP_CLIENT.execute(post)) {
            // The body is read before the status check so that a non-200 error can carry the
            // server's reply text.
            answer = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            if (response.getStatusLine().getStatusCode() != 200) {
                throw error(CBIErrorEnum.EMBEDDING_SERVICE_ERROR, response.getStatusLine().getStatusCode() + " " + answer);
            }
        } catch (SocketTimeoutException e) {
            throw error(CBIErrorEnum.EMBEDDING_TIMEOUT_ERROR, e.getMessage());
        } catch (IOException e) {
            throw error(CBIErrorEnum.EMBEDDING_REQUEST_ERROR, e.getMessage());
        }
        JSONArray data;
        try {
            data = JSON.parseObject(answer).getJSONArray("data");
        } catch (RuntimeException e) {
            throw error(CBIErrorEnum.EMBEDDING_RESPONSE_ERROR, answer);
        }
        // Exactly one embedding per input text is required; a shorter or longer data array fails
        // the whole batch.
        if (null == data || data.size() != texts.size()) {
            throw error(CBIErrorEnum.EMBEDDING_BATCH_ERROR, "expected " + texts.size() + " embeddings: " + answer);
        }
        EmbeddingVector[] vectors = new EmbeddingVector[texts.size()];
        for (int i = 0; i < data.size(); i++) {
            JSONObject item = data.getJSONObject(i);
            // Each vector goes to the slot named by its index field, or by its position when there
            // is none, so replies in any order still line up with the inputs. For texts [a, b] and
            // data [{index 1}, {index 0}], the first item fills slot 1 and the second fills slot
            // 0.
            int index = item.containsKey("index") ? item.getIntValue("index") : i;
            float[] vector = item.getObject("embedding", float[].class);
            // A missing vector, or one whose length differs from the model's current dimension,
            // rejects the whole batch.
            if (null == vector || vector.length != embeddingModel.getDimension()) {
                throw error(CBIErrorEnum.EMBEDDING_MODEL_ERROR, "embedding dimension is not " + embeddingModel.getDimension());
            }
            vectors[index] = new EmbeddingVector(texts.get(index), vector);
        }
        List<EmbeddingVector> result = new ArrayList<>(texts.size());
        Collections.addAll(result, vectors);
        return result;
    }

    private static KDBizException error(CBIErrorEnum errorEnum, String detail) {
        // The detail is appended after the error code's own message, separated by a colon.
        return new KDBizException(CbiExceptionUtil.buildErr(errorEnum, errorEnum.getMessage() + ": " + detail));
    }
}
