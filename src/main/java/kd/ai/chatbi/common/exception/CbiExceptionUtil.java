/*
 * Builds platform ErrorCode values from CBIErrorEnum constants, using the declared message, a
 * replacement message, or the declared message formatted with one argument.
 */
package kd.ai.chatbi.common.exception;

import kd.bos.exception.ErrorCode;

public class CbiExceptionUtil {

    public static ErrorCode buildErr(CBIErrorEnum errorEnum) {
        return new ErrorCode(errorEnum.getErrorCode(), errorEnum.getMessage());
    }

    public static ErrorCode buildErr(CBIErrorEnum errorEnum, String msg) {
        return new ErrorCode(errorEnum.getErrorCode(), msg);
    }

    /**
     * LIC_AGENT_ERR with "X" gives "没有X许可，请联系管理员。"; messages without %s come back unchanged.
     */
    public static ErrorCode buildExtMsgErr(CBIErrorEnum errorCode, String extMsg) {
        return new ErrorCode(errorCode.getErrorCode(), String.format(errorCode.getMessage(), extMsg));
    }
}
