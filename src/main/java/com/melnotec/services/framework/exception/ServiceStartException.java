/*
 * Checked exception whose message is prefixed with the code, e.g. "E1 (3): " and the cause.
 */
package com.melnotec.services.framework.exception;

public class ServiceStartException extends Exception {

	public ServiceStartException(String code, String message, Throwable cause) {
		super(code + ": " + message, cause);
	}

	public ServiceStartException(String code, Throwable cause, int errorNo) {
		super(code + " (" + errorNo + "): " + cause, cause);
	}
}
