/*
 * Null-safe check that a string has at least one character; whitespace counts as content.
 */
package com.branovik.base.util;

public class StringUtil {

	public static boolean isNotEmpty(String str) {
		return str != null && !str.isEmpty();
	}
}
