/*
 * Checked exception of the resource service; the cause may be null.
 */
package com.melnotec.services.resource;

public class ResourceException extends Exception {

	public ResourceException(String message, Throwable cause) {
		super(message, cause);
	}
}
