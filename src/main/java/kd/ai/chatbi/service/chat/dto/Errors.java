/*
 * Defines error codes for a content review check and builds ErrorCode copies whose message is
 * filled in by String.format.
 */
package kd.ai.chatbi.service.chat.dto;

import kd.bos.exception.ErrorCode;

public class Errors {
	private Errors(){
		
	}
	/**
	 * Keeps the code and formats the message; TRUSTY_THIRD_CHECK_ERROR has one %s, so it takes one
	 * argument.
	 */
	public static ErrorCode builErrorCode(ErrorCode errorCode,Object... arg) {
		return new ErrorCode(errorCode.getCode(),String.format(errorCode.getMessage(), arg));
	}
    public static final ErrorCode TRUSTY_THIRD_CHECK_NOT_PASS =
        new ErrorCode("cbi.trust.000003", "您提问的内容我还没有学习到，请换个话题再试试吧。");

    public static final ErrorCode TRUSTY_THIRD_CHECK_ERROR =
        new ErrorCode("cbi.trust.000004", "内容安全机审服务发生异常，%s");
}
