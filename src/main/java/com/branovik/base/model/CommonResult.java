/*
 * Generic response envelope of a success flag, an optional message and a value. ok() builds an
 * empty success, and message() sets the message on the same object and returns it for chaining.
 */
package com.branovik.base.model;

public class CommonResult<T> {

	private boolean state;
	private String message;
	private T value;

	public CommonResult(boolean state, String message, T value) {
		this.state = state;
		this.message = message;
		this.value = value;
	}

	@SuppressWarnings("rawtypes")
	public static CommonResult ok() {
		return new CommonResult<>(true, null, null);
	}

	public CommonResult<T> message(String message) {
		this.message = message;
		return this;
	}

	public boolean getState() {
		return state;
	}

	public String getMessage() {
		return message;
	}

	public T getValue() {
		return value;
	}
}
