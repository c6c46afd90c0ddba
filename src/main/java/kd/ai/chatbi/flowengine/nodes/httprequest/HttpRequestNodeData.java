/*
 * Carries the settings of one HTTP request node as plain bean properties, with no checks or
 * defaults. HttpRequestNodeFactory.select and the RuleHttpRequestNode it picks receive this object
 * as it is.
 */
package kd.ai.chatbi.flowengine.nodes.httprequest;

import java.util.Map;

import kd.ai.chatbi.flowengine.nodes.base.BaseNodeData;

/**
 * An HTTP request node: method, url, headers and params ("key:value" lines) and body {type, data},
 * all templates. type is none, json, raw-text, form-data or x-www-form-urlencoded; data is the
 * text, or a list of {key, value} items.
 */
public class HttpRequestNodeData extends BaseNodeData {
    private String method;
    private String url;
    /**
     * Headers and params stay as single template strings here; nothing in this class splits them
     * into key and value pairs.
     */
    private String headers;
    private String params;
    /**
     * The keys of body are not checked here, so a type or data entry that is absent simply reads
     * as null.
     */
    private Map<String, Object> body;

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getHeaders() {
        return headers;
    }

    public void setHeaders(String headers) {
        this.headers = headers;
    }

    public String getParams() {
        return params;
    }

    public void setParams(String params) {
        this.params = params;
    }

    public Map<String, Object> getBody() {
        return body;
    }

    public void setBody(Map<String, Object> body) {
        this.body = body;
    }
}
