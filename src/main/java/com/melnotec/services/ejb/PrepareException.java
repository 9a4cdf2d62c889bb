/*
 * Checked exception that carries only a message text.
 */
package com.melnotec.services.ejb;

public class PrepareException extends Exception {

	public PrepareException(String message) {
		super(message);
	}
}
