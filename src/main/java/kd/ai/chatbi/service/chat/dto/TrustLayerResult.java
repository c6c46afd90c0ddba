/*
 * Carries the outcome of a content check: an error code, an error message, and whether sensitive
 * words were found.
 */
package kd.ai.chatbi.service.chat.dto;

import kd.bos.exception.ErrorCode;

public class TrustLayerResult {
	private ErrorCode errorCode;
	/**
	 * Stays false until setContainSensitiveWord is called.
	 */
	private boolean containSensitiveWord;
	private String errorMsg; 
	public ErrorCode getErrorCode() {
		return errorCode;
	}
	public void setErrorCode(ErrorCode errorCode) {
		this.errorCode = errorCode;
	}
	public boolean isContainSensitiveWord() {
		return containSensitiveWord;
	}
	public void setContainSensitiveWord(boolean containSensitiveWord) {
		this.containSensitiveWord = containSensitiveWord;
	}
	public String getErrorMsg() {
		return errorMsg;
	}
	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}
	
}
