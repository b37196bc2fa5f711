/*
 * Carries the password login form: username and password, plus the captcha text and the requestId
 * that CaptchaManager issued with the image.
 */
package com.branovik.base.jwt;

public class JwtAuthenticationRequest {

	private String username;
	private String password;
	private String captcha;
	/**
	 * It must be the id returned with the captcha image; verify removes it, so it serves one login
	 * attempt.
	 */
	private String requestId;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getCaptcha() {
		return captcha;
	}

	public void setCaptcha(String captcha) {
		this.captcha = captcha;
	}

	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}
}
