// Stand-in for the host platform's open-API exception.
package kd.bos.openapi.common.exception;

public class OpenApiException extends RuntimeException {
    private final String code;

    public OpenApiException(String code, String msg) {
        super(msg);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
