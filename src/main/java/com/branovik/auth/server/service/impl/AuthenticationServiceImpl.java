/*
 * Issues JWT login answers for the accounts in the users list. An account is reached either by a
 * captcha and password check or by an outside sign-in that yields an account or openId. SSO modes
 * go through an SsoHandler bean. The platform methods trade a one-time code over HTTP for a user
 * id, using the url, appId and secret of that platform's entry in SsoConfig. Every platform reply
 * passes through checked, which throws BadCredentialsException on an error code or error field.
 * Each route ends in login or tokenAnswer, which return a map of a new token and the stored
 * account.
 */
package com.branovik.auth.server.service.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.branovik.auth.server.service.AuthenticationService;
import com.branovik.auth.server.service.SsoHandler;
import com.branovik.auth.server.sso.SsoHandlerFactory;
import com.branovik.auth.server.sso.SsoUserInfo;
import com.branovik.base.conf.SsoConfig;
import com.branovik.base.jwt.JwtAuthenticationRequest;
import com.branovik.base.jwt.JwtTokenHandler;
import com.branovik.base.manager.CaptchaManager;
import com.branovik.base.model.CommonResult;
import com.branovik.base.util.FluentUtil;
import com.branovik.base.util.JsonUtil;
import com.branovik.base.util.StringUtil;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.apache.http.HttpHeaders;
import org.apache.http.entity.ContentType;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.http.ResponseEntity;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.crypto.factory.PasswordEncoderFactories;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;

/**
 * 认证服务，用户来自配置auth.users：account、password、openId
 */
@Service
@ConfigurationProperties(prefix = "auth")
public class AuthenticationServiceImpl implements AuthenticationService {

	/**
	 * Stored passwords need an {id} prefix such as {bcrypt} or {noop}; matches picks the encoder
	 * from that prefix and throws IllegalArgumentException for a hash with no known prefix instead
	 * of returning false.
	 */
	private static final PasswordEncoder passwordEncoder = PasswordEncoderFactories.createDelegatingPasswordEncoder();

	@Resource
	CaptchaManager captchaManager;

	@Resource
	JwtTokenHandler jwtTokenHandler;

	@Resource
	SsoHandlerFactory ssoHandlerFactory;

	/**
	 * Every SsoHandler bean in the context; ssoAuth picks the default from it and getSsoInfo lists
	 * all of it.
	 */
	@Resource
	List<SsoHandler> ssoHandlerList;

	@Resource
	SsoConfig ssoConfig;

	/**
	 * The binder replaces this list through setUsers; when auth.users is absent it stays empty, so
	 * every login ends in a failed lookup.
	 */
	private List<Map<String, String>> users = new ArrayList<>();

	public void setUsers(List<Map<String, String>> users) {
		this.users = users;
	}

	@Override
	public ResponseEntity<?> createAuthenticationToken(JwtAuthenticationRequest authenticationRequest) {
		// The captcha is checked before the password and verify removes its entry, so a wrong
		// password still uses up the captcha and the client must fetch a new one.
		if (!captchaManager.verify(authenticationRequest.getRequestId(), authenticationRequest.getCaptcha())) {
			throw new BadCredentialsException("验证码错误");
		}
		Map<String, String> user = findUser("account", authenticationRequest.getUsername());
		// An unknown account and a wrong password throw the same BadCredentialsException, which
		// AuthExceptionAdvice turns into a 401.
		if (user == null || !passwordEncoder.matches(authenticationRequest.getPassword(), user.get("password"))) {
			throw new BadCredentialsException("账号或密码错误");
		}
		return ResponseEntity.ok(tokenAnswer(user.get("account")));
	}

	@Override
	public ResponseEntity<?> ssoAuth(Optional<String> ticket, Optional<String> code, Optional<String> ssoMode,
			String service) {
		// An explicit mode goes to the factory; with no mode, the first handler in list order
		// whose getIsDefault is true is chosen.
		SsoHandler handler = ssoMode.isPresent() ? ssoHandlerFactory.getSsoHandler(ssoMode.get())
				: ssoHandlerList.stream().filter(SsoHandler::getIsDefault).findFirst().orElse(null);
		// A null handler from either branch ends here, for example when no handler is marked
		// default.
		if (handler == null) {
			throw new IllegalArgumentException(String.format("不支持的单点登录模式：%s", ssoMode.orElse("")));
		}
		SsoUserInfo userInfo = handler.getAuthUserInfo(ticket, code, service, "");
		// The username from the handler must equal a configured account, otherwise login throws
		// UsernameNotFoundException.
		return ResponseEntity.ok(login("account", userInfo.getUsername()));
	}

