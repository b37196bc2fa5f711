/*
 * Contract for single sign-on handlers: each gives its mode key, title and default flag, and turns
 * a callback ticket or code into user info. Extending InitializingBean lets implementations
 * register themselves once injection is done.
 */
package com.branovik.auth.server.service;

import com.branovik.auth.server.sso.SsoUserInfo;

import java.util.Optional;

import org.springframework.beans.factory.InitializingBean;

/**
 * 单点登录处理
 *
 */
public interface SsoHandler  extends InitializingBean {

	/**
	 * 	获取单点登录模式
	 * @return
	 */
	String  getMode();

	String getTitle();

	boolean getIsDefault();
	/**
	 * 通过Code获取个人信息
	 * @param code 唯一标识
	 * @param tenantCode
	 * @return
	 */
	SsoUserInfo getAuthUserInfo(Optional<String> ticket, Optional<String>code, String service, String tenantCode);

}
