/*
 * Exchanges an OAuth authorization code for an access token and then checks that token to read the
 * username. Both requests use URLs and JSON key names that SsoConfig gives under the "oauth" key,
 * and the exchange sends a configured Basic header. This is the handler that reports itself as
 * default. afterPropertiesSet registers it in the factory under the OAuth mode key.
 */
package com.branovik.auth.server.service.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.branovik.auth.server.service.SsoHandler;
import com.branovik.auth.server.sso.SsoHandlerFactory;
import com.branovik.auth.server.sso.SsoModeType;
import com.branovik.auth.server.sso.SsoUserInfo;
import com.branovik.base.conf.SsoConfig;
import com.branovik.base.util.FluentUtil;
import com.branovik.base.util.JsonUtil;
import com.branovik.base.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Optional;

import javax.annotation.Resource;

import org.apache.http.entity.ContentType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * @title SsoOauthHandler
 *
 */
@Service
public class SsoOauthHandler implements SsoHandler {
	private final static  Logger logger= LoggerFactory.getLogger(SsoOauthHandler.class);

	@Resource
	SsoConfig ssoConfig;

	@Resource
	private SsoHandlerFactory ssoHandlerFactory;

	@Override
	public String getMode() {
		return SsoModeType.OAUTH.getKey();
	}

	@Override
	public String getTitle() {
		return SsoModeType.OAUTH.getLabel();
	}

	@Override
	public boolean getIsDefault() {
		// Of the three handlers shown, this is the one that returns true.
		return true;
  }

	@Override
	public SsoUserInfo getAuthUserInfo(Optional<String> ticket, Optional<String> code, String service, String tenant) {
		SsoUserInfo userInfo = new SsoUserInfo();

		//通过CODE换取AccessToken
		String oauthTokenUrl = ssoConfig.getOauthTokenUrl("oauth");
		// Built outside the try, so an empty code throws NoSuchElementException unwrapped. Here a
		// null tenant is formatted as the text null, while the check URL below adds tenantCode
		// only when the tenant is non-empty. The suffix begins with &, so the token URL must
		// already carry a query string.
		String suffix= String.format("&code=%s&tenantCode=%s&redirect_uri=%s",
				encodeParam(code.get()),
				encodeParam(tenant),
				encodeParam(service));
		try {
			// 示例："Basic <credentials>"
			String header = ssoConfig.getOauthBasicHeader();
			// The configured Basic header authenticates the client on the code exchange. The code,
			// tenant and redirect go in the URL, not in a body.
			String tokenResult = FluentUtil.post(oauthTokenUrl+suffix,
					header,
					null,
					ContentType.APPLICATION_FORM_URLENCODED);
			JsonNode jsonNode = JsonUtil.toJsonNode(tokenResult);
			/* 返回示例
			{
				"access_token": "<access_token>",
				"token_type": "bearer",
				"refresh_token": "<refresh_token>",
				"expires_in": 3654,
				"tenantCode": "yz"
			}
			*/
			if(jsonNode!=null &&jsonNode.isObject()){
				// 获取accessToken的key
				String token = jsonNode.get(ssoConfig.getOauthAccesstokenKey("oauth")).asText();
				// If the configured token key is missing from the reply, get returns null and
				// asText throws, which the catch wraps.
				userInfo.setAccessToken(token);
				//获取账号
				String oauthCheckUrl = ssoConfig.getOauthCheckUrl("oauth")+token;
				if (StringUtil.isNotEmpty(tenant)) {
					// The token sits raw at the end of the base check URL, so that URL has to end
					// with the token parameter name before tenantCode is appended.
					oauthCheckUrl = String.format("%s&tenantCode=%s", oauthCheckUrl, encodeParam(tenant));
				}
				// Plain GET with no header. The username is then read from the reply under the
				// configured key.
				String checkResult = FluentUtil.get(oauthCheckUrl,null);
				JsonNode checkJNode = JsonUtil.toJsonNode(checkResult);
                /*
                {
                    "user_name": "SUPERADMIN",
                    "scope": [

                    ],
                    "active": true,
                    "exp": 1592496373,
                    "tenantCode": "system",
                    "authorities": [
                        "SUPERADMIN"
                    ],
                    "jti": "<jti>",
                    "client_id": "pc"
                }
                 */
				//组装userInfo
				if(checkJNode!=null &&checkJNode.isObject()){
					userInfo.setUsername(checkJNode.get(ssoConfig.getOauthUsernameKey("oauth")).asText());
				}
			}
			// A reply that is not a JSON object leaves the token and/or username unset instead of
			// failing.
			return userInfo;
		} catch (Exception e) {
			e.printStackTrace();
			// The cause is kept, so the HTTP or parse error stays visible to callers.
			throw new RuntimeException("获取oauth认证信息失败",e);
		}
	}

	private static String encodeParam(String value) {
		if (value == null) {
			return null;
		}
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		// Registration is skipped if another handler already holds the OAuth mode key.
		ssoHandlerFactory.register(getMode(),this);
	}

}