	@Override
	public ResponseEntity<?> ssoWeixin(Optional<String> code) throws IOException {
		return ResponseEntity.ok(login("account", platformUser("weixin", code, null)));
	}

	@Override
	public ResponseEntity<?> ssoWeixinPublic(Optional<String> code) throws IOException {
		// weixinPublic and miniprogram resolve an openId and look the user up by the openId key,
		// not by account.
		return ResponseEntity.ok(login("openId",
				openId("weixinPublic", "/sns/oauth2/access_token?appid=%s&secret=%s&code=%s", code)));
	}

	@Override
	public ResponseEntity<?> ssoDingTalk(Optional<String> code) throws IOException {
		return ResponseEntity.ok(login("account", platformUser("dingtalk", code, null)));
	}

	@Override
	public CommonResult<?> ssoMiniprogram(Optional<String> code) throws IOException {
		// Unlike the other platform logins, the miniprogram answer is wrapped in a CommonResult,
		// so the token map sits under value.
		return new CommonResult<>(true, null, login("openId",
				openId("miniprogram", "/sns/jscode2session?appid=%s&secret=%s&js_code=%s", code)));
	}

	@Override
	public ResponseEntity<?> ssoFlyBook(Optional<String> code) throws IOException {
		return ResponseEntity.ok(login("account", platformUser("flybook", code, null)));
	}

