/*
 * Checked exception for failures while preparing an application; getException hands back the cause
 * cast to Exception, or null when none was given.
 */
package com.melnotec.services.j2ee;

public class J2eePrepareException extends Exception {

	public J2eePrepareException(String message) {
		super(message);
	}

	public J2eePrepareException(Exception cause) {
		super(cause.getMessage(), cause);
	}

	public J2eePrepareException(String message, Exception cause) {
		super(message + (cause == null ? "" : ": " + cause.getMessage()), cause);
	}

	public Exception getException() {
		return (Exception) getCause();
	}
}
