// Stand-in for the host platform's open-API call result.
package kd.bos.openapi.common.result;

public class OpenApiResult {
    private boolean status = true;
    private String errorCode = "0";
    private String message;
    private Object data;

    public static OpenApiResult builder() {
        return new OpenApiResult();
    }

    /**
     * In this stub, fail always sets error code 500.
     */
    public OpenApiResult fail(String msg) {
        this.status = false;
        this.errorCode = "500";
        this.message = msg;
        return this;
    }

    public OpenApiResult data(Object data) {
        this.data = data;
        return this;
    }

    public boolean isStatus() {
        return status;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }
}
