// Stand-in for the host platform's exception carrying an ErrorCode; the message is the code's text formatted with the args.
package kd.bos.exception;

public class KDException extends RuntimeException {
    private ErrorCode errorCode;

    protected KDException() {
    }

    public KDException(ErrorCode code, Object... args) {
        this(null, code, args);
    }

    public KDException(Throwable cause, ErrorCode code, Object... args) {
        super(format(code, args), cause);
        this.errorCode = code;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    private static String format(ErrorCode code, Object[] args) {
        if (code == null || code.getMessage() == null) {
            return null;
        }
        try {
            return args == null || args.length == 0 ? code.getMessage() : String.format(code.getMessage(), args);
        } catch (RuntimeException e) {
            return code.getMessage();
        }
    }
}
