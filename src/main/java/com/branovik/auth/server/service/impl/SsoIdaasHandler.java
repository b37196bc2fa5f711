/*
 * Exchanges an authorization code with the IDaaS provider for an access token, then calls the
 * configured check URL with that token to read the username. Both URLs and the JSON key names come
 * from SsoConfig under the "idaas" key. afterPropertiesSet registers this bean in the factory
 * under the IDaaS mode key.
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
 * @title SsoIdaasHandler
 *
 */
@Service
public class SsoIdaasHandler implements SsoHandler {


	private final static  Logger logger= LoggerFactory.getLogger(SsoIdaasHandler.class);

	@Resource
	SsoConfig ssoConfig;

	@Resource
	private SsoHandlerFactory ssoHandlerFactory;

	@Override
	public String getMode() {
		return SsoModeType.IDAAS.getKey();
	}

	@Override
	public String getTitle() {
		return SsoModeType.IDAAS.getLabel();
	}

	@Override
	public boolean getIsDefault() {
		return false;
	}

	@Override
	public SsoUserInfo getAuthUserInfo(Optional<String> ticket, Optional<String> code, String service, String tenant) {
		SsoUserInfo userInfo = new SsoUserInfo();
		// code.get() runs outside the try, so an empty code throws NoSuchElementException straight
		// to the caller without the wrapping below. The suffix starts with &, so it relies on the
		// configured token URL already having a query string. Unlike the OAuth handler, no
		// tenantCode is sent with the code exchange.
		String suffix= String.format("&code=%s&redirect_uri=%s",
				encodeParam(code.get()),
				encodeParam(service));
		try {
			//通过CODE获取 accessToken
			String oauthTokenUrl = ssoConfig.getOauthTokenUrl("idaas");
			// Null is passed where the OAuth handler passes its Basic header, so the code exchange
			// sends no client credentials header.
			String tokenResult = FluentUtil.post(oauthTokenUrl+suffix,
					null,
					null,
					ContentType.APPLICATION_FORM_URLENCODED);
			JsonNode jsonNode = JsonUtil.toJsonNode(tokenResult);
			/* 返回示例
			{
			   "access_token":"<access_token>"
			}
			*/
			if(jsonNode!=null &&jsonNode.isObject()){
				// 获取accessToken的key
				String token = jsonNode.get(ssoConfig.getOauthAccesstokenKey("idaas")).asText();
				// The token's key name is configurable. If the reply lacks that key, Jackson's get
				// returns null and asText throws a NullPointerException, which the catch wraps.
				userInfo.setAccessToken(token);
				//获取账号
				String oauthCheckUrl = ssoConfig.getOauthCheckUrl("idaas")+token;
				// The token is appended raw to the end of the check URL, so that URL must end with
				// the token parameter name. tenantCode is added only for a non-empty tenant.
				if (StringUtil.isNotEmpty(tenant)) {
					oauthCheckUrl = String.format("%s&tenantCode=%s", oauthCheckUrl, encodeParam(tenant));
				}
				// Plain GET with no header. The username is read from this reply under the
				// configured key, with the same null risk as the token key.
				String checkResult = FluentUtil.get(oauthCheckUrl,null);
				JsonNode checkJNode = JsonUtil.toJsonNode(checkResult);
                /*
                {
                "sub": "xxxx",
                "iat": 1591162099,
                "name": "admin",
                "email": "",
                "features": [
                    "admin"
                ],
                "api_version": 1,
                "isAdmin": true,
                "tenantCode": "default",
                "tenantId": 502
                }
                 */
				//组装userInfo
				if(checkJNode!=null &&checkJNode.isObject()){
					userInfo.setUsername(checkJNode.get(ssoConfig.getOauthUsernameKey("idaas")).asText());
				}
			}
			// If the token reply is not a JSON object, both fields stay empty. If only the check
			// reply is not an object, the token is set but the username is not. Neither case
			// throws.
			return userInfo;
		} catch (Exception e) {
			e.printStackTrace();
			// Unlike the CAS handler, the original exception is kept as the cause.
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
		// Registration is skipped if another handler already holds the IDaaS mode key.
		ssoHandlerFactory.register(getMode(),this);
	}
}
