/*
 * A checked exception type that adds nothing beyond its default constructor.
 */
package com.branovik.base.exception;

public class CertificateException extends Exception {
	private static final long serialVersionUID = 1L;
}
