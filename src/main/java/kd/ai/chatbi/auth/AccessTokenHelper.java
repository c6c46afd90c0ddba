package kd.ai.chatbi.auth;

/**
 * AccessTokenHelper接口
 */
public interface AccessTokenHelper {

	/**
	 * 获取星瀚accessToken
	 * @param accessTokenParam
	 * @return
	 */
	public String getAccessToken(AccessTokenParam accessTokenParam);
}
