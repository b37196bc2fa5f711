/*
 * Holds a temporary tenant id for a single HTTP request; request scope gives each request its own
 * instance.
 */
package com.branovik.base.context;

import org.springframework.stereotype.Component;
import org.springframework.web.context.annotation.RequestScope;

/**
 * 当前请求的上下文
 */
@Component
@RequestScope
public class BaseContext {

	private String tempTenantId;

	public void setTempTenantId(String tempTenantId) {
		this.tempTenantId = tempTenantId;
	}
}
