/*
 * Checked exception a validator throws, carrying only a message.
 */
package com.melnotec.util.validator;

public class ValidationException extends Exception {

	public ValidationException(String message) {
		super(message);
	}
}
