/*
 * Exposes the three injected handler beans as one List bean, in a fixed order: OAuth, IDaaS, then
 * CAS.
 */
package com.branovik.auth.server.sso;

import com.branovik.auth.server.service.SsoHandler;
import com.branovik.auth.server.service.impl.SsoCasHandler;
import com.branovik.auth.server.service.impl.SsoIdaasHandler;
import com.branovik.auth.server.service.impl.SsoOauthHandler;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * @title SsoHandlerConfig
 *
 */
@Configuration
public class SsoHandlerConfig {

	@Resource
	SsoOauthHandler ssoOauthHandler;

	@Resource
	SsoIdaasHandler ssoIdaasHandler;

	@Resource
	SsoCasHandler ssoCasHandler;


	@Bean
	public List<SsoHandler> ssoHandlerList(){

		// An ArrayList keeps insertion order. A new handler has to be injected above and appended
		// here, apart from its own factory registration.
		List<SsoHandler>  handlerList = new ArrayList<>();
		handlerList.add(ssoOauthHandler);
		handlerList.add(ssoIdaasHandler);
		handlerList.add(ssoCasHandler);
		return handlerList;
	}
}
