/*
 * Wraps a CbiError's code and message into the platform's KDException, optionally replacing the
 * message while keeping the code; getCode reads the code back from the stored ErrorCode.
 */
package kd.ai.chatbi.common.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class CbiException extends KDException {
    private static final long serialVersionUID = 3424240424445L;

    public CbiException(CbiError cbiError) {
        super(new ErrorCode(cbiError.getCode(), cbiError.getMessage()));
    }
    public CbiException(CbiError cbiError,String message) {
        super(new ErrorCode(String.valueOf(cbiError.getCode()),message));
    }
    public String getCode(){
        return this.getErrorCode().getCode();
    }
}
