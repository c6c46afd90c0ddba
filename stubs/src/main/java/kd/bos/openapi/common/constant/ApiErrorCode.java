// Stand-in for the host platform's open-API error codes.
package kd.bos.openapi.common.constant;

public class ApiErrorCode {
    public static final String HTTP_INTERNAL_ERROR = "500";
}
