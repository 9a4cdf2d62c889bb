/*
 * Checked exception with a message and a cause.
 */
package com.melnotec.services.framework.exception;

public class ServiceStopException extends Exception {

	public ServiceStopException(String message, Throwable cause) {
		super(message, cause);
	}
}
