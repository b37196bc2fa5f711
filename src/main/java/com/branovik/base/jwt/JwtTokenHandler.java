/*
 * Signs and verifies HS512 JWTs whose subject is the account, with a random id and a lifetime of
 * jwt.expiration seconds. When single and stricky are both true it keeps the newest token per
 * account in memory. getAccount then rejects older tokens, and remove revokes the account's token.
 * With either flag false, only the signature and expiry count.
 */
package com.branovik.base.jwt;

import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;
import io.jsonwebtoken.security.Keys;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.SecretKey;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.stereotype.Component;

/**
 * 生成、校验token；jwt.single和jwt.stricky均为true时每个账号只保留最新的token
 */
@Component
public class JwtTokenHandler {

	@Value("${jwt.secret}")
	private String secret;

	@Value("${jwt.expiration}")
	private long expiration;

	@Value("${jwt.single}")
	private boolean single;

	@Value("${jwt.stricky}")
	private boolean stricky;

	/**
	 * Account to newest token, local to this instance and empty after a restart, which then
	 * rejects all earlier tokens in single and stricky mode.
	 */
	private final Map<String, String> tokens = new ConcurrentHashMap<>();

	public String generateToken(String account) {
		long now = System.currentTimeMillis();
		// The random UUID id makes two tokens issued for one account in the same millisecond still
		// differ.
		String token = Jwts.builder().setId(UUID.randomUUID().toString()).setSubject(account)
				.setIssuedAt(new Date(now)).setExpiration(new Date(now + expiration * 1000))
				.signWith(key(), SignatureAlgorithm.HS512).compact();
		if (single && stricky) {
			// put overwrites any earlier token for the account, which is what lets only the newest
			// one pass getAccount.
			tokens.put(account, token);
		}
		return token;
	}

	/**
	 * 从Authorization请求头中取出token，校验后返回账号
	 */
	public String getAccount(String header) {
		// The prefix must be exactly Bearer followed by one space, with that case.
		if (header == null || !header.startsWith("Bearer ")) {
			throw new BadCredentialsException("缺少token");
		}
		String token = header.substring("Bearer ".length());
		String account;
		try {
			// Parsing checks the signature and expiry. An expired token, a malformed one such as
			// bad, or an empty string all throw and become BadCredentialsException.
			account = Jwts.parserBuilder().setSigningKey(key()).build().parseClaimsJws(token).getBody().getSubject();
		} catch (JwtException | IllegalArgumentException e) {
			throw new BadCredentialsException(String.format("token无效：%s", e.getMessage()));
		}
		// An account with no stored token, after remove or a restart, also fails, since tokens.get
		// returns null.
		if (single && stricky && !token.equals(tokens.get(account))) {
			throw new BadCredentialsException("token已失效");
		}
		return account;
	}

	public void remove(String account) {
		tokens.remove(account);
	}

	private SecretKey key() {
		// The UTF-8 bytes of jwt.secret must be at least 64 long for HS512, otherwise signing
		// throws WeakKeyException.
		return Keys.hmacShaKeyFor(secret.getBytes(StandardCharsets.UTF_8));
	}
}
