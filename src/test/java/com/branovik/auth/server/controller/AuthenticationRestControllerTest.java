/*
 * Runs the auth server on a random port and drives its REST endpoints end to end with
 * TestRestTemplate. SsoStub, started once before all tests on port 8099, answers the outside
 * sign-in calls and hands out one-time codes. Captcha answers are read from CaptchaManager's
 * private codes map by reflection, so tests can log in without reading the image. The tests expect
 * accounts admin with password 123456 and zhangsan, with openId oAdminOpenId0001 belonging to
 * admin and no account nobody. They also expect three SSO handlers with oauth as default.
 */
package com.branovik.auth.server.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.branovik.base.manager.CaptchaManager;

import java.io.ByteArrayInputStream;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.test.util.ReflectionTestUtils;

import stubs.SsoStub;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@SuppressWarnings({ "rawtypes", "unchecked" })
class AuthenticationRestControllerTest {

	@Resource
	TestRestTemplate rest;

	@Resource
	CaptchaManager captchaManager;

	@BeforeAll
	static void startStub() throws Exception {
		// main binds localhost:8099 and returns once the server is started, leaving it serving in
		// the background for every test.
		SsoStub.main(new String[0]);
	}

	@Test
	void captchaThenPasswordLogin() throws Exception {
		Map<String, String> captcha = rest.getForObject("/auth/captcha", Map.class);
		String img = captcha.get("img");
		assertTrue(img.startsWith("data:image/png;base64,"));
		// substring(22) strips the data:image/png;base64, prefix before decoding, and the PNG must
		// be 120 pixels wide.
		assertEquals(120, ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(img.substring(22)))).getWidth());
		String requestId = captcha.get("requestId");
		String text = text(requestId);
		assertEquals(4, text.length());
		// The lower-cased answer passes because verify ignores case.
		assertEquals("admin", auth("admin", "123456", text.toLowerCase(), requestId).getBody().get("account"));
		// The same requestId was removed by the first verify, so even the right answer now gets
		// 401.
		assertEquals(401, auth("admin", "123456", text, requestId).getStatusCodeValue());
		// An expiry of 0 is already past, so the sweep inside the next generateImage must drop
		// this entry.
		codes().put("stale", Map.entry("ABCD", 0L));
		newCaptcha();
		assertFalse(codes().containsKey("stale"));
	}

	@Test
	void passwordLoginRefused() {
		String requestId = newCaptcha();
		// A wrong password with a correct captcha is refused and still consumes that captcha.
		ResponseEntity<Map> wrong = auth("admin", "wrong", text(requestId), requestId);
		assertEquals(401, wrong.getStatusCodeValue());
		assertEquals(false, wrong.getBody().get("state"));
		// An empty captcha never matches a four-character answer.
		assertEquals(401, auth("admin", "123456", "", newCaptcha()).getStatusCodeValue());
	}

	@Test
	void refreshThenSignOut() {
		String requestId = newCaptcha();
		String token = (String) auth("admin", "123456", text(requestId), requestId).getBody().get("token");
		// The refreshed token must differ from the old one, which the random JWT id guarantees.
		String newToken = (String) withToken("/refresh", token).getBody().get("token");
		assertNotEquals(token, newToken);
		// Rejecting the old token holds only when jwt.single and jwt.stricky are both on, since
		// the store then keeps the newest token alone.
		assertEquals(401, withToken("/refresh", token).getStatusCodeValue());
		assertEquals("退出成功", withToken("/signout", newToken).getBody().get("message"));
		// After sign-out the stored token is gone, so even the newest token is refused.
		assertEquals(401, withToken("/refresh", newToken).getStatusCodeValue());
		// bad is not a JWT, so parsing fails and gives 401.
		assertEquals(401, withToken("/refresh", "bad").getStatusCodeValue());
	}

	@ParameterizedTest
	@ValueSource(strings = { "cas", "oauth", "idaas", "" })
	void ssoAuth(String mode) {
		// With no mode, the default handler gets only the code. Otherwise %1$s puts the same
		// one-time code in both ticket and code, and String.format ignores the unused mode
		// argument in the first template.
		String url = mode.isEmpty() ? "/sso/auth?code=%s&service=http://localhost/"
				: "/sso/auth?ticket=%1$s&code=%1$s&ssoMode=%2$s&service=http://localhost/";
		Map answer = rest.getForObject(String.format(url, code("admin"), mode), Map.class);
		assertEquals("admin", answer.get("account"));
		// The issued token must pass getAccount, which /refresh calls.
		assertEquals(200, withToken("/refresh", (String) answer.get("token")).getStatusCodeValue());
	}

	@Test
	void ssoAuthRefused() {
		String url = "/sso/auth?ticket=%s&ssoMode=cas&service=http://localhost/";
		String ticket = code("admin");
		// The first call validates the ticket, and SsoStub deletes it on use.
		assertEquals(200, get(String.format(url, ticket)).getStatusCodeValue());
		ResponseEntity<Map> used = get(String.format(url, ticket));
		assertEquals(500, used.getStatusCodeValue());
		// The reused ticket gets an INVALID_TICKET failure, which surfaces as a 500 whose message
		// carries that code.
		assertTrue(((String) used.getBody().get("message")).contains("INVALID_TICKET"));
		// The ticket is valid but nobody matches no account, so UsernameNotFoundException gives
		// 401.
		assertEquals(401, get(String.format(url, code("nobody"))).getStatusCodeValue());
	}

	@Test
	void ssoInfo() {
		Map info = rest.getForObject("/sso/info", Map.class);
		assertEquals(true, info.get("enable"));
		List<Map> list = (List<Map>) info.get("list");
		assertEquals(3, list.size());
		assertTrue(list.contains(Map.of("mode", "oauth", "title", "OAuth2单点登录", "isDefault", true)));
	}

	@ParameterizedTest
	@CsvSource({ "weixin,admin", "dingTalk,admin", "flybook,admin", "weixinPublic,oAdminOpenId0001",
			"miniprogram,oAdminOpenId0001" })
	void platformLogin(String path, String user) {
		String url = String.format("/sso/%s?code=%s", path, code(user));
		Map answer = get(url).getBody();
		// Only the miniprogram answer wraps the token map in a CommonResult under value, so
		// getOrDefault handles both shapes.
		assertEquals("admin", ((Map) answer.getOrDefault("value", answer)).get("account"));
		// The code is spent at SsoStub, so the retry gets an error reply; checked turns it into
		// BadCredentialsException and a 401.
		assertEquals(401, get(url).getStatusCodeValue());
	}

	@ParameterizedTest
	@ValueSource(strings = { "weixin", "dingtalk", "flybook" })
	void scanLogin(String type) {
		// redirectUri reaches the flybook token request; tenantId is an extra parameter.
		String url = "/auth/scanLogin?code=%s&type=%s&redirectUri=http://localhost/cb&tenantId=1";
		Map value = (Map) get(String.format(url, code("zhangsan"), type)).getBody().get("value");
		assertEquals("zhangsan", value.get("account"));
	}

	@Test
	void platformLoginRefused() {
		// An unsupported type gives a failed CommonResult rather than an error status.
		assertEquals(false, get("/auth/scanLogin?code=x&type=qq").getBody().get("state"));
		// The code resolves to user id nobody, which matches no account and so gives 401.
		assertEquals(401, get("/auth/scanLogin?type=weixin&code=" + code("nobody")).getStatusCodeValue());
	}

	private String code(String user) {
		// An absolute URL bypasses the test server root and calls SsoStub directly; the body is a
		// fresh one-time code.
		return rest.getForObject("http://localhost:8099/login?user=" + user, String.class);
	}

	private ResponseEntity<Map> get(String url) {
		return rest.getForEntity(url, Map.class);
	}

	private String newCaptcha() {
		return (String) rest.getForObject("/auth/captcha", Map.class).get("requestId");
	}

	private String text(String requestId) {
		// Reads the answer without removing it, so the entry stays for the following verify.
		return codes().get(requestId).getKey();
	}

	private Map<String, Map.Entry<String, Long>> codes() {
		// Returns the manager's live map, so puts here change the state it verifies against.
		return (Map) ReflectionTestUtils.getField(captchaManager, "codes");
	}

	private ResponseEntity<Map> auth(String username, String password, String captcha, String requestId) {
		return rest.postForEntity("/auth", Map.of("username", username, "password", password, "captcha", captcha,
				"requestId", requestId), Map.class);
	}

	private ResponseEntity<Map> withToken(String path, String token) {
		HttpHeaders headers = new HttpHeaders();
		// setBearerAuth writes Bearer followed by the token, the exact prefix getAccount requires.
		headers.setBearerAuth(token);
		return rest.exchange(path, HttpMethod.GET, new HttpEntity<>(headers), Map.class);
	}
}
