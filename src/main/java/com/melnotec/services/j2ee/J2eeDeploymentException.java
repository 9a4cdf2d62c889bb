/*
 * Checked exception raised when deploying fails; the message-and-cause form appends the cause's
 * message after a colon.
 */
package com.melnotec.services.j2ee;

public class J2eeDeploymentException extends Exception {

	public J2eeDeploymentException(String message) {
		super(message);
	}

	public J2eeDeploymentException(Exception cause) {
		super(cause.getMessage(), cause);
	}

	public J2eeDeploymentException(String message, Exception cause) {
		super(message + (cause == null ? "" : ": " + cause.getMessage()), cause);
	}
}
