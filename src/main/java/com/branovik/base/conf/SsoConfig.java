/*
 * Binds the sso.* properties: an enable flag, a CAS URL, an OAuth basic header, and two maps of
 * maps. The oauth map is keyed by alias and the platform map by platform name. The four oauth
 * getters each look up one alias and read one entry from it, while callers read platform maps
 * directly.
 */
package com.branovik.base.conf;

import java.util.HashMap;
import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 单点登录配置
 */
@Component
@ConfigurationProperties(prefix = "sso")
public class SsoConfig {

	private boolean enable;
	private String casUrl;
	private String oauthBasicHeader;
	/** 别名 -> tokenUrl、checkUrl、accesstokenKey、usernameKey */
	private Map<String, Map<String, String>> oauth = new HashMap<>();
	/** 平台 -> url、appId、secret */
	private Map<String, Map<String, String>> platform = new HashMap<>();

	/**
	 * An unknown alias makes oauth.get return null and throws NullPointerException; a known alias
	 * without the entry returns null.
	 */
	public String getOauthTokenUrl(String alias) {
		return oauth.get(alias).get("tokenUrl");
	}

	public String getOauthCheckUrl(String alias) {
		return oauth.get(alias).get("checkUrl");
	}

	public String getOauthAccesstokenKey(String alias) {
		return oauth.get(alias).get("accesstokenKey");
	}

	public String getOauthUsernameKey(String alias) {
		return oauth.get(alias).get("usernameKey");
	}

	public boolean isEnable() {
		return enable;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	public String getCasUrl() {
		return casUrl;
	}

	public void setCasUrl(String casUrl) {
		this.casUrl = casUrl;
	}

	public String getOauthBasicHeader() {
		return oauthBasicHeader;
	}

	public void setOauthBasicHeader(String oauthBasicHeader) {
		this.oauthBasicHeader = oauthBasicHeader;
	}

	public Map<String, Map<String, String>> getOauth() {
		return oauth;
	}

	/**
	 * There is no setter: the binder fills this existing map through the getter, and callers
	 * receive the live map rather than a copy.
	 */
	public Map<String, Map<String, String>> getPlatform() {
		return platform;
	}
}
