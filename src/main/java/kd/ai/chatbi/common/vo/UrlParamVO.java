/*
 * Wraps a URL request body whose only content is a nested Url holding a key name.
 */
package kd.ai.chatbi.common.vo;

/**
 * url 请求内容
 */
public class UrlParamVO {

    private Url url;

    public Url getUrl() {
        return url;
    }

    public void setUrl(Url url) {
        this.url = url;
    }

    /**
     * url 内容
     */
    public static class Url {

        /**
         * Url is a static nested class, so it can be built without an enclosing UrlParamVO.
         */
        private String keyName;

        public String getKeyName() {
            return keyName;
        }

        public void setKeyName(String keyName) {
            this.keyName = keyName;
        }
    }
}
