/*
 * Maps mode keys to handlers. Each handler registers itself at startup, and callers then fetch one
 * by mode.
 */
package com.branovik.auth.server.sso;

import com.branovik.auth.server.service.SsoHandler;

import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * @title SsoHandlerFactory
 *
 */
@Component
public class SsoHandlerFactory {

	public ConcurrentHashMap<String, SsoHandler> processMap = new  ConcurrentHashMap<>();

	private SsoHandler ssoHandler;

	/**
	 * 保存实例
	 * @param handler
	 */
	public void register(String mode ,SsoHandler handler) {

		// The first handler registered for a mode wins, and later registrations for that mode are
		// ignored without notice.
		if( processMap.containsKey(mode) ){
			return ;
		}
		processMap.put(mode,handler);
	}

	/**
	 * 获取 服务实例类
	 * @param ssoMode
	 * @return
	 */
	public SsoHandler getSsoHandler(String ssoMode){
		// Returns null for an unknown or unregistered mode.
		return processMap.get(ssoMode);
	}
}
