// Stand-in for the host platform's business exception.
package kd.bos.exception;

public class KDBizException extends KDException {

    public KDBizException(String msg) {
        super(new ErrorCode(null, msg));
    }

    public KDBizException(ErrorCode code, Object... args) {
        super(code, args);
    }

    public KDBizException(Throwable cause, ErrorCode code, Object... args) {
        super(cause, code, args);
    }
}
