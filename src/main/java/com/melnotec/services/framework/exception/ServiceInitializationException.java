/*
 * Checked exception that carries only a message text.
 */
package com.melnotec.services.framework.exception;

public class ServiceInitializationException extends Exception {

	public ServiceInitializationException(String message) {
		super(message);
	}
}
