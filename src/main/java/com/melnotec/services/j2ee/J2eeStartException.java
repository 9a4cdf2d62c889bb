/*
 * Checked exception for failures while starting an application; with message "start" and a cause
 * saying "port busy" the text becomes "start: port busy".
 */
package com.melnotec.services.j2ee;

public class J2eeStartException extends Exception {

	public J2eeStartException(String message) {
		super(message);
	}

	public J2eeStartException(Exception cause) {
		super(cause.getMessage(), cause);
	}

	public J2eeStartException(String message, Exception cause) {
		super(message + (cause == null ? "" : ": " + cause.getMessage()), cause);
	}

	public Exception getException() {
		return (Exception) getCause();
	}
}
