/*
 * Lists three single sign-on modes, each pairing a lowercase key with a display label.
 */
package com.branovik.auth.server.sso;

/**
 * 单点登录模式
 */
public enum SsoModeType {
	CAS("cas", "CAS单点登录"),
	OAUTH("oauth", "OAuth2单点登录"),
	IDAAS("idaas", "IDaaS单点登录");

	private final String key;
	private final String label;

	SsoModeType(String key, String label) {
		this.key = key;
		this.label = label;
	}

	public String getKey() {
		return key;
	}

	public String getLabel() {
		return label;
	}
}
