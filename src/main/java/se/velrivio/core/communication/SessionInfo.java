package se.velrivio.core.communication;

/**
 * All fields are mutable through setters, so a session can be renewed in place.
 */
class SessionInfo {
	private String token;
	private int expiresIn;
	private String userId;

	SessionInfo(String token, int expiresIn, String userId) {
		this.token = token;
		this.expiresIn = expiresIn;
		this.userId = userId;
	}

	/**
	 * With only a token, expiresIn is -1 and userId is an empty string.
	 */
	SessionInfo(String token) {
		this.token = token;
		this.userId = "";
		this.expiresIn = -1;
	}

	/**
	 * Gets access token.
	 * @return the access token.
	 */
	String getToken() {
		return token;
	}

	/**
	 * Sets access token.
	 * @param token the access token.
	 */
	void setToken(String token) {
		this.token = token;
	}

	/**
	 * Gets how long (in seconds) until the session token expires.
	 * @return the number of seconds until the token expires.
	 */
	int getExpiresIn() {
		return expiresIn;
	}

	/**
	 * Sets how long (in seconds) until the session token expires.
	 * @param expiresIn the number of seconds until the token expires.
	 */
	void setExpiresIn(int expiresIn) {
		this.expiresIn = expiresIn;
	}

	String getUserId() {
		return userId;
	}

	void setUserId(String userId) {
		this.userId = userId;
	}
}
