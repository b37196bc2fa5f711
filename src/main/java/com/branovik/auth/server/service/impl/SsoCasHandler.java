/*
 * Turns a CAS ticket into a username. It calls the configured CAS server's p3/serviceValidate
 * endpoint, converts the XML reply to JSON and reads the success or failure node. After Spring
 * injects the config and the factory, afterPropertiesSet registers this bean in the factory under
 * the CAS mode key, and callers look it up there.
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
import com.branovik.base.util.XmlUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Optional;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * @title SsoCasHandler
 *
 */
@Service
public class SsoCasHandler implements SsoHandler {

	private final static  Logger  logger= LoggerFactory.getLogger(SsoCasHandler.class);


	@Resource
	private SsoHandlerFactory ssoHandlerFactory;

	@Resource
	SsoConfig ssoConfig;

	@Override
	public String getMode() {
		return SsoModeType.CAS.getKey();
	}

	@Override
	public String getTitle() {
		return SsoModeType.CAS.getLabel();
	}

	@Override
	public boolean getIsDefault() {
		// Not the default mode; among the handlers shown, the OAuth handler is the one that
		// returns true.
		return false;
	}

	@Override
	public SsoUserInfo getAuthUserInfo(Optional<String> ticket, Optional<String> code, String service, String tenant) {
		String casUserDetail = "";
		SsoUserInfo userInfo = new SsoUserInfo();
		try {

			// ticket.get() throws NoSuchElementException when the ticket is empty, and the catch
			// below rethrows it as a RuntimeException. Each parameter is URL-encoded so that & or
			// = inside a ticket or service URL cannot split the query. A null tenant is formatted
			// as the literal text null.
			casUserDetail = FluentUtil.get(String.format(
					"%s/p3/serviceValidate?ticket=%s&tenantCode=%s&service=%s",
					ssoConfig.getCasUrl(),
					encodeParam(ticket.get()),
					encodeParam(tenant),
					encodeParam(service)),"");
			String json = XmlUtil.toJson(casUserDetail);
			JsonNode jsonNode = JsonUtil.toJsonNode(json);
			if (jsonNode.has("authenticationSuccess")) {
				String username = jsonNode.get("authenticationSuccess").get("user").asText();
				userInfo.setUsername(username);
			} else if (jsonNode.has("authenticationFailure")) {
				// The CAS failure code becomes the exception message, which the catch below
				// prefixes and rethrows.
				throw new RuntimeException(
						jsonNode.get("authenticationFailure").get("code").asText());
			}
			// A reply with neither node falls through and returns user info with no username set.
			return userInfo;
		} catch (Exception e) {
			e.printStackTrace();
			logger.info("获取cas认证信息失败："+casUserDetail);
			// The raw reply is logged first so a failed validation can be inspected. The error is
			// then rethrown with only its message kept, not its cause.
			throw new RuntimeException("获取cas认证信息失败： "+e.getMessage());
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
		// Registration is skipped if another handler already holds the CAS mode key.
		ssoHandlerFactory.register(getMode(),this);
	}
}
