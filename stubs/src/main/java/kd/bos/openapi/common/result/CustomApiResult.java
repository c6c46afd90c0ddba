// Stand-in for the host platform's open-API result: status, errorCode, message and data, answered as JSON.
package kd.bos.openapi.common.result;

public class CustomApiResult<T> {
    private boolean status;
    private String errorCode;
    private String message;
    private T data;

    public static <T> CustomApiResult<T> success(T data) {
        CustomApiResult<T> r = new CustomApiResult<>();
        r.status = true;
        r.errorCode = "0";
        r.data = data;
        return r;
    }

    public static <T> CustomApiResult<T> fail(String code, String msg) {
        CustomApiResult<T> r = new CustomApiResult<>();
        r.errorCode = code;
        r.message = msg;
        return r;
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

    public T getData() {
        return data;
    }
}