	@Override
	public CommonResult<?> scanLogin(Optional<String> code, Optional<String> type, String redirectUri) {
		try {
			// A missing type becomes an empty string, which falls to the default branch and gives
			// null; for example, type qq yields a failed CommonResult rather than an exception.
			String account = platformUser(type.orElse(""), code, redirectUri);
			return account == null ? new CommonResult<>(false, String.format("不支持的扫码登录类型：%s", type.orElse("")), null)
					: new CommonResult<>(true, null, login("account", account));
		} catch (IOException e) {
			// The method declares no checked exceptions, so network or parse failures leave as
			// UncheckedIOException.
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public Map<String, Object> getSsoInfo() {
		// Map.of throws NullPointerException on a null value, so each handler must return non-null
		// mode, title and isDefault.
		return Map.of("enable", ssoConfig.isEnable(), "list", ssoHandlerList.stream()
				.map(h -> Map.of("mode", h.getMode(), "title", h.getTitle(), "isDefault", h.getIsDefault()))
				.collect(Collectors.toList()));
	}

	@Override
	public ResponseEntity<?> refreshAndGetAuthenticationToken(HttpServletRequest request) {
		// getAccount must accept the current token first. With jwt.single and jwt.stricky both on,
		// the new token then replaces it in the store, so the old one stops working.
		return ResponseEntity.ok(tokenAnswer(jwtTokenHandler.getAccount(request.getHeader(HttpHeaders.AUTHORIZATION))));
	}

	@Override
	public void signOut(HttpServletRequest request) {
		// The header is validated as in refresh, so a missing or stale token gives 401 instead of
		// signing out. After remove, when single and stricky are both on, every token of that
		// account fails.
		jwtTokenHandler.remove(jwtTokenHandler.getAccount(request.getHeader(HttpHeaders.AUTHORIZATION)));
	}

	/**
	 * 企业微信、钉钉、飞书：用code换取账号，其他类型返回null
	 */
	private String platformUser(String type, Optional<String> code, String redirectUri) throws IOException {
		// Callers pass a literal or type.orElse(""), so type is never null here; a null would make
		// the switch throw NullPointerException.
		switch (type) {
		case "weixin":
			// Two GETs follow: url + /cgi-bin/gettoken?corpid=ID&corpsecret=S for a token, then
			// url + /cgi-bin/user/getuserinfo?access_token=T&code=C, and the UserId field is the
			// account.
			return corpUser("weixin", "/cgi-bin/gettoken?corpid=%s&corpsecret=%s", "/cgi-bin/user/getuserinfo", code)
					.get("UserId").asText();
		case "dingtalk":
			// The case label is lowercase dingtalk, but the SsoConfig platform entry it reads is
			// keyed dingTalk.
			return corpUser("dingTalk", "/gettoken?appkey=%s&appsecret=%s", "/user/getuserinfo", code).get("userid")
					.asText();
		case "flybook":
			return flyBookUser(code, redirectUri);
		default:
			return null;
		}
	}

	private JsonNode corpUser(String platform, String tokenPath, String userPath, Optional<String> code)
			throws IOException {
		// ssoConfig must hold an entry for this platform; otherwise conf is null and the next line
		// throws NullPointerException.
		Map<String, String> conf = ssoConfig.getPlatform().get(platform);
		String accessToken = platformGet(conf, tokenPath, conf.get("appId"), conf.get("secret")).get("access_token")
				.asText();
		// The user path gets its query template appended here and is filled by platformGet with
		// the token and the code, the code defaulting to an empty string.
		return platformGet(conf, userPath + "?access_token=%s&code=%s", accessToken, code.orElse(""));
	}

	private String openId(String platform, String path, Optional<String> code) throws IOException {
		Map<String, String> conf = ssoConfig.getPlatform().get(platform);
		// grant_type is appended after the caller's template, giving for example
		// /sns/jscode2session?appid=A&secret=S&js_code=C&grant_type=authorization_code, and the
		// openid field is returned.
		return platformGet(conf, path + "&grant_type=authorization_code", conf.get("appId"), conf.get("secret"),
				code.orElse("")).get("openid").asText();
	}

	private JsonNode platformGet(Map<String, String> conf, String path, String... args) throws IOException {
		// The args fill the %s slots in order and are inserted as given; a null header means
		// FluentUtil sends no Authorization.
		return checked(FluentUtil.get(conf.get("url") + String.format(path, (Object[]) args), null));
	}

	private JsonNode checked(String json) throws IOException {
		JsonNode node = JsonUtil.toJsonNode(json);
		// A reply without errcode yields a missing node whose asInt is 0, so it passes unless it
		// has an error field. The message prefers errmsg and falls back to error, for example
		// invalid_grant from {"error":"invalid_grant"}.
		if (node.path("errcode").asInt() != 0 || node.has("error")) {
			throw new BadCredentialsException(
					String.format("获取用户信息失败：%s", node.path("errmsg").asText(node.path("error").asText())));
		}
		return node;
	}

	private String flyBookUser(Optional<String> code, String redirectUri) throws IOException {
		Map<String, String> conf = ssoConfig.getPlatform().get("flybook");
		// The token request is a POST with every parameter in the query string and no body.
		String url = String.format("%s/suite/passport/oauth/token?grant_type=authorization_code&client_id=%s&client_secret=%s&code=%s",
				conf.get("url"), conf.get("appId"), conf.get("secret"), code.orElse(""));
		if (StringUtil.isNotEmpty(redirectUri)) {
			url = String.format("%s&redirect_uri=%s", url, URLEncoder.encode(redirectUri, StandardCharsets.UTF_8));
		}
		String accessToken = checked(FluentUtil.post(url, null, null, ContentType.APPLICATION_FORM_URLENCODED))
				.get("access_token").asText();
		// The user-info call authenticates with a Bearer header built from the token just
		// obtained, and user_id is the account.
		return checked(FluentUtil.get(conf.get("url") + "/suite/passport/oauth/userinfo", "Bearer " + accessToken))
				.get("user_id").asText();
	}

	private Map<String, String> findUser(String key, String value) {
		// The first match in list order wins. A null value never matches, and neither does a user
		// map lacking the key.
		return users.stream().filter(u -> value != null && value.equals(u.get(key))).findFirst().orElse(null);
	}

	private Map<String, Object> login(String key, String value) {
		Map<String, String> user = findUser(key, value);
		if (user == null) {
			throw new UsernameNotFoundException(String.format("用户不存在：%s", value));
		}
		// The token is always issued for the stored account, even when the user was found by
		// openId.
		return tokenAnswer(user.get("account"));
	}

	private Map<String, Object> tokenAnswer(String account) {
		return Map.of("token", jwtTokenHandler.generateToken(account), "account", account);
	}
}
