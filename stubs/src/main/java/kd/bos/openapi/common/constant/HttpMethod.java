// Stand-in for the host platform's HTTP methods.
package kd.bos.openapi.common.constant;

public enum HttpMethod {
    GET, POST
}
