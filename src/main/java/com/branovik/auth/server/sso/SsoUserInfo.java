/*
 * Carries what an SSO handler resolves: the username, which the authentication service reads, plus
 * an access token.
 */
package com.branovik.auth.server.sso;

public class SsoUserInfo {

	private String username;
	private String accessToken;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}
}
