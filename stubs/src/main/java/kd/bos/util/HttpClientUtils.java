// Stands in for the host platform's HTTP helper; a real form POST through Apache HttpClient.
package kd.bos.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class HttpClientUtils {

    protected HttpClientUtils() {
    }

    public static String post(String url, Map header, Map body) throws IOException {
        HttpPost post = new HttpPost(url);
        if (header != null) {
            for (Object e : header.entrySet()) {
                Map.Entry<?, ?> h = (Map.Entry<?, ?>) e;
                post.setHeader(String.valueOf(h.getKey()), String.valueOf(h.getValue()));
            }
        }
        List<NameValuePair> form = new ArrayList<>();
        if (body != null) {
            for (Object e : body.entrySet()) {
                Map.Entry<?, ?> b = (Map.Entry<?, ?>) e;
                form.add(new BasicNameValuePair(String.valueOf(b.getKey()), b.getValue() == null ? null : String.valueOf(b.getValue())));
            }
        }
        post.setEntity(new UrlEncodedFormEntity(form, StandardCharsets.UTF_8));
        try (CloseableHttpClient client = HttpClients.createDefault();
             CloseableHttpResponse resp = client.execute(post)) {
            return resp.getEntity() == null ? null : EntityUtils.toString(resp.getEntity(), StandardCharsets.UTF_8);
        }
    }
}
