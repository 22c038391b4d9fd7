/*
 * Unchecked exception that carries no message or fields of its own.
 */
package com.ralnoro.analytics.mfg.warranty.webapp.lpage.security;

public class InvalidCredentialException extends RuntimeException {

	private static final long serialVersionUID = 16448L;

}
