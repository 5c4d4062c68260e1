// Stand-in for the ShareSDK sharing and sign-in service: the user id and token a platform granted.
package cn.sharesdk.framework;

public class PlatformDb {
	private String userId;
	private String token;
	private String tokenSecret;

	PlatformDb(String userId, String token, String tokenSecret) {
		this.userId = userId;
		this.token = token;
		this.tokenSecret = tokenSecret;
	}

	public String getUserId() {
		return userId;
	}

	public String getToken() {
		return token;
	}

	public String getTokenSecret() {
		return tokenSecret;
	}
}
