/*
 * Checked exception; the code argument is not stored, only the message.
 */
package com.melnotec.services.framework.exception;

public class ConfigException extends Exception {

	public ConfigException(String code, String message) {
		super(message);
	}
}
