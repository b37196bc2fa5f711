/*
 * Turns any Spring Security AuthenticationException escaping a controller into a 401 whose
 * CommonResult body has state false and the exception's message.
 */
package com.branovik.base.exception;

import com.branovik.base.model.CommonResult;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.AuthenticationException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

@RestControllerAdvice
public class AuthExceptionAdvice {

	/**
	 * BadCredentialsException and UsernameNotFoundException thrown by the services both end up
	 * here.
	 */
	@ExceptionHandler(AuthenticationException.class)
	public ResponseEntity<CommonResult<?>> handle(AuthenticationException e) {
		return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(new CommonResult<>(false, e.getMessage(), null));
	}
}
