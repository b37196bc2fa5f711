// A plain stand-in for the outside sign-in services (CAS, OAuth2, IDaaS, WeChat Work, WeChat, DingTalk,
// Feishu), not the real ones. Run: java stubs/SsoStub.java (port 8099). GET /login?user=NAME hands a
// one-time code, good once as CAS ticket or platform code.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class SsoStub {

	static final Map<String, String> codes = new ConcurrentHashMap<>();
	static final Map<String, String> tokens = new ConcurrentHashMap<>();

	// path -> answer for a good code: %1$s the user, %2$s a new token bound to the user
	static final Map<String, String> BY_CODE = Map.of(
			"/oauth/token", "{\"access_token\":\"%2$s\"}",
			"/idaas/token", "{\"access_token\":\"%2$s\"}",
			"/suite/passport/oauth/token", "{\"access_token\":\"%2$s\"}",
			"/sns/oauth2/access_token", "{\"access_token\":\"%2$s\",\"openid\":\"%1$s\"}",
			"/sns/jscode2session", "{\"openid\":\"%1$s\",\"session_key\":\"%2$s\"}",
			"/cgi-bin/user/getuserinfo", "{\"errcode\":0,\"UserId\":\"%1$s\"}",
			"/user/getuserinfo", "{\"errcode\":0,\"userid\":\"%1$s\"}");

	// path -> the key that names the token's user
	static final Map<String, String> BY_TOKEN = Map.of(
			"/oauth/check_token", "user_name", "/idaas/userinfo", "name", "/suite/passport/oauth/userinfo", "user_id");

	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8099), 0);
		server.createContext("/", SsoStub::handle);
		server.start();
	}

	static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> q = new HashMap<>();
		String raw = ex.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			String[] kv = pair.split("=", 2);
			q.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		String token = UUID.randomUUID().toString();
		int status = 200;
		String body;
		if (path.equals("/login")) {
			codes.put(token, q.get("user"));
			body = token;
		} else if (path.equals("/cas/p3/serviceValidate")) {
			// Unlike a real CAS server, this validation ignores the service parameter, so a ticket
			// validates for any service value.
			String user = codes.remove(q.getOrDefault("ticket", ""));
			body = "<cas:serviceResponse xmlns:cas=\"http://www.yale.edu/tp/cas\">" + (user == null
					? "<cas:authenticationFailure code=\"INVALID_TICKET\">ticket not recognized</cas:authenticationFailure>"
					: "<cas:authenticationSuccess><cas:user>" + user + "</cas:user></cas:authenticationSuccess>")
					+ "</cas:serviceResponse>";
		} else if (path.equals("/cgi-bin/gettoken") || path.equals("/gettoken")) {
			// Tokens are issued here without checking the id and secret parameters, which the real
			// token endpoints reject when wrong.
			body = "{\"errcode\":0,\"access_token\":\"" + token + "\"}";
		} else if (BY_CODE.containsKey(path)) {
			// Codes are accepted without checking appid, secret or access_token, which the real
			// endpoints require.
			String user = codes.remove(q.getOrDefault("code", q.getOrDefault("js_code", "")));
			if (user != null) {
				tokens.put(token, user);
				body = String.format(BY_CODE.get(path), user, token);
			} else if (path.endsWith("/token")) {
				status = 400;
				body = "{\"error\":\"invalid_grant\"}";
			} else {
				body = "{\"errcode\":40029,\"errmsg\":\"invalid code\"}";
			}
		} else if (BY_TOKEN.containsKey(path)) {
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			String user = tokens.get(auth != null ? auth.substring("Bearer ".length()) : q.getOrDefault("token", q.getOrDefault("access_token", "")));
			status = user == null ? 401 : 200;
			body = user == null ? "{\"error\":\"invalid_token\"}" : "{\"" + BY_TOKEN.get(path) + "\":\"" + user + "\"}";
		} else {
			status = 404;
			body = "";
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(status, bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}
}
