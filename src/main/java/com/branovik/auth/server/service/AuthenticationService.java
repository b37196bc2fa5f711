/*
 * Declares the authentication operations the REST controller delegates to: credential login,
 * several code- or ticket-based single sign-on flows, scan login, reading sign-on configuration,
 * token refresh and sign-out. Most methods return a ready HTTP response, so the implementation
 * sets status and body. The exceptions are ssoMiniprogram and scanLogin, which return
 * CommonResult, getSsoInfo, which returns a plain map, and signOut, which returns nothing.
 */
package com.branovik.auth.server.service;

import com.branovik.base.exception.CertificateException;
import com.branovik.base.jwt.JwtAuthenticationRequest;
import com.branovik.base.model.CommonResult;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Map;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

import org.apache.http.client.ClientProtocolException;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.AuthenticationException;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

public interface AuthenticationService {
	/**
	 * Implementations may signal failure with the declared exceptions instead of an error
	 * response.
	 */
	ResponseEntity<?> createAuthenticationToken(@RequestBody JwtAuthenticationRequest authenticationRequest) throws AuthenticationException, CertificateException, InvalidKeySpecException, NoSuchAlgorithmException ;
	/**
	 * Optional parameters let implementations pick a flow by which of ticket or code is present.
	 */
	ResponseEntity<?> ssoAuth(@RequestParam Optional<String> ticket, @RequestParam Optional<String> code,
			@RequestParam Optional<String> ssoMode, @RequestParam String service)
			throws AuthenticationException, ClientProtocolException, IOException ;
	ResponseEntity<?> ssoWeixin(@RequestParam Optional<String> code)
			throws AuthenticationException, ClientProtocolException, IOException ;
	ResponseEntity<?> ssoWeixinPublic(@RequestParam Optional<String> code)
			throws AuthenticationException, ClientProtocolException, IOException ;

	ResponseEntity<?> ssoDingTalk(@RequestParam Optional<String> code)
			throws AuthenticationException, ClientProtocolException, IOException ;

	CommonResult<?> ssoMiniprogram(@RequestParam Optional<String> code)
			throws AuthenticationException, ClientProtocolException, IOException ;

	ResponseEntity<?> ssoFlyBook(@RequestParam Optional<String> code) throws AuthenticationException, ClientProtocolException, IOException;

	/**
	 * redirectUri may be null when the caller omitted it; any tenant id is taken from BaseContext,
	 * not passed in here.
	 */
	CommonResult<?> scanLogin(@RequestParam("code") Optional<String> code,
							  @RequestParam("type") Optional<String> type,
							  String redirectUri);
	/**
	 * Declares no exceptions, unlike the sign-on methods.
	 */
	Map<String, Object> getSsoInfo() ;
	ResponseEntity<?> refreshAndGetAuthenticationToken(HttpServletRequest request);
    /**
     * Returns nothing, so the caller cannot tell whether a token was actually invalidated.
     */
    void signOut(HttpServletRequest request);
}
