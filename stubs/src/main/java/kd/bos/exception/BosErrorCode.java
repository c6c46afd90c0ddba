// Stand-in for the host platform's general error codes.
package kd.bos.exception;

public class BosErrorCode {
    public static final ErrorCode bOS = new ErrorCode("bos.error", "%s");
    public static final ErrorCode sQL = new ErrorCode("bos.sql", "%s");
    public static final ErrorCode variableNotValid = new ErrorCode("bos.variableNotValid", "%s");
}
