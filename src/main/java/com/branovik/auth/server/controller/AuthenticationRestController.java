/*
 * Exposes the login, single sign-on, captcha, token refresh and sign-out HTTP endpoints. Each
 * endpoint passes its bound request values to the injected AuthenticationService and returns that
 * result as it is, except the captcha endpoint, which calls CaptchaManager instead. Only two
 * endpoints add logic of their own: scanLogin may put a tenant id on BaseContext before
 * delegating, and signout builds its own reply. Both collaborators are injected once by the
 * container and shared by every request, so they hold no per-request state here.
 */
package com.branovik.auth.server.controller;

import com.branovik.auth.server.service.AuthenticationService;
import com.branovik.base.annotation.ApiGroup;
import com.branovik.base.annotation.LogType;
import com.branovik.base.context.BaseContext;
import com.branovik.base.exception.CertificateException;
import com.branovik.base.jwt.JwtAuthenticationRequest;
import com.branovik.base.manager.CaptchaManager;
import com.branovik.base.model.CommonResult;
import com.branovik.base.util.AppUtil;
import com.branovik.base.util.StringUtil;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.client.ClientProtocolException;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.AuthenticationException;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 认证控制层
 *
 */
@RestController
@Api(tags = "认证接口")
@ApiGroup(group = "group_auth")
public class AuthenticationRestController {

	/**
	 * Holds all authentication work; every endpoint except the captcha endpoint delegates to it.
	 */
	@Resource
	AuthenticationService authenticationService;

	/**
	 * Used only by getCaptchaImage.
	 */
	@Resource
	private CaptchaManager captchaManager;

	@LogType("登录日志")
	@RequestMapping(value = "/auth", method = RequestMethod.POST, produces = { "application/json; charset=utf-8" })
	@ApiOperation(value = "登录系统", httpMethod = "POST", notes = "登录系统")
	public ResponseEntity<?> createAuthenticationToken(@RequestBody JwtAuthenticationRequest authenticationRequest)
			throws AuthenticationException, CertificateException, InvalidKeySpecException, NoSuchAlgorithmException {
		// The service decides the status and body, so failed credentials surface either as its
		// response or as one of the declared exceptions.
		return authenticationService.createAuthenticationToken(authenticationRequest);
	}

	@RequestMapping(value = "/auth/captcha", method = RequestMethod.GET, produces = { "application/json; charset=utf-8" })
	@ApiOperation(value = "获取图形验证码", httpMethod = "GET", notes = "获取图形验证码")
	public Map<String,String> getCaptchaImage() {
		// The map from generateImage is serialized as the JSON body; its keys are whatever
		// CaptchaManager puts in it.
		return captchaManager.generateImage();
	}

	@LogType("登录日志")
	@RequestMapping(value = "/sso/auth", method = RequestMethod.GET, produces = { "application/json; charset=utf-8" })
	@ApiOperation(value = "登录系统-单点登录", httpMethod = "GET", notes = "登录系统-单点登录")
	public ResponseEntity<?> ssoAuth(@RequestParam Optional<String> ticket, @RequestParam Optional<String> code,
			@RequestParam Optional<String> ssoMode, @RequestParam String service)
			throws AuthenticationException, ClientProtocolException, IOException {
		// ticket, code and ssoMode may be absent and arrive as empty Optionals, but service is
		// required, so Spring rejects a request without it before this line runs.
		return authenticationService.ssoAuth(ticket, code, ssoMode, service);
	}

	@LogType("登录日志")
	@RequestMapping(value = "/sso/weixin", method = RequestMethod.GET, produces = { "application/json; charset=utf-8" })
	@ApiOperation(value = "企业微信应用进入手机端-单点登录", httpMethod = "GET", notes = "企业微信应用进入手机端-单点登录")
	public ResponseEntity<?> ssoWeixin(@RequestParam Optional<String> code)
			throws AuthenticationException, ClientProtocolException, IOException {
		// An absent code reaches the service as Optional.empty() rather than as null.
		return authenticationService.ssoWeixin(code);
	}

	@LogType("登录日志")
	@RequestMapping(value = "/sso/weixinPublic", method = RequestMethod.GET, produces = { "application/json; charset=utf-8" })
	@ApiOperation(value = "微信公众号进入手机端", httpMethod = "GET", notes = "微信公众号进入手机端")
	public ResponseEntity<?> weixinPublic(@RequestParam Optional<String> code)
			throws AuthenticationException, ClientProtocolException, IOException {
		return authenticationService.ssoWeixinPublic(code);
	}

