/*
 * Constants for outgoing HTTP requests: timeout values 6000 and 60000, the Authorization header
 * with its "Bearer " prefix, token parameter names and the X-Request-Id header.
 */
package kd.ai.chatbi.common.cons;

/**
 * 请求常量
 * 
 */
public class RequestConstants {

	/* 连接超时 */
	public static final int DEFAULT_CONNECTIONTIMEOUT = 6000;

	/* 请求超时 */
	public static final int DEFAULT_READTIMEOUT = 60000;
	
	/* 授权 */
	public static final String HEADER_AUTHORIZATION = "Authorization";

	/* 授权 */
	public static final String HEADER_VALUE_AUTHORIZATION_BEARER = "Bearer ";
	
	/* 授权 */
	public static final String ACCESS_TOKEN = "access_token";

	/**
	 * Camel-case spelling, next to the snake-case ACCESS_TOKEN, for places that expect
	 * "accessToken".
	 */
	public static final String ACCESSTOKEN = "accessToken";

	/* 请求ID  */
	public static final String X_REQUEST_ID = "X-Request-Id";

	/**
	 * Throwing here means even reflective instantiation fails, so the class only serves its static
	 * fields.
	 */
	private RequestConstants() {
		throw new IllegalStateException("Utility class");
	}
}
