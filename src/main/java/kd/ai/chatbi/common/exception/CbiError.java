package kd.ai.chatbi.common.exception;

/**
 * Implemented by error enums. CbiException copies both values into its ErrorCode.
 */
public interface CbiError {

    /**
     * Error code of the error
     *
     * @return error code
     */
    String getCode();

    /**
     * Description of the error
     *
     * @return error description
     */
    String getMessage();
}