	@LogType("登录日志")
	@RequestMapping(value = "/sso/dingTalk", method = RequestMethod.GET, produces = { "application/json; charset=utf-8" })
	@ApiOperation(value = "钉钉进入手机端", httpMethod = "GET", notes = "钉钉进入手机端")
	public ResponseEntity<?> dingTalk(@RequestParam Optional<String> code)
			throws AuthenticationException, ClientProtocolException, IOException {
		// Same delegation shape as ssoWeixin, with the code handed to the service's own
		// ssoDingTalk method.
		return authenticationService.ssoDingTalk(code);
	}

	@LogType("登录日志")
	@RequestMapping(value = "/sso/miniprogram", method = RequestMethod.GET, produces = { "application/json; charset=utf-8" })
	@ApiOperation(value = "小程序登陆凭证校验", httpMethod = "GET", notes = "小程序登录凭证校验")
	public CommonResult<?> miniprogram(@RequestParam Optional<String> code)
			throws AuthenticationException, ClientProtocolException, IOException {
		// Unlike the other sign-on endpoints, this one returns a CommonResult body instead of a
		// ResponseEntity, so the controller does not set a status of its own.
		return authenticationService.ssoMiniprogram(code);
	}

	@LogType("登录日志")
	@RequestMapping(value = "/sso/flybook", method = RequestMethod.GET, produces = { "application/json; charset=utf-8" })
	@ApiOperation(value = "飞书应用进入手机端-单点登录", httpMethod = "GET", notes = "飞书应用进入手机端-单点登录")
	public ResponseEntity<?> ssoFlyBook(@RequestParam Optional<String> code)
			throws AuthenticationException, ClientProtocolException, IOException {
		return authenticationService.ssoFlyBook(code);
	}

	@RequestMapping(value = "/auth/scanLogin", method = RequestMethod.GET, produces = { "application/json; charset=utf-8" })
	@ApiOperation(value = "企微钉钉App扫码登录PC端", httpMethod = "GET", notes = "企微钉钉App扫码登录PC端")
	public CommonResult<?> scanLogin(@RequestParam("code") Optional<String> code, @RequestParam("type") Optional<String> type,
			@ApiParam(name = "redirectUri", value = "飞书前端回调地址") @RequestParam(value="redirectUri",required = false) String redirectUri
			,@ApiParam(name = "tenantId", value = "当前租户ID") @RequestParam(value="tenantId",required = false) String tenantId){
		// tenantId is optional and is null when the parameter is omitted, so the tenant context is
		// touched only when a non-empty value is sent.
		if(StringUtil.isNotEmpty(tenantId)) {
			// BaseContext is fetched from the application context on each call instead of being
			// injected as a field.
			BaseContext context = AppUtil.getBean(BaseContext.class);
			context.setTempTenantId(tenantId);
		}
		// Runs after the temporary tenant id is set, so any tenant-dependent lookup inside
		// scanLogin sees the requested tenant.
		return authenticationService.scanLogin(code,type,redirectUri);
	}

	@RequestMapping(value = "/sso/info", method = RequestMethod.GET, produces = { "application/json; charset=utf-8" })
	@ApiOperation(value = "单点登录配置", httpMethod = "GET", notes = "单点登录配置")
	public ResponseEntity<Map<String, Object>> isUseCas(HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		// The request and response arguments are not used; the body is whatever map getSsoInfo
		// returns, wrapped with status 200.
		return ResponseEntity.ok(authenticationService.getSsoInfo());
	}

	@RequestMapping(value = "/refresh", method = RequestMethod.GET)
	@ApiOperation(value = "刷新token", httpMethod = "GET", notes = "刷新token")
	public ResponseEntity<?> refreshAndGetAuthenticationToken(HttpServletRequest request) {
		// The whole servlet request is passed on, so the service reads whatever it needs from it.
		return authenticationService.refreshAndGetAuthenticationToken(request);
	}

	@RequestMapping(value = "/signout", method = RequestMethod.GET)
	@ApiOperation(value = "退出登录", httpMethod = "GET", notes = "使token的状态失效,必须设置jwt.single和jwt.stricky均为true")
	public CommonResult<String> signout(HttpServletRequest request) {
		// If signOut throws, the exception propagates and no success message is sent.
		authenticationService.signOut(request);
		// The reply is the same fixed success message whenever signOut returns normally.
		return CommonResult.ok().message("退出成功");
	}

}
